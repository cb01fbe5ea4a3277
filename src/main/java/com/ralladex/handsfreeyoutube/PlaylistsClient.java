package com.ralladex.handsfreeyoutube;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralladex.handsfreeyoutube.playlists.PlaylistList;

import e.a0;
import e.b0;
import e.u;
import e.w;
import e.z;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistsClient {
    public static void fetchPlaylists(String idToken, final PlaylistsCallback callback) {

        String url = String.format("%s?id_token=%s&app=%s", "https://www.playlists-service.example/app-licensing/handsfree-player/playlists/index.php", idToken, "com.example.handsfreemusic");

        z.a_2 build = new z.a_2();
        build.i(url);
        build.c();

        final z request = build.a();

        final w client = new w();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    b0 response =  client.y(request).e();

                    if(response.a() == null){
                        return;
                    }

                    JSONObject result = new JSONObject(response.a().n());

                    if(result.has("error")){
                        return;
                    }

                    final PlaylistList playlistList = new PlaylistList();

                    playlistList.loadFromJson(result.getJSONArray("playlists").toString());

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

        u MEDIA_TYPE = u.d("application/json; charset=utf-8");

        a0 body = a0.d(MEDIA_TYPE, payload.toString());

        z.a_2 build = new z.a_2();
        build.i("https://www.playlists-service.example/app-licensing/handsfree-player/playlists/index.php");
        build.g(body);

        final z request = build.a();

        final w client = new w();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    client.y(request).e();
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
