/*
 * Performs one HTTP GET on a background thread with OkHttp and hands the body text back to a
 * callback on the main thread. doInBackground returns the body string, or null on each failure it
 * handles; AsyncTask then passes that value to onPostExecute, which forwards it unchanged to the
 * callback.
 */
package com.ralladex.handsfreeyoutube.config;

import android.os.AsyncTask;
import android.util.Log;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;

public class ConfigFetchTask extends AsyncTask<String, Void, String> {

    private ResultCallback callback;
    private OkHttpClient client = new OkHttpClient();

    public interface ResultCallback {
        void onResult(String response);
    }

    public ConfigFetchTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the first URL passed to execute is requested.
        if(params == null) return null;
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(params[0]);
        Request request = requestBuilder.build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
        } catch (IOException exc) {
            Log.e("AppConfigAsyncTask", "Could not execute HTTP call. "+exc.getMessage());
            return null;
        }
        // Any status other than exactly 200, such as 204 or 404, counts as a failure, and the
        // response is closed before returning null.
        if(response.code() != 200) {
            Log.e("AppConfigAsyncTask", "HTTP code is not 200");
            response.close();
            return null;
        }
        if(response.body() == null) {
            Log.e("AppConfigAsyncTask", "No response body");
            return null;
        }
        try {
            // string() reads the whole body into memory and closes it.
            return response.body().string();
        } catch (IOException exc) {
            Log.e("AppConfigAsyncTask", "Could not process response body");
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
            // Runs on the main thread, so the callback may touch the UI; it receives null for
            // every failure path above.
            callback.onResult(response);
    }
}
