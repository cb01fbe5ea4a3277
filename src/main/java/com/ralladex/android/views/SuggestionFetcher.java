/*
 * Runs on the background thread started by SearchSuggestionsView.fetchSuggestions. It builds a
 * request from the view's language and the encoded query, and on HTTP 200 reads the body in the
 * charset named by Content-Type, defaulting to UTF-8. The text is posted to the UI thread through
 * SuggestionDelivery because onSuggestionsReceived touches views. A bad URL, any other status or
 * an I/O error ends the run with nothing delivered, and an opened connection is disconnected.
 */
package com.ralladex.android.views;

import android.app.Activity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class SuggestionFetcher implements Runnable {
    final SearchSuggestionsView view;
    final String encodedQuery;
    final String query;

    SuggestionFetcher(SearchSuggestionsView view, String encodedQuery, String query) {
        this.view = view;
        this.encodedQuery = encodedQuery;
        this.query = query;
    }

    @Override
    public void run() {
        URL url;
        try {
            url = new URL(String.format("https://suggestqueries.google.com/complete/search?hl=%s&ds=yt&client=youtube&hjson=t&cp=1&q=%s&key=YOUR_API_KEY&format=5&alt=json",
                    view.language, encodedQuery));
        } catch (MalformedURLException e) {
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String charset = "UTF-8";
                String contentType = connection.getContentType();
                if (contentType != null) {
                    // For "application/json; charset=ISO-8859-1" the second field trims to
                    // "charset=ISO-8859-1" and the value after the first '=' is taken; an empty
                    // value keeps UTF-8.
                    String[] fields = contentType.split(";");
                    for (String field : fields) {
                        if (field.trim().startsWith("charset=")) {
                            String[] token = field.split("=", 2);
                            if (!token[1].trim().isEmpty()) {
                                charset = token[1].trim();
                            }
                            break;
                        }
                    }
                }
                // The view's context must be an Activity for the result to be posted back.
                String result = view.readStream(connection.getInputStream(), charset);
                ((Activity) view.getContext()).runOnUiThread(new SuggestionDelivery(this, result));
            }
        } catch (IOException e) {
            // ignore
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
