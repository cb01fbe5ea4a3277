/*
 * Parses a videos reply into a list of VideoItem, each holding an id plus snippet, statistics and
 * content details objects built from the matching JSON parts. The items array is required, so its
 * absence throws to the caller; each part is optional, and its missing fields read as null or
 * zero.
 */
package youtube.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoList extends ArrayList<VideoList.VideoItem> {

  public VideoList(String json) throws JSONException {
    JSONObject root = new JSONObject(json);
    JSONArray items = root.getJSONArray("items");

    int len = items.length();

    for (int i=0; i<len; ++i) {
      add(new VideoItem(items.getJSONObject(i)));
    }
  }

  /**
   * The item classes are inner classes, so they can only be built from within a VideoList
   * instance.
   */
  public class VideoItem {
    String id;
    VideoSnippet snippet;
    VideoStatistics statistics;
    VideoContentDetails contentDetails;

    /**
     * The three part objects are always created, so their getters never return null.
     */
    VideoItem(JSONObject root) {
      id = root.optString("id");
      snippet = new VideoSnippet(root.optJSONObject("snippet"));
      statistics = new VideoStatistics(root.optJSONObject("statistics"));
      contentDetails = new VideoContentDetails(root.optJSONObject("contentDetails"));
    }

    public VideoContentDetails getContentDetails() {
      return contentDetails;
    }

    public String getId() {
      return id;
    }

    public VideoSnippet getSnippet() {
      return snippet;
    }

    public VideoStatistics getStatistics() {
      return statistics;
    }
  }

  public class VideoStatistics {
    int viewCount;
    int likeCount;
    int dislikeCount;

    VideoStatistics(JSONObject root) {
      if (root == null) return;

      // optInt also reads numeric strings and gives 0 for an absent count.
      viewCount = root.optInt("viewCount");
      likeCount = root.optInt("likeCount");
      dislikeCount = root.optInt("dislikeCount");
    }

    public int getDislikeCount() {
      return dislikeCount;
    }

    public int getLikeCount() {
      return likeCount;
    }

    public int getViewCount() {
      return viewCount;
    }
  }

  public class VideoContentDetails {
    Duration duration;

    VideoContentDetails(JSONObject root) {
      // duration stays null only without contentDetails; a missing duration string parses to zero,
      // which formats as 0:00.
      if (root == null) return;

      duration = new Duration(root.optString("duration"));
    }

    public Duration getDuration() {
      return duration;
    }
  }

  public class VideoSnippet {
    private String categoryId;

    public VideoSnippet(JSONObject root) {
      if (root == null) return;

      categoryId = root.optString("categoryId");
    }

    public String getCategoryId() {
      return categoryId;
    }
  }
}
