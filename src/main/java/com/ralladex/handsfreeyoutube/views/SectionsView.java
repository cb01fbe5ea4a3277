/*
 * Holds six sections inflated from one layout (channel videos, search results, trending videos,
 * playlists, favorites and the start screen) and switches between them. Each show method first
 * hides all six and then makes its own section visible, so after any show call exactly one of them
 * is visible. Getters expose each section so callers can fill it with content.
 */
package com.ralladex.handsfreeyoutube.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.ralladex.handsfreemusic.R;

public class SectionsView extends FrameLayout {

    private VerticalVideosView channelVideosView;
    private PlaylistsView playlistsView;
    private VerticalVideosView searchResultsView;
    private FavoritesView favoritesView;
    private VerticalVideosView trendingVideosView;
    private StartScreenView startScreenView;

    public SectionsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.sections_view, this);
        channelVideosView = findViewById(R.id.SectionChannelVideos);
        searchResultsView = findViewById(R.id.SectionSearchResults);
        trendingVideosView = findViewById(R.id.SectionTrendingVideos);
        playlistsView = findViewById(R.id.PlaylistsView);
        favoritesView = findViewById(R.id.FavoritesView);
        startScreenView = findViewById(R.id.StartScreen);
    }

    /**
     * Sets every section to GONE, so none of them takes space in the frame; it can also be called
     * alone to clear the area.
     */
    public void hideAll() {
        channelVideosView.setVisibility(View.GONE);
        trendingVideosView.setVisibility(View.GONE);
        searchResultsView.setVisibility(View.GONE);
        playlistsView.setVisibility(View.GONE);
        favoritesView.setVisibility(View.GONE);
        startScreenView.setVisibility(View.GONE);
    }

    /**
     * Hiding first and then showing keeps a single section on screen, whichever one was showing
     * before.
     */
    public void showChannelVideos() {
        hideAll();
        channelVideosView.setVisibility(View.VISIBLE);
    }

    public void showFavorites() {
        hideAll();
        favoritesView.setVisibility(View.VISIBLE);
    }

    public void showPlaylists() {
        hideAll();
        playlistsView.setVisibility(View.VISIBLE);
    }

    public void showSearchResults() {
        hideAll();
        searchResultsView.setVisibility(View.VISIBLE);
    }

    public void showStartScreen() {
        hideAll();
        startScreenView.setVisibility(View.VISIBLE);
    }

    public void showTrendingVideos() {
        hideAll();
        trendingVideosView.setVisibility(View.VISIBLE);
    }

    public FavoritesView getFavoritesView() {
        return favoritesView;
    }

    public PlaylistsView getPlaylistsView() {
        return playlistsView;
    }

    public VerticalVideosView getSectionChannelVideos() {
        return channelVideosView;
    }

    public VerticalVideosView getSectionSearchResults() {
        return searchResultsView;
    }

    public VerticalVideosView getSectionTrendingVideos() {
        return trendingVideosView;
    }

    public StartScreenView getStartScreen() {
        return startScreenView;
    }

}
