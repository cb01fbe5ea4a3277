/*
 * Fetches activities by sending a caller-built query to the activities endpoint through ApiRequest
 * and sorting the reply: status 200 is parsed into an ActivityList, any other status becomes an
 * ErrorResponse, and a transport failure or an unparseable body both reach onFailure.
 */
package youtube.api;

import org.json.JSONException;

public class ActivitiesRequest {
  public void fetch(String query, final ActivitiesCallback callback) {
    // The query is appended unchanged, so its values must already be URL-encoded.
    String url = "https://www.googleapis.com/youtube/v3/activities?"+query;

    ApiRequest req = new ApiRequest();
    req.setTimeout(0);
    req.setUrl(url);
    req.setCallback(new ApiRequest.Callback() {
      @Override
      public void onResponse(HttpResponse response) {
        if (response.getCode() != 200) callback.onError(new ErrorResponse(response.getBody()));
        else {
          try {
            ActivityList list = new ActivityList(response.getBody());
            callback.onSuccess(list);
          }
          catch (JSONException e) { callback.onFailure(); }
        }
      }

      @Override
      public void onFailure() {
        callback.onFailure();
      }
    });
    req.execute();
  }
}
