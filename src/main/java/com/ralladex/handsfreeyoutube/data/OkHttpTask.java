package com.ralladex.handsfreeyoutube.data;

import android.os.AsyncTask;
import android.util.Log;

import e.b0;
import e.w;
import e.z;

import java.io.IOException;

/**
 * Runs a single request off the main thread and hands the response, or null, back through
 * TaskCallback.
 */
public class OkHttpTask extends AsyncTask<z, Void, b0>
{
    public interface TaskCallback {
        void onResult(b0 okHttpResponse);
    }

    private TaskCallback callback;

    public OkHttpTask(TaskCallback callback)
    {
        super();
        this.callback = callback;
    }

    @Override
    protected b0 doInBackground(z... okHttpRequests)
    {
        // A new client is built for every task, so nothing is shared between tasks.
        w okHttpClient = new w.b_2().a();
        b0 okHttpResponse = null;
        try {
            // Only the first argument is used, and any extra requests are ignored.
            z okHttpRequest = okHttpRequests[0];
            okHttpResponse = okHttpClient.y(okHttpRequest).e();
        } catch ( IOException e ) {
            // On IOException the task returns null, so onResult must handle a null response.
            Log.d("OkHttpAsyncTask", e.getMessage());
        }
        return  okHttpResponse;
    }

    @Override
    protected void onPostExecute(b0 okHttpResponse)
    {
        // AsyncTask calls this on the main thread, so the callback can touch the UI.
        this.callback.onResult(okHttpResponse);
    }
}
