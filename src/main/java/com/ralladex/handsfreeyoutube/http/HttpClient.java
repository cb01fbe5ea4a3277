/*
 * Starts a new background HttpRequestTask for each request and delivers its result, or null on
 * failure, to the callback on the main thread.
 */
package com.ralladex.handsfreeyoutube.http;

public class HttpClient {

    public interface ResponseCallback {
        void onResponse(HttpResponse response);
    }

    public void execute(HttpRequest request, ResponseCallback callback) {
        new HttpRequestTask(request, callback).execute(request.url);
    }
}
