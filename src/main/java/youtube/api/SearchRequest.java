/*
 * Builds a search query from parameters set through the setters, runs it as an HttpTask with
 * itself as listener, and passes the outcome to its SearchCallback. A 200 reply is parsed into
 * SearchResults, another status becomes an ErrorResponse, and a transport or parse failure calls
 * onFailure; with no callback set the outcome is dropped.
 */
package youtube.api;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class SearchRequest implements HttpTask.Listener {
  /**
   * One value per name: setting a parameter again replaces it.
   */
  private Map<String, String> params;

  private SearchCallback callback;
  private HttpTask task;

  public SearchRequest() {
    params = new HashMap<>();
  }

  @Override
  public void onFailure() {
    if (callback != null) callback.onFailure();
  }

  @Override
  public void onResponse(HttpResponse response) {
    if (callback == null) return;
    if (response.getCode() == 200) {
      try {
        SearchResults list = new SearchResults(response.body);
        callback.onSuccess(list);
      }
      catch (JSONException e) {
        callback.onFailure();
      }
    } else {
      callback.onError(new ErrorResponse(response.getBody()));
    }
  }

  public void cancel() {
    // Only the task from the most recent execute can be cancelled, and a cancelled task calls no
    // listener method.
    if (task != null) task.cancel(true);
  }

  public void execute() {
    StringBuilder query = new StringBuilder("https://www.googleapis.com/youtube/v3/search?");

    // HashMap iteration decides parameter order, and the last pair leaves a trailing &. Values are
    // URL-encoded while keys are appended as given.
    for (String key : params.keySet()) {
      String value = YouTubeApi.urlEncode(params.get(key));
      query.append(key).append("=").append(value).append("&");
    }

    task = new HttpTask(this);
    task.execute(query.toString());
  }

  //region Setters
  public void setKey(String key) {
    params.put("key", key);
  }

  public void setFields(String fields) {
    params.put("fields", fields);
  }

  public void setMaxResults(int maxResults) {
    params.put("maxResults", Integer.toString(maxResults));
  }

  public void setCallback(SearchCallback callback) {
    this.callback = callback;
  }

  public void setOrder(String order) {
    params.put("order", order);
  }

  public void setPart(String part) {
    params.put("part", part);
  }

  public void setQuery(String query) {
    params.put("q", query);
  }

  public void setRelatedToVideoId(String videoId) {
    params.put("relatedToVideoId", videoId);
  }

  public void setType(String type) {
    params.put("type", type);
  }

  public void setVideoCategoryId(String categoryId) {
    params.put("videoCategoryId", categoryId);
  }

  //endregion
}
