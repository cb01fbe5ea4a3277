/*
 * Loads the top-chart videos for the device's default country and hands them to a callback in the
 * server's order. loadTopCharts sends the request, and handleResponse turns each reply entry into
 * a Video through Video.fromSearchJson. Every failure stage calls the same argument-less onError,
 * so a caller cannot tell a network failure from a malformed body.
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

public class TopChartsLoader
{
    // callback for results
    public interface TopChartsCallback {
        void onError();
        void onSuccess(ArrayList<Video> topVideos);
    };

    /**
     * Has no default value, so setCallback must run before a response is handled.
     */
    private TopChartsCallback callback;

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
        // This reply keeps its list under videos rather than items, and a missing or non-array
        // value counts as an error.
        JSONArray videos = json.optJSONArray("videos");
        if (videos == null) {
            callback.onError();
            return;
        }
        // build array
        ArrayList<Video> topVideos = new ArrayList<Video>();
        for (int i = 0; i < videos.length(); i++) {
            // Entries that are not JSON objects come back null here and are dropped, so the result
            // can be shorter than the array.
            JSONObject json_video = videos.optJSONObject(i);
            if (json_video != null) {
                Video video = Video.fromSearchJson(json_video);
                topVideos.add(video);
            }
        }
        callback.onSuccess(topVideos);
    }

    public void loadTopCharts()
    {
        // set up request
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.url = String.format("https://www.media-api.example/app-licensing/handsfree-player/api/top-charts/top-charts.php?country_code=%s", Locale.getDefault().getCountry());

        // send http request
        HttpClient httpClient = new HttpClient();
        httpClient.execute(httpRequest, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                TopChartsLoader.this.handleResponse(httpResponse);
            }
        });
    }

    public void setCallback(TopChartsCallback callback) {
        this.callback = callback;
    }
}
