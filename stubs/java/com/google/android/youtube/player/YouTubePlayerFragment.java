// Stand-in for the YouTube Android Player API (not served by any registry): a plain android.app.Fragment
// whose view is a black YouTubePlayerView and whose initialize() always hands back a StandInYouTubePlayer.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    private StandInYouTubePlayer player;

    public YouTubePlayerFragment() {
    }

    /** Posts onInitializationSuccess with this fragment's player to the main looper; the key is not checked. */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (player == null) {
            player = new StandInYouTubePlayer();
        }
        player.initialize(this, listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new YouTubePlayerView(inflater.getContext());
    }
}
