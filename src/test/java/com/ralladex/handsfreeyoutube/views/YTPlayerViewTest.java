/*
 * Drives YTPlayerView inside a Robolectric MainActivity, with a listener that appends every
 * callback to events, and checks the callbacks' order. Loading a video reports loading and then
 * ready. After the player returned by StandInYouTubePlayer.getLastCreated reports NOT_PLAYABLE,
 * the WebPlayerView child's states 0 to 3 come out as ended, play and pause, and the native view
 * stays hidden.
 */
package com.ralladex.handsfreeyoutube.views;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.google.android.youtube.player.StandInYouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer;
import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.AppTest;
import com.ralladex.handsfreeyoutube.activities.MainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class YTPlayerViewTest extends AppTest {
    /**
     * JUnit creates a new test instance per method, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    private YTPlayerView playerView() {
        YTPlayerView view = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.player_view);
        view.setListener(new YTPlayerView.PlayerListener() {
            @Override public void onReady() { events.add("ready"); }
            @Override public void onLoading() { events.add("loading"); }
            @Override public void onEnded() { events.add("ended"); }
            @Override public void onError(String error) { events.add("error " + error); }
            @Override public void onPlay() { events.add("play"); }
            @Override public void onPause() { events.add("pause"); }
        });
        return view;
    }

    @Test
    public void loadedVideoIsReportedReadyNotError() {
        playerView().loadVideoFromStart("aB3dE5fG7hJ", false);
        // Waiting for two entries ensures both callbacks have arrived before their order is
        // compared.
        waitFor(() -> events.size() >= 2);
        assertEquals(List.of("loading", "ready"), events);
    }

    @Test
    public void webPlayerFallbackMapsStatesToEndedPlayAndPause() throws Exception {
        YTPlayerView view = playerView();
        view.loadVideoFromStart("aB3dE5fG7hJ", false);
        // Reads the private listener that YTPlayerView registered on the player, so the test can
        // raise an error just as the player would.
        Field stateListener = StandInYouTubePlayer.class.getDeclaredField("stateListener");
        stateListener.setAccessible(true);
        // The wait ensures the player exists and its listener is set before getLastCreated is
        // read.
        waitFor(() -> events.size() >= 2);
        ((YouTubePlayer.PlayerStateChangeListener) stateListener.get(StandInYouTubePlayer.getLastCreated()))
                .onError(YouTubePlayer.ErrorReason.NOT_PLAYABLE);
        WebPlayerView web = null;
        // Keeps the last WebPlayerView child; the NOT_PLAYABLE error is expected to have added
        // one.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof WebPlayerView) {
                web = (WebPlayerView) view.getChildAt(i);
            }
        }
        // Clearing drops loading and ready, so only the state mapping is checked.
        events.clear();
        // Four states yield three events, so one of them reports nothing.
        for (int state : new int[] {0, 1, 2, 3}) {
            web.onPlayerStateChange(state);
        }
        settle();
        assertEquals(List.of("ended", "play", "pause"), events);
        assertEquals(View.INVISIBLE, view.findViewById(R.id.AndroidPlayerView).getVisibility());
        // The next video drops the fallback before the native view shows again.
        view.loadVideoFromStart("Lk9mN2pQ4rS", false);
        // Read straight after the call, with no settle, so the reset is synchronous.
        assertEquals(0, view.getCurrentTimeMillis());
    }
}
