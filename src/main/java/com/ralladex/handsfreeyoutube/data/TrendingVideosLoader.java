/*
 * Fetches trending videos for the device's default country and keeps the last successful list in
 * memory, so repeated loads within a short window reuse it. loadTrendingVideos either answers
 * straight from the cache or sends a request. handleResponse parses the reply into cachedVideos
 * and stamps lastFetchTime. The callback must be set before either path runs.
 */
package com.ralladex.handsfreeyoutube.data;

import java.util.ArrayList;
import java.util.Locale;

import com.ralladex.handsfreeyoutube.http.HttpClient;
import com.ralladex.handsfreeyoutube.http.HttpRequest;
import com.ralladex.handsfreeyoutube.http.HttpResponse;
import com.ralladex.handsfreeyoutube.model.Video;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingVideosLoader
{
    // callback for results
    public interface TrendingCallback {
        void onError();
        void onSuccess(ArrayList<Video> trendingVideos);
    }

    // state
    private long lastFetchTime;
    /**
     * Refilled in place on each successful parse. Callers only ever receive copies, so editing a
     * delivered list leaves the cache untouched.
     */
    private ArrayList<Video> cachedVideos = new ArrayList<Video>();

    private TrendingCallback callback;

    public void handleResponse(HttpResponse httpResponse)
    {
        if (httpResponse == null) {
            callback.onError();
            return;
        }
        if (httpResponse.getStatusCode() != 200) {
            callback.onError();
            return;
        }
        if (httpResponse.getBody() == null) {
            callback.onError();
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(httpResponse.getBody());
        } catch (JSONException e) {
            callback.onError();
            return;
        }
        JSONArray items = json.optJSONArray("items");
        if (items == null) {
            callback.onError();
            return;
        }
        // build array
        this.cachedVideos.clear();
        for (int i = 0; i < items.length(); i++) {
            JSONObject json_video = items.optJSONObject(i);
            if (json_video != null) {
                Video video = Video.fromVideoJson(json_video);
                this.cachedVideos.add(video);
            }
        }
        callback.onSuccess(new ArrayList<Video>(this.cachedVideos));
        // Updated after onSuccess and only on success, so an error never refreshes the timestamp
        // and the next load fetches again.
        this.lastFetchTime = System.currentTimeMillis();
    }

    public void loadTrendingVideos()
    {
        // check cache
        long currentTime = System.currentTimeMillis();
        // lastFetchTime starts at 0, so this test fails until a fetch has succeeded and the first
        // call always sends a request.
        if (this.lastFetchTime + 3600L > currentTime) {
            // use cached data
            callback.onSuccess(new ArrayList<Video>(this.cachedVideos));
            return;
        }

        // set up request
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.url = String.format("https://www.media-api.example/app-licensing/handsfree-player/api/trending-videos/index.php?app=%s&country_code=%s", "com.example.handsfreemusic", Locale.getDefault().getCountry());

        // send http request
        HttpClient httpClient = new HttpClient();
        httpClient.execute(httpRequest, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                TrendingVideosLoader.this.handleResponse(httpResponse);
            }
        });
    }

    public void setCallback(TrendingCallback callback) {
        this.callback = callback;
    }
}
