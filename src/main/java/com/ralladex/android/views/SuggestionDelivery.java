/*
 * Posted to the UI thread to hand a fetched response, with the query the fetcher was started for,
 * to the view.
 */
package com.ralladex.android.views;

class SuggestionDelivery implements Runnable {
    final SuggestionFetcher fetcher;
    final String response;

    SuggestionDelivery(SuggestionFetcher fetcher, String response) {
        this.fetcher = fetcher;
        this.response = response;
    }

    @Override
    public void run() {
        fetcher.view.onSuggestionsReceived(fetcher.query, response);
    }
}
