/*
 * Builds a videos query from parameters, a set of parts and a list of ids, runs it as an HttpTask
 * with itself as listener, and passes the outcome to its VideosCallback. A 200 reply becomes a
 * VideoList, another status an ErrorResponse, and a transport or parse failure calls onFailure;
 * without a callback the outcome is dropped.
 */
package youtube.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class VideoListRequest implements HttpTask.Listener {

  private Map<String, String> params;
  /**
   * A set, so repeated parts collapse and their order in the query is not fixed.
   */
  private Set<String> parts;
  /**
   * Ids keep insertion order and duplicates, and they accumulate across execute calls.
   */
  private ArrayList<String> ids;

  private VideosCallback callback;
  private HttpTask task;

  public VideoListRequest() {
    params = new HashMap<>();
    parts = new HashSet<>();
    ids = new ArrayList<>();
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
        VideoList list = new VideoList(response.body);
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
    if (task != null) task.cancel(true);
  }

  public void execute() {
    StringBuilder query = new StringBuilder("https://www.googleapis.com/youtube/v3/videos?");

    if (!parts.isEmpty()) {
      StringBuilder partsList = new StringBuilder();
      for (String part : parts) partsList.append(part).append(",");
      // Drops the trailing comma left by the loop.
      partsList.delete(partsList.length()-1, partsList.length());
      params.put("part", partsList.toString());
    }

    if (!ids.isEmpty()) {
      StringBuilder idsList = new StringBuilder();
      for (String id : ids) idsList.append(id).append(",");
      // Example: ids x then y give x,y, which replaces any id value set earlier in params; part is
      // written the same way.
      idsList.delete(idsList.length()-1, idsList.length());
      params.put("id", idsList.toString());
    }

    for (String key : params.keySet()) {
      String value = YouTubeApi.urlEncode(params.get(key));
      query.append(key).append("=").append(value).append("&");
    }

    task = new HttpTask(this);
    task.execute(query.toString());
  }

  //setters
  public void setKey(String key) {
    params.put("key", key);
  }

  public void setFields(String fields) {
    params.put("fields", fields);
  }

  public void addId(String id) {
    ids.add(id);
  }

  public void setCallback(VideosCallback callback) {
    this.callback = callback;
  }

  /**
   * Replaces all earlier parts rather than adding to them.
   */
  public void setParts(String... parts) {
    this.parts.clear();
    Collections.addAll(this.parts, parts);
  }
}
