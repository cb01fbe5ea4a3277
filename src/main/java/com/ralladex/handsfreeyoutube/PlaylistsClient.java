/*
 * Syncs the user's playlists with a remote service, identifying the user by an id token.
 * fetchPlaylists sends a GET on its own thread, parses the response's "playlists" array into a
 * PlaylistList and hands it to the callback on the main thread. savePlaylists POSTs the token, app
 * id and playlists as JSON and ignores the reply. Each call builds its own OkHttpClient and
 * thread.
 */
package com.ralladex.handsfreeyoutube;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralladex.handsfreeyoutube.playlists.PlaylistList;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistsClient {
    public static void fetchPlaylists(String idToken, final PlaylistsCallback callback) {

        String url = String.format("%s?id_token=%s&app=%s", "https://www.playlists-service.example/app-licensing/handsfree-player/playlists/index.php", idToken, "com.example.handsfreemusic");

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.get();

        final Request request = requestBuilder.build();

        final OkHttpClient client = new OkHttpClient();

        // execute blocks, so the call runs on a new thread rather than the caller's.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response =  client.newCall(request).execute();

                    // An empty body, an "error" field or an exception ends the thread without
                    // calling the callback, so callers get no signal of failure.
                    if(response.body() == null){
                        return;
                    }

                    JSONObject result = new JSONObject(response.body().string());

                    if(result.has("error")){
                        return;
                    }

                    final PlaylistList playlistList = new PlaylistList();

                    // The array is turned back into a string because loadFromJson takes text.
                    playlistList.loadFromJson(result.getJSONArray("playlists").toString());

                    // Posting to the main looper runs the callback on the UI thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPlaylistsLoaded(playlistList);
                        }
                    });

                } catch (IOException | JSONException e) {
                    Log.e("PlaylistsClient", "Could not fetch playlists. " + e.getMessage());
                }
            }
        });
        t.start();
    }

    public static void savePlaylists(final PlaylistList playlists, String idToken){
        // The payload is built on the calling thread, so a JSON failure returns before any request
        // is made.
        final JSONObject payload = new JSONObject();
        try {
            payload
                .put("id_token", idToken)
                .put("app", "com.example.handsfreemusic")
                .put("playlists", playlists.toJson());

        } catch (JSONException e) {
            Log.e("PlaylistsClient", "Could not save playlists. " + e.getMessage());
            return;
        }

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

        RequestBody body = RequestBody.create(mediaType, payload.toString());

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url("https://www.playlists-service.example/app-licensing/handsfree-player/playlists/index.php");
        requestBuilder.post(body);

        final Request request = requestBuilder.build();

        final OkHttpClient client = new OkHttpClient();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The response is closed unread, which releases its connection.
                    client.newCall(request).execute().close();
                } catch (IOException e) {
                    Log.e("PlaylistsClient", "Could not save playlists. " + e.getMessage());
                }
            }
        });
        t.start();
    }

    public interface PlaylistsCallback {
        void onPlaylistsLoaded(PlaylistList playlists);
    }
}
