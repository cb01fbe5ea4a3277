package com.ralladex.handsfreeyoutube.config;

import android.os.AsyncTask;
import android.util.Log;

import e.b0;
import e.w;
import e.z;

import java.io.IOException;

/**
 * Fetches the URL in params[0] in the background and hands the body text, or null on any failure,
 * to the callback.
 */
public class ConfigFetchTask extends AsyncTask<String, Void, String> {

    private ResultCallback callback;
    private w client = new w();

    public interface ResultCallback {
        void onResult(String response);
    }

    public ConfigFetchTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the first URL is used; further parameters are ignored.
        if(params == null) return null;
        z.a_2 c = new z.a_2();
        c.i(params[0]);
        z r = c.a();
        b0 response = null;
        try {
            response = client.y(r).e();
        } catch (IOException exc) {
            Log.e("AppConfigAsyncTask", "Could not execute HTTP call. "+exc.getMessage());
            return null;
        }
        // Any status other than 200, including other 2xx codes, is reported as a failure.
        if(response.f() != 200) {
            Log.e("AppConfigAsyncTask", "HTTP code is not 200");
            return null;
        }
        if(response.a() == null) {
            Log.e("AppConfigAsyncTask", "No response body");
            return null;
        }
        try {
            return response.a().n();
        } catch (IOException exc) {
            Log.e("AppConfigAsyncTask", "Could not process response body");
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
            // Runs on the main thread; the callback also receives null results, so it must handle
            // them.
            callback.onResult(response);
    }
}
