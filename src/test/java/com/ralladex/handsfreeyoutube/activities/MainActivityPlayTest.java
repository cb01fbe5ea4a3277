/*
 * Drives MainActivity under Robolectric to check playback. It covers starting a video from the
 * top-videos strip, Play All from the trending section, saving the playing video on pause,
 * autoplay of a related video, and sharing. Each test launches the activity through
 * MainActivityTest's helpers, acts on views, and then waits with waitFor until
 * StandInYouTubePlayer.getLastCreated() reports the expected state, because loading and playback
 * finish asynchronously. The loaded video is read from the player's private videoId field through
 * playingId(). Calling endVideo() on the last created player is what moves playback on to the next
 * video.
 */
package com.ralladex.handsfreeyoutube.activities;

import static com.ralladex.handsfreeyoutube.activities.MainActivityTest.context;
import static com.ralladex.handsfreeyoutube.activities.MainActivityTest.itemAt;
import static com.ralladex.handsfreeyoutube.activities.MainActivityTest.launch;
import static com.ralladex.handsfreeyoutube.activities.MainActivityTest.playingId;
import static com.ralladex.handsfreeyoutube.activities.MainActivityTest.requested;
import static com.ralladex.handsfreeyoutube.activities.MainActivityTest.sections;
import static com.ralladex.handsfreeyoutube.activities.MainActivityTest.strip;
import static com.ralladex.handsfreeyoutube.activities.MainActivityTest.text;
import static com.ralladex.handsfreeyoutube.activities.MainActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.google.android.youtube.player.StandInYouTubePlayer;
import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.AppPreferences;
import com.ralladex.handsfreeyoutube.AppStateStore;
import com.ralladex.handsfreeyoutube.AppTest;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Play jobs (A6, B1-B3) through MainActivity and the YouTube player stand-in. */
public class MainActivityPlayTest extends AppTest {

    /**
     * Taps the first row of the top-videos strip and blocks until the last created player has the
     * expected id loaded. That id must match the first entry StubServer returns for that strip, so
     * changing the stub data means changing it here. Returns the same activity so the call can
     * wrap launch().get().
     */
    private static MainActivity playFirstTopVideo(MainActivity a) {
        itemAt(strip(a, true), 0).performClick();
        // isPlaying() is checked as well as the id, so callers such as the share and autoplay
        // tests start from a running video and not just a loaded one.
        waitFor(() -> "aB3dE5fG7hJ".equals(playingId()) && StandInYouTubePlayer.getLastCreated().isPlaying());
        return a;
    }

    @Test
    public void trendingMoreShowsTrendingAndPlayAllPlaysTopVideosInTurn() {
        MainActivity a = launch().get();
        // The result is unused. The call only blocks until the strip's first row is bound, so the
        // start screen has loaded before More is pressed.
        itemAt(strip(a, true), 0);
        a.findViewById(R.id.ButtonTrendingVideosMore).performClick();
        View section = sections(a).getSectionTrendingVideos();
        assertEquals(View.VISIBLE, section.getVisibility());
        waitFor(() -> texts(section).contains("Top 10 Goals of the Season"));
        // texts() walks visible views depth first, so index 0 is the section's topmost visible
        // text, which is its title.
        assertEquals(a.getString(R.string.TrendingNow), texts(section).get(0));
        a.findViewById(R.id.ButtonTopVideosPlayAll).performClick();
        waitFor(() -> "aB3dE5fG7hJ".equals(playingId()));
        // Ending the first video must advance Play All to the second top video. The wait also
        // requires it to be playing, so an advance that only loads the next id fails.
        StandInYouTubePlayer.getLastCreated().endVideo();
        waitFor(() -> "Lk9mN2pQ4rS".equals(playingId()) && StandInYouTubePlayer.getLastCreated().isPlaying());
    }

    @Test
    public void playingAVideoShowsItsDetailsAndIsSaved() {
        giveApiKey("test-key");
        ActivityController<MainActivity> controller = launch();
        MainActivity a = playFirstTopVideo(controller.get());
        assertEquals("Lofi Beats to Study To - Rainy Window", text(a.findViewById(R.id.VideoTitle)));
        String details = text(a.findViewById(R.id.VideoDetails));
        // Only the channel and view count are fixed. The rest is a relative age that changes with
        // the clock, so only its " ago" ending is checked.
        assertTrue(details, details.startsWith("Lakeside Lofi \u2022 1M views \u2022 ") && details.endsWith(" ago"));
        waitFor(() -> "52K".equals(text(a.findViewById(R.id.likes_counter))));
        // Advances the main looper's clock by five seconds so the player position reaches at least
        // 5000 ms before pause saves it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Pausing is what writes the current video id, its position and the recent list that are
        // checked below.
        controller.pause();
        SharedPreferences prefs = context().getSharedPreferences("prefs", 0);
        assertEquals("aB3dE5fG7hJ", prefs.getString("current_video_id", null));
        assertTrue(prefs.getInt("current_video_millis", 0) >= 5000);
        assertEquals("aB3dE5fG7hJ", new AppStateStore(context()).recentVideos.get(0).getId());
    }

    @Test
    public void autoplaySwitchDecidesWhetherARelatedVideoFollows() {
        giveApiKey("test-key");
        MainActivity a = launch().get();
        // The switch starts off here: one click turns autoplay on, as the preference check
        // confirms.
        a.findViewById(R.id.switch_autoplay).performClick();
        assertTrue(new AppPreferences(a).isAutoplay());
        playFirstTopVideo(a);
        StandInYouTubePlayer.getLastCreated().endVideo();
        waitFor(() -> "Lk9mN2pQ4rS".equals(playingId()));
        // The following video is chosen through a related-videos request keyed on the video that
        // just ended.
        assertTrue(requested("relatedToVideoId=aB3dE5fG7hJ"));
        a.findViewById(R.id.switch_autoplay).performClick();
        assertFalse(new AppPreferences(a).isAutoplay());
        // With autoplay now off, ending the video must leave the last one loaded and stopped
        // rather than load another.
        StandInYouTubePlayer.getLastCreated().endVideo();
        settle();
        assertEquals("Lk9mN2pQ4rS", playingId());
        assertFalse(StandInYouTubePlayer.getLastCreated().isPlaying());
    }

    @Test
    public void shareButtonOffersTheVideoUrl() {
        MainActivity a = playFirstTopVideo(launch().get());
        a.findViewById(R.id.button_share).performClick();
        // The share button starts a chooser. Its EXTRA_INTENT holds the ACTION_SEND intent whose
        // text carries the watch URL.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.youtube.com/watch?v=aB3dE5fG7hJ"));
    }
}
