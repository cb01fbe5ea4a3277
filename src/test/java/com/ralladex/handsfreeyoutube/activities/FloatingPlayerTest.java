/*
 * Checks the floating player window and the non-stop playback notice by driving MainActivity under
 * Robolectric. playing() launches the refreshed app, waits for the top-charts row to show its
 * first title, presses play all and waits until the main player reports playing. leave() sends the
 * steps a home press causes, then looks for a FloatingPlayerView among the views the shadow window
 * manager holds. Each test grants overlay permission through ShadowSettings or leaves it off. Test
 * purchases are cleared after every test.
 */
package com.ralladex.handsfreeyoutube.activities;

import static com.ralladex.handsfreeyoutube.activities.VoiceSearchTest.dialog;
import static com.ralladex.handsfreeyoutube.activities.VoiceSearchTest.field;
import static com.ralladex.handsfreeyoutube.activities.VoiceSearchTest.launchRefreshed;
import static com.ralladex.handsfreeyoutube.activities.VoiceSearchTest.sections;
import static com.ralladex.handsfreeyoutube.activities.VoiceSearchTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.google.android.youtube.player.StandInYouTubePlayer;
import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.AppTest;
import com.ralladex.handsfreeyoutube.dialogs.LockedScreenDialog;
import com.ralladex.handsfreeyoutube.dialogs.NonstopPlaybackDialog;
import com.ralladex.handsfreeyoutube.dialogs.PermissionOverlayDialog;
import com.ralladex.handsfreeyoutube.views.FloatingPlayerView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** B4 the floating player and B5 the non-stop playback notice, through MainActivity. */
public class FloatingPlayerTest extends AppTest {
    /**
     * Titles of the first two videos in the top-charts queue, in queue order, as the tests expect
     * them.
     */
    static final String FIRST = "Lofi Beats to Study To - Rainy Window", SECOND = "Lofi Coffee Shop Mix";

    @After
    public void clearPurchases() {
        // Purchases are added and cleared through static calls, so this keeps one test's premium
        // purchase from reaching the next.
        BillingClient.clearTestPurchases();
    }

    /** Top charts "play all": a queue of the chart, its first video playing in the main player. */
    static ActivityController<MainActivity> playing() {
        ActivityController<MainActivity> c = launchRefreshed();
        MainActivity a = c.get();
        View top = sections(a).getStartScreen().getHorizontalVideosViewTopVideos();
        // Waiting for the first title makes sure the chart has loaded before play all is pressed;
        // that button is looked up in the row's parent.
        waitFor(() -> texts(top).contains(FIRST));
        ((View) top.getParent()).findViewById(R.id.ButtonTopVideosPlayAll).performClick();
        // Playback starts asynchronously, so the last created player is polled rather than checked
        // once.
        waitFor(() -> StandInYouTubePlayer.getLastCreated().isPlaying());
        return c;
    }

    /** Leaves the app while playing (home): the floating player, if any. */
    static FloatingPlayerView leave(ActivityController<MainActivity> c) {
        // userLeaving is sent before pause and stop, the order a home press produces.
        c.userLeaving();
        c.pause().stop();
        // Returns null when no floating window was added, as happens without overlay permission.
        return floating(c.get());
    }

    static FloatingPlayerView floating(MainActivity a) {
        ShadowWindowManagerImpl wm = Shadow.extract(a.getWindowManager());
        // Returns the first FloatingPlayerView among the window manager's views, or null if there
        // is none.
        return (FloatingPlayerView) wm.getViews().stream().filter(v -> v instanceof FloatingPlayerView).findFirst().orElse(null);
    }

