/*
 * Runs one OkHttp request off the main thread through AsyncTask and passes the response, or null
 * after an I/O failure, to the callback given at construction.
 */
package com.ralladex.handsfreeyoutube.data;

import android.os.AsyncTask;
import android.util.Log;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;

public class OkHttpTask extends AsyncTask<Request, Void, Response>
{
    public interface TaskCallback {
        void onResult(Response okHttpResponse);
    }

    private TaskCallback callback;

    public OkHttpTask(TaskCallback callback)
    {
        super();
        this.callback = callback;
    }

    @Override
    protected Response doInBackground(Request... okHttpRequests)
    {
        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
        Response okHttpResponse = null;
        try {
            // Only the first request passed to execute is sent, and any further ones are ignored.
            Request okHttpRequest = okHttpRequests[0];
            okHttpResponse = okHttpClient.newCall(okHttpRequest).execute();
        } catch ( IOException e ) {
            // The failure is only logged, so null is returned and onPostExecute hands that null to
            // the callback.
            Log.d("OkHttpAsyncTask", String.valueOf(e.getMessage()));
        }
        return  okHttpResponse;
    }

    @Override
    protected void onPostExecute(Response okHttpResponse)
    {
        this.callback.onResult(okHttpResponse);
    }
}
