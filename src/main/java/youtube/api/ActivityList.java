/*
 * Parses an activities JSON reply into a list with one ActivityItem per element of its items
 * array, each holding a Snippet and a ContentDetails. The top-level object and the items array are
 * required, so a missing one throws JSONException to the caller. Nested objects are read with opt
 * calls: an absent object leaves the matching fields null, and an absent string inside a present
 * object reads as empty.
 */
package youtube.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityList extends ArrayList<ActivityList.ActivityItem> {

  /**
   * Package-private, so only code in youtube.api builds it; ActivitiesRequest turns the
   * JSONException into onFailure.
   */
  ActivityList(String json) throws JSONException {
    JSONObject root = new JSONObject(json);
    JSONArray items = root.getJSONArray("items");

    int len = items.length();
    for (int i=0; i<len; ++i) {
      add(new ActivityItem(items.getJSONObject(i)));
    }
  }

  public static class ActivityItem {
    Snippet snippet;
    ContentDetails contentDetails;

    /**
     * Snippet and ContentDetails are always created, even when their JSON object is absent, so
     * these getters never return null; the missing data shows up as null fields instead.
     */
    ActivityItem(JSONObject root) {
      snippet = new Snippet(root.optJSONObject("snippet"));
      contentDetails = new ContentDetails(root.optJSONObject("contentDetails"));
    }
    public ContentDetails getContentDetails() {
      return contentDetails;
    }

    public Snippet getSnippet() {
      return snippet;
    }
  }
  public static class Snippet {
    String type;
    String title;
    String channelTitle;
    String publishedAt;
    Thumbnails thumbnails;

    Snippet(JSONObject root) {
      // With no snippet object every field stays null, thumbnails included.
      if (root == null) return;

      type = root.optString("type");
      title = root.optString("title");
      channelTitle = root.optString("channelTitle");
      publishedAt = root.optString("publishedAt");
      thumbnails = new Thumbnails(root.optJSONObject("thumbnails"));
    }

    public String getChannelTitle() {
      return channelTitle;
    }

    public String getPublishedAt() {
      return publishedAt;
    }

    public Thumbnails getThumbnails() {
      return thumbnails;
    }

    public String getTitle() {
      return title;
    }

    public String getType() {
      return type;
    }
  }

  public static class Upload {
    String videoId;

    Upload(JSONObject root) {
      if (root == null) return;
      videoId = root.optString("videoId");
    }

    public String getVideoId() {
      return videoId;
    }
  }
  public static class ResourceRef {
    public static class ResourceId {
      public String videoId;

      public ResourceId(JSONObject root) {
        videoId = root.optString("videoId");
      }
    }

    public ResourceId resourceId;

    public ResourceRef(JSONObject root) {
      resourceId = new ResourceId(root.optJSONObject("resourceId"));
    }
  }

  public static class ContentDetails {
    public ResourceRef playlistItem;
    Upload upload;

    ContentDetails(JSONObject root) {
      // When contentDetails is absent, upload and playlistItem both stay null.
      if (root == null) return;

      // upload is created whenever contentDetails exists; a missing upload object yields an Upload
      // whose videoId is null.
      upload = new Upload(root.optJSONObject("upload"));
      // playlistItem stays null unless the key is present.
      if (root.has("playlistItem")) {
        playlistItem = new ResourceRef(root.optJSONObject("playlistItem"));
      }
    }

    public Upload getUpload() {
      return upload;
    }
  }
}
