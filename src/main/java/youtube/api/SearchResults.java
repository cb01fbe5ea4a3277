/*
 * Parses a search reply into a list of SearchItem, each with an id and a snippet. The items array
 * is required and its absence throws to the caller, but an element lacking an id or snippet object
 * is skipped, so the list can be shorter than items.
 */
package youtube.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResults  extends ArrayList<SearchResults.SearchItem> {
  public SearchResults(String json) throws JSONException {
    JSONObject root = new JSONObject(json);
    JSONArray items = root.getJSONArray("items");

    int len = items.length();
    for (int i=0; i<len; ++i) {
      try {
        add(new SearchItem(items.getJSONObject(i)));
      } catch (JSONException e) {}
    }
  }

  public static class SearchItem {
    SearchId id;
    SearchSnippet snippet;

    SearchItem(JSONObject root) throws JSONException {
      id = new SearchId(root.getJSONObject("id"));
      snippet = new SearchSnippet(root.getJSONObject("snippet"));
    }

    public SearchId getId() {
      return id;
    }
    public SearchSnippet getSnippet() {
      return snippet;
    }
  }

  public static class SearchId {
    String videoId;
    SearchId(JSONObject root) {
      // An id with no videoId reads as an empty string.
      videoId = root.optString("videoId");
    }
    public String getVideoId() {
      return videoId;
    }
  }

  public static class SearchSnippet {
    String publishedAt;
    String channelId;
    String channelTitle;
    String title;
    Thumbnails thumbnails;

    public SearchSnippet(JSONObject root) {
      publishedAt = root.optString("publishedAt");
      channelId = root.optString("channelId");
      // Titles pass through HtmlUtil.stripHtml, so entities such as &#39; come back as the
      // character itself; an absent title becomes an empty string.
      channelTitle = HtmlUtil.stripHtml(root.optString("channelTitle", ""));
      title = HtmlUtil.stripHtml(root.optString("title", ""));
      // thumbnails is never null, but its sizes are null when the thumbnails object is absent.
      thumbnails = new Thumbnails(root.optJSONObject("thumbnails"));
    }

    public String getChannelId() {
      return channelId;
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
  }
}
