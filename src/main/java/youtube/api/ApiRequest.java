/*
 * Runs a URL through HttpTask and forwards the response or failure to the Callback; setUrl and
 * setCallback supply both before execute is called.
 */
package youtube.api;

class ApiRequest {
  private String url;
  private Callback callback;

  ApiRequest() {
  }

  public void execute() {
    // Without a url nothing runs and the callback is never called.
    if (url == null) { return; }
    new HttpTask(new HttpTask.Listener() {
      @Override
      public void onResponse(HttpResponse r) {
        callback.onResponse(r);
      }

      @Override
      public void onFailure() {
        callback.onFailure();
      }
    }).execute(url);
  }


  public interface Callback {
    void onResponse(HttpResponse r);

    void onFailure();
  }

  public void setCallback(Callback callback) {
    this.callback = callback;
  }

  public void setTimeout(int timeout) {
  }

  public void setUrl(String url) {
    this.url = url;
  }
}
