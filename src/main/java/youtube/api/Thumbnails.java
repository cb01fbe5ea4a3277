/*
 * Reads the default, medium and high entries of a thumbnails object into three Thumbnail values of
 * url, width and height.
 */
package youtube.api;

import org.json.JSONObject;

public class Thumbnails {
  /**
   * Thumbnail is an inner class, so each instance holds a reference to its Thumbnails.
   */
  public class Thumbnail {
    String url;
    int width;
    int height;

    Thumbnail(String url, int width, int height) {
      this.url = url;
      this.width = width;
      this.height = height;
    }

    public int getHeight() {
      return height;
    }

    public String getUrl() {
      return url;
    }

    public int getWidth() {
      return width;
    }
  }

  private Thumbnail defaultThumbnail;
  private Thumbnail mediumThumbnail;
  private Thumbnail highThumbnail;

  Thumbnails(JSONObject root) {
    // With no thumbnails object all three getters return null; otherwise all three are non-null.
    if (root == null) return;

    // optJSONObject returns null both for an absent key and for a value that is not an object, so
    // both cases read as a missing size.
    JSONObject def = root.optJSONObject("default");
    JSONObject med = root.optJSONObject("medium");
    JSONObject high = root.optJSONObject("high");
    // A missing size reads as one with an empty url. Missing width or height read as 0.
    if (def == null) def = new JSONObject();
    if (med == null) med = new JSONObject();
    if (high == null) high = new JSONObject();

    defaultThumbnail = new Thumbnail(def.optString("url"),
                                     def.optInt("width"),
                                     def.optInt("height"));
    mediumThumbnail = new Thumbnail(med.optString("url"),
                                    med.optInt("width"),
                                    med.optInt("height"));
    highThumbnail = new Thumbnail(high.optString("url"),
                             high.optInt("width"),
                             high.optInt("height"));
  }

  public Thumbnail getDefaultThumbnail() {
    return defaultThumbnail;
  }

  public Thumbnail getHighThumbnail() {
    return highThumbnail;
  }

  public Thumbnail getMediumThumbnail() {
    return mediumThumbnail;
  }
}
