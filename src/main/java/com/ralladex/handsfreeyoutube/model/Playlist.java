/*
 * Holds a named list of videos with a random UUID id and a creation time in Unix seconds. It
 * converts to and from a JSON object, and both directions use the same keys, so a saved playlist
 * reloads with the same id, title and time; the "videos" array is read as one Video per element.
 */
package com.ralladex.handsfreeyoutube.model;

import com.ralladex.handsfreeyoutube.playlists.SongQueue;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Playlist {
    private String title;
    private String id;
    private int createdAt;
    /**
     * Created empty and never reassigned, so getVideos hands out the live list and callers'
     * changes apply to this playlist.
     */
    private SongQueue videos = new SongQueue();

    public Playlist(String title) {
        this.title = title;
        this.id = UUID.randomUUID().toString();
        // Divided by 1000 to give Unix seconds, which fit the int field where milliseconds would
        // overflow.
        this.createdAt = (int) (System.currentTimeMillis() / 1000);
    }

    public Playlist(JSONObject playlistJson) {
        this.id = playlistJson.optString("id");
        this.title = playlistJson.optString("title");
        this.createdAt = playlistJson.optInt("created_at");
        JSONArray videos = playlistJson.optJSONArray("videos");
        if (videos != null) {
            for (int i = 0; i < videos.length(); i ++) {
                this.videos.add(new Video(videos.optJSONObject(i)));
            }
        }
    }

    public int getCreatedAt() {
        return createdAt;
    }

    public String getId() {
        return id;
    }

    public Video getLastVideo() {
        if (videos.size() > 0) {
            return videos.get(videos.size() - 1);
        }

        return null;
    }

    public String getTitle() {
        return title;
    }

    public SongQueue getVideos() {
        return videos;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject playlistJson = new JSONObject();
        playlistJson
                .put("id", id)
                .put("title", title)
                .put("created_at", createdAt);

        JSONArray videosArr = videos.toJson();
        playlistJson.put("videos", videosArr);
        return playlistJson;
    }

    @Override
    public int hashCode() {
        // The hash depends only on id, so copies loaded from the same JSON hash alike.
        return id.hashCode();
    }
}
