/*
 * Fetches the videos of one category from a remote JSON endpoint and delivers them to a registered
 * callback, newest first. A caller sets the callback, then calls loadCategoryVideos, which builds
 * the request URL and routes the reply into handleResponse. handleResponse checks each failure
 * stage in turn and reports one onError or one onSuccess per response.
 */
package com.ralladex.handsfreeyoutube.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import com.ralladex.handsfreeyoutube.http.HttpClient;
import com.ralladex.handsfreeyoutube.http.HttpRequest;
import com.ralladex.handsfreeyoutube.http.HttpResponse;
import com.ralladex.handsfreeyoutube.model.Video;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryVideosLoader
{
    // callback for results
    public interface CategoryCallback {
        void onError(String message);
        void onSuccess(ArrayList<Video> categoryVideos);
    }

    /**
     * Must be set through setCallback before a response arrives, because handleResponse calls it
     * without a null check.
     */
    private CategoryCallback callback;

    /**
     * Each check returns right after its onError, so only one callback fires. A parsed body with
     * an empty items array still reaches onSuccess, with an empty list.
     */
    public void handleResponse(HttpResponse httpResponse)
    {
        if (httpResponse == null) {
            callback.onError("No HTTP response");
            return;
        }
        if (httpResponse.getStatusCode() != 200) {
            callback.onError("Wrong response code");
            return;
        }
        if (httpResponse.getBody() == null) {
            callback.onError("No response text");
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(httpResponse.getBody());
        } catch (JSONException e) {
            callback.onError("Wrong response");
            return;
        }
        // A body that parses but has no items key, or has a non-array value there, is reported as
        // an error rather than as an empty list.
        JSONArray items = json.optJSONArray("items");
        if (items == null) {
            callback.onError("Unexpected response");
            return;
        }
        // build array
        ArrayList<Video> videos = new ArrayList<Video>();
        for (int i = 0; i < items.length(); i++) {
            // optJSONObject gives null for entries that are not objects, and those are dropped, so
            // five entries with one string yield four videos.
            JSONObject json_video = items.optJSONObject(i);
            if (json_video != null) {
                Video video = Video.fromVideoJson(json_video);
                videos.add(video);
            }
        }
        // sort by published date descending
        Collections.sort(videos, new Comparator<Video>() {
            @Override
            public int compare(Video o1, Video o2) {
                // Swapping the arguments reverses the natural order of the published values, so
                // the newest video comes first.
                return o2.getPublishedAt().compareTo(o1.getPublishedAt());
            }
        });
        callback.onSuccess(videos);
    }

    public void loadCategoryVideos(String category)
    {
        // set up request
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.url = String.format("https://www.media-api.example/app-licensing/handsfree-player/api/category-videos/index.php?app=%s&country_code=%s&category=%s", "com.example.handsfreemusic", Locale.getDefault().getCountry(), category);

        // send http request
        HttpClient httpClient = new HttpClient();
        httpClient.execute(httpRequest, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                CategoryVideosLoader.this.handleResponse(httpResponse);
            }
        });
    }

    public void setCallback(CategoryCallback callback) {
        this.callback = callback;
    }
}
