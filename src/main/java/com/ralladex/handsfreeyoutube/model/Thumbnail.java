/*
 * Stores an image URL with its pixel width and height. It can be built directly, copied from
 * another Thumbnail, or read from JSON using the same "url", "width" and "height" keys that toJson
 * writes.
 */
package com.ralladex.handsfreeyoutube.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Thumbnail {

    private String url;

    private int width;

    private int height;

    public Thumbnail(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public Thumbnail(Thumbnail copy) {
        this.url = copy.url;
        this.width = copy.width;
        this.height = copy.height;
    }

    /**
     * Absent keys give an empty URL and zero sizes instead of throwing.
     */
    public Thumbnail(JSONObject thumbnail) {
        url = thumbnail.optString("url");
        width = thumbnail.optInt("width");
        height = thumbnail.optInt("height");
    }

    public String getUrl() {
        return url;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("url", url);
        o.put("width", width);
        o.put("height", height);
        return o;
    }
}