    static String title(MainActivity a) {
        return ((TextView) a.findViewById(R.id.VideoTitle)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the dialog's positive button, then runs queued main-looper work so that its action,
     * such as starting an activity, has happened before the caller checks.
     */
    static void confirm(DialogFragment d) {
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void leavingWhilePlayingFloatsThePlayerAndReturningResumesAtItsPosition() {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> c = playing();
        FloatingPlayerView fp = leave(c);
        assertNotNull(fp);
        // Floating pauses the main player and hands the video to the floating web player, which is
        // set to play when ready.
        assertFalse(StandInYouTubePlayer.getLastCreated().isPlaying());
        assertEquals(FIRST, fp.getTextViewVideoTitle().getText().toString());
        assertEquals("aB3dE5fG7hJ", field(fp.getWebPlayerView(), "videoId"));
        assertTrue(fp.getWebPlayerView().isPlayWhenReady());
        // Non-premium: the banner and the remove-ads tooltip on the eye, which opens the premium offer.
        assertEquals(View.VISIBLE, ((View) field(fp, "adView")).getVisibility());
        assertTrue(texts(fp).contains(c.get().getString(R.string.Tooltip_RemoveAds)));
        fp.getButtonEye().performClick();
        assertEquals(View.VISIBLE, fp.getButtonMic().getVisibility());
        assertEquals("premium", shadowOf(c.get()).getNextStartedActivity().getAction());
        // Reports 65 s as the floating position. After the return, the main player must resume
        // between 65 and 70 s, which allows for playback in between.
        fp.getWebPlayerView().onPlayerPosition(65000);
        // Restarting and resuming brings the activity back to the front, which must remove the
        // floating window.
        c.restart().resume();
        idle();
        assertNull(floating(c.get()));
        StandInYouTubePlayer player = StandInYouTubePlayer.getLastCreated();
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentTimeMillis() + " ms", player.getCurrentTimeMillis() >= 65000
                && player.getCurrentTimeMillis() < 70000);
    }

    @Test
    public void premiumFloatingPlayerHasNoBanner() {
        BillingClient.addTestPurchase("premium");
        ShadowSettings.setCanDrawOverlays(true);
        FloatingPlayerView fp = leave(playing());
        assertEquals(View.GONE, ((View) field(fp, "adView")).getVisibility());
        assertFalse(texts(fp).contains(fp.getContext().getString(R.string.Tooltip_RemoveAds)));
    }

    @Test
    public void floatingControlsDriveTheQueuePlaybackAndSize() {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> c = playing();
        FloatingPlayerView fp = leave(c);
        // Next changes both the floating and the main titles, so the two players share one queue.
        fp.getButtonNext().performClick();
        assertEquals(SECOND, fp.getTextViewVideoTitle().getText().toString());
        assertEquals(SECOND, title(c.get()));
        assertEquals("Lk9mN2pQ4rS", field(fp.getWebPlayerView(), "videoId"));
        fp.getButtonPrev().performClick();
        fp.getButtonPrev().performClick();
        assertEquals(FIRST, title(c.get()));
        // The page reports the video ended: the next of the queue.
        fp.getWebPlayerView().onPlayerStateChange(0);
        idle();
        assertEquals(SECOND, fp.getTextViewVideoTitle().getText().toString());
        // Pause and Play swap visibility with each other and switch whether the web player plays
        // when ready.
        fp.getButtonPause().performClick();
        assertFalse(fp.getWebPlayerView().isPlayWhenReady());
        assertEquals(View.VISIBLE, fp.getButtonPlay().getVisibility());
        assertEquals(View.GONE, fp.getButtonPause().getVisibility());
        fp.getButtonPlay().performClick();
        assertTrue(fp.getWebPlayerView().isPlayWhenReady());
        assertEquals(View.VISIBLE, fp.getButtonPause().getVisibility());
        // Collapsing hides the queue buttons such as Next and shows Expand; expanding brings them
        // back along with Collapse.
        fp.getButtonCollapse().performClick();
        assertTrue(fp.isCollapsed());
        assertEquals(View.GONE, fp.getButtonNext().getVisibility());
        assertEquals(View.VISIBLE, fp.getButtonExpand().getVisibility());
        fp.getButtonExpand().performClick();
        assertFalse(fp.isCollapsed());
        assertEquals(View.VISIBLE, fp.getButtonNext().getVisibility());
        assertEquals(View.VISIBLE, fp.getButtonCollapse().getVisibility());
    }

    @Test
    public void screenOffLocksTheFloatingPlayerWithBrightnessToggleAndTheLockUnlocksWithItsDialog() {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> c = playing();
        FloatingPlayerView fp = leave(c);
        // The screen-off broadcast locks the floating controls: Lock shows, Next is disabled and
        // the brightness toggle appears.
        c.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(View.VISIBLE, fp.getButtonLock().getVisibility());
        assertFalse(fp.getButtonNext().isEnabled());
        View toggle = fp.findViewById(R.id.fp_brightness_toggle);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        // Tapping Lock opens the locked-screen dialog and undoes the lock, hiding the toggle
        // again.
        fp.getButtonLock().performClick();
        idle();
        assertTrue(dialog(c.get(), "locked_screen") instanceof LockedScreenDialog);
        assertEquals(View.GONE, fp.getButtonLock().getVisibility());
        assertTrue(fp.getButtonNext().isEnabled());
        assertEquals(View.GONE, toggle.getVisibility());
        // The screen is turned off again because unlocking hid the toggle; clicking the toggle
        // must change the floating window's brightness.
        c.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        float before = ((WindowManager.LayoutParams) fp.getLayoutParams()).screenBrightness;
        toggle.performClick();
        // A delta of 0 means any change in brightness passes.
        assertNotEquals(before, ((WindowManager.LayoutParams) fp.getLayoutParams()).screenBrightness, 0f);
    }

    @Test
    public void backWhilePlayingAsksForTheOverlayPermissionElseFloats() {
        ActivityController<MainActivity> c = playing();
        MainActivity a = c.get();
        // Without overlay permission, back does not float the player; it shows the permission
        // dialog, and confirming that opens the system overlay settings.
        a.onBackPressed();
        idle();
        assertNull(floating(a));
        DialogFragment d = (DialogFragment) dialog(a, "overlay_permission");
        assertTrue(d instanceof PermissionOverlayDialog);
        confirm(d);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Once permission is granted, back floats the player without running the looper and pauses
        // the main player.
        a.onBackPressed();
        assertNotNull(floating(a));
        assertFalse(StandInYouTubePlayer.getLastCreated().isPlaying());
    }

    @Test
    public void leavingWithoutOverlayPermissionPostsTheNoticeThatOpensNonstopPlayback() {
        ActivityController<MainActivity> c = playing();
        // Without overlay permission, leaving adds no floating window and posts exactly one
        // notification.
        assertNull(leave(c));
        NotificationManager nm = c.get().getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        // The notice's content intent is launched as a new MainActivity, which must show the
        // non-stop playback dialog; confirming it opens the overlay settings.
        Intent intent = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        DialogFragment d = (DialogFragment) dialog(opened, "nonstop_playback");
        assertTrue(d instanceof NonstopPlaybackDialog);
        confirm(d);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(opened).getNextStartedActivity().getAction());
    }
}
