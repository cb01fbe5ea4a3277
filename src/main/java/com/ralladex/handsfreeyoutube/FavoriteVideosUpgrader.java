/*
 * Turns a stored JSON array of favorites into full Video objects. The constructor collects each
 * entry's video_id into a pending list. start then asks the YouTube Data API for details in
 * batches of up to 40 ids. A quota or usage-limit error marks the current key invalid and retries
 * the same batch with the next key. Each successful batch removes its ids from the pending list,
 * and once it is empty the listener gets one copy of all the collected videos.
 */
package com.ralladex.handsfreeyoutube;

import android.util.Log;

import com.ralladex.handsfreeyoutube.model.Video;
import com.ralladex.handsfreeyoutube.data.OkHttpTask;
import com.ralladex.handsfreeyoutube.network.ApiKeyManager;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Request;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteVideosUpgrader {

    private UpgradeListener listener;

    public interface UpgradeListener {
        void onVideosReady(ArrayList<Video> videos);
    }
    private ApiKeyManager apiKeys;

    /**
     * Set by start so a second start does nothing. It is cleared on failure but stays true after
     * delivery, so start does nothing after the upgrade finishes.
     */
    private boolean loading = false;

    private ArrayList<String> pendingIds = new ArrayList<>();

    private ArrayList<Video> upgradedVideos = new ArrayList<>();

    public FavoriteVideosUpgrader(String favoriteVideosString){
        apiKeys = ApiKeyManager.getInstance();

        if(favoriteVideosString == null)
            return;

        int i = 0;
        JSONArray jsonArray;

        try {
            jsonArray = new JSONArray(favoriteVideosString);
        } catch (JSONException e) {
            Log.d("FavoriteVideosUpgrader", "Could not parse favorites payload. " + e.getMessage());
            return;
        }

        while(i < jsonArray.length()){
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if(jsonObject == null) {
                i++;
                continue;
            }

            String id = jsonObject.optString("video_id");
            if(id == null){
                i++;
                continue;
            }

            pendingIds.add(id);

            i++;
        }
    }

    public void setListener(UpgradeListener listener){
       this.listener = listener;
    }

    public void start() {
        if(loading)
            return;

        loading = true;

        requestNextBatch();
    }

    public void release(){

    }

    /**
     * Takes up to the first 40 pending ids in order, so 95 favorites are fetched as batches of 40,
     * 40 and 15.
     */
    private void requestNextBatch() {
        ArrayList<String> chunk = new ArrayList<>();

        int i = 0;
        for(String id: pendingIds){
            chunk.add(id);
            i++;

            if(i == 40)
                break;
        }
        fetchVideoDetails(chunk);
    }

    private void fetchVideoDetails(ArrayList<String> ids){


        final String key = apiKeys.getKey();
        // When no key is left, the upgrade stops without calling the listener and can be started
        // again.
        if(key == null) {
            loading = false;
            return;
        }

        StringBuilder builder = new StringBuilder();

        for(String id: ids){
            builder.append(id);
            builder.append(",");
        }
        // The joined ids keep a trailing comma, as in "a,b,".
        String url = String.format("https://www.googleapis.com/youtube/v3/videos?part=snippet,contentDetails&id=%s&key=%s", builder.toString(), key);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);

        final Request request = requestBuilder.build();

        new OkHttpTask(new OkHttpTask.TaskCallback() {
            @Override
            public void onResult(Response response) {
                if(response == null || response.body() == null) {
                    loading = false;
                    return;
                }

                try {
                    ResponseBody body = response.body();
                    String result = body.string();

                    JSONObject jsonResponse = new JSONObject(result);

                    if(jsonResponse.has("error")){
                        // check for out of api keys.
                        JSONArray errors = jsonResponse.getJSONObject("error").getJSONArray("errors");


                        for(int i = 0; i < errors.length(); i++) {
                            if (errors.getJSONObject(i).getString("domain").equals("usageLimits")
                                    || errors.getJSONObject(i).getString("domain").equals("youtube.quota")) {

                                // Retrying recursively continues until a key works or getKey
                                // returns null, which ends the chain at the key check above.
                                apiKeys.markKeyInvalid(key);
                                fetchVideoDetails(ids);
                                return;
                            }
                        }
                    }

                    // Other errors come without items, and end the upgrade as a failure.
                    JSONArray jsonArray = jsonResponse.getJSONArray("items");

                    int i = 0;

                    while(i < jsonArray.length()){
                        JSONObject jsonItem = jsonArray.optJSONObject(i);
                        if(jsonItem == null) {
                            i++;
                            continue;
                        }

                        // Only ids that come back as items produce videos; the others are dropped
                        // with their batch in the removal below.
                        Video video = Video.fromVideoJson(jsonItem);

                        upgradedVideos.add(video);

                        i++;
                    }

                    // removeAll removes every occurrence of each id, so duplicate favorites are
                    // fetched once.
                    pendingIds.removeAll(ids);

                    if(pendingIds.size() == 0){
                        // The listener must be set before the last batch completes, or this call
                        // throws.
                        listener.onVideosReady(new ArrayList<>(upgradedVideos));
                    }else{
                        requestNextBatch();
                    }

                } catch (JSONException | IOException e) {
                    // The failed batch's ids stay pending and earlier videos stay collected, so a
                    // later start resumes from that batch.
                    loading = false;
                }
            }
        }).execute(request);
    }
}
