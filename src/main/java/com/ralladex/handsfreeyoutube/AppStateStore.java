/*
 * Persists the app's video lists, playlists and current video as one JSON string in the
 * "app_state" SharedPreferences file, under the key of the same name. The constructor reads that
 * string back, and save writes the fields again. The current playlist is restored by matching the
 * saved recent_playlist_id against the ids of the loaded playlists. It is held in a static field,
 * so every instance shares it.
 */
package com.ralladex.handsfreeyoutube;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralladex.handsfreeyoutube.playlists.PlaylistList;
import com.ralladex.handsfreeyoutube.model.Playlist;
import com.ralladex.handsfreeyoutube.model.Video;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppStateStore {

    private Context context;
    /**
     * Static, so a new store whose saved id matches a playlist replaces it for all instances, and
     * a store with no match leaves the earlier value in place.
     */
    private static Playlist currentPlaylist;

    public Video currentVideo;

    /**
     * Never loaded or written here; it lives only in memory.
     */
    public ArrayList<Video> cachedVideos = new ArrayList<>();
    public ArrayList<Video> recentVideos = new ArrayList<>();
    public PlaylistList playlists = new PlaylistList();

    public ArrayList<Video> trendingVideos = new ArrayList<>();
    /**
     * Filled only at load time with separately parsed copies of the first 20 trending entries, and
     * save does not write it.
     */
    public ArrayList<Video> trendingPreview = new ArrayList<>();

    public ArrayList<Video> topVideos = new ArrayList<>();


    public AppStateStore(Context context){

        this.context = context;

        SharedPreferences prefs = context.getSharedPreferences("app_state", Context.MODE_PRIVATE);
        String stateJson = prefs.getString("app_state", null);

        // With no saved state, every list stays empty and currentVideo stays null.
        if(stateJson == null)
            return;

        recentVideos = new ArrayList<Video>();
        playlists = new PlaylistList();

        try {
            JSONObject json = new JSONObject(stateJson);

            if (json.optJSONObject("current_video") != null)
                currentVideo = new Video(json.optJSONObject("current_video"));

            String recentPlaylistId = json.optString("recent_playlist_id");

            JSONArray videos = json.optJSONArray("recent_videos");
            if(videos != null) {
                for (int i = 0; i < videos.length(); i++) {
                    recentVideos.add(new Video(videos.getJSONObject(i)));
                }
            }

            videos = json.optJSONArray("trending_videos");
            if(videos != null) {
                for (int i = 0; i < videos.length(); i++) {
                    trendingVideos.add(new Video(videos.getJSONObject(i)));

                    // With 50 saved trending videos, trendingVideos gets all 50 and
                    // trendingPreview gets entries 0 to 19, parsed a second time as distinct
                    // objects.
                    if(i < 20)
                        trendingPreview.add(new Video(videos.getJSONObject(i)));
                }
            }

            videos = json.optJSONArray("top_videos");
            if(videos != null) {
                for (int i = 0; i < videos.length(); i++) {
                    topVideos.add(new Video(videos.getJSONObject(i)));
                }
            }

            JSONArray playlistsArray = json.optJSONArray("playlists");
            if(playlistsArray != null) {
                for (int i = 0; i < playlistsArray.length(); i++) {
                    Playlist playlist = new Playlist(playlistsArray.optJSONObject(i));

                    if(recentPlaylistId != null && recentPlaylistId.equals(playlist.getId())){
                        currentPlaylist = playlist;
                    }

                    playlists.add(playlist);
                }
            }
        } catch (JSONException e) {
        }
    }

    public PlaylistList getPlaylists() {
        return playlists;
    }

    public Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Writes the current video, the recent, trending and top lists and the playlists.
     * recent_playlist_id is left out when there is no current playlist, so the next load restores
     * none.
     */
    public void save(){
        try {
            JSONObject json = new JSONObject();

            if(currentVideo != null)
                json.put("current_video", currentVideo.toJson());

            JSONArray recentVideosArray = new JSONArray();
            for(Video video: recentVideos)
                recentVideosArray.put(video.toJson());

            JSONArray trendingVideosArray = new JSONArray();
            for(Video video: trendingVideos)
                trendingVideosArray.put(video.toJson());

            JSONArray topVideosArray = new JSONArray();
            for(Video video: topVideos)
                topVideosArray.put(video.toJson());

            json.put("recent_videos", recentVideosArray);
            json.put("playlists", playlists.toJson());
            json.put("trending_videos", trendingVideosArray);
            json.put("top_videos", topVideosArray);

            if(currentPlaylist != null){
                json.put("recent_playlist_id", currentPlaylist.getId());
            }


            SharedPreferences prefs = context.getSharedPreferences("app_state", Context.MODE_PRIVATE);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            prefs.edit().putString("app_state", json.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setCurrentPlaylist(Playlist playlist) {
        this.currentPlaylist = playlist;
    }
}
