/*
 * Robolectric tests of voice search in MainActivity and of its limit for non-premium users.
 * Tapping the tap button or the floating player's mic is expected to check the record permission
 * and a recognition service, start a SpeechRecognizer, show a listening indicator sized from RMS
 * callbacks and search the heard text. The tests drive the recognizer through
 * ShadowSpeechRecognizer triggers and read private fields by reflection where no accessor exists.
 * Other cases map recognition errors to dialogs, count three free searches into a stored lock, and
 * show that a premium purchase skips both the count and the lock.
 */
package com.ralladex.handsfreeyoutube.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.AppPreferences;
import com.ralladex.handsfreeyoutube.AppTest;
import com.ralladex.handsfreeyoutube.BillingManager;
import com.ralladex.handsfreeyoutube.dialogs.MicBusyDialog;
import com.ralladex.handsfreeyoutube.dialogs.PermissionRequiredDialog;
import com.ralladex.handsfreeyoutube.dialogs.RecognitionProblemDialog;
import com.ralladex.handsfreeyoutube.network.AppUtils;
import com.ralladex.handsfreeyoutube.views.FloatingPlayerView;
import com.ralladex.handsfreeyoutube.views.ListeningIndicator;
import com.ralladex.handsfreeyoutube.views.SectionsView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** C1 voice search and C2 the non-premium limit, through MainActivity. */
public class VoiceSearchTest extends AppTest {

    @After
    public void clearPurchases() {
        // Runs after every test, so a purchase added by one test is gone before the next starts.
        BillingClient.clearTestPurchases();
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static SectionsView sections(MainActivity a) {
        return a.findViewById(R.id.sections_view);
    }

    /** The texts of the visible text views under view, in order. */
    static List<String> texts(View view) {
        // Walks depth first in child order, adding a visible TextView's own text before its
        // children; a view that is not VISIBLE hides its whole subtree. Buttons extend TextView,
        // so their labels count as texts too.
        List<String> out = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) out.add(((TextView) view).getText().toString());
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** A recognition service on the device and the record permission granted. */
    static void canListen() {
        // Any component works here as long as its intent filter matches
        // RecognitionService.SERVICE_INTERFACE, which is what a check for recognition availability
        // queries.
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Service");
        shadowOf(context().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(context().getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(context()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField sees only fields declared on the runtime class itself, not
            // inherited ones; reflection failures become AssertionError so callers need no throws
            // clause.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Launched, with the billing refresh done (hasAnyPurchase is true until then). */
    static ActivityController<MainActivity> launchRefreshed() {
        ActivityController<MainActivity> c = launch();
        BillingManager billing = (BillingManager) field(c.get(), "billingManager");
        // connected alone is not enough: connecting must also be false, so a connection attempt
        // still in progress keeps the wait going.
        waitFor(() -> (boolean) field(billing, "connected") && !(boolean) field(billing, "connecting"));
        // Runs whatever the finished connection posted to the main thread, so the premium state is
        // settled before the test taps.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    static ShadowSpeechRecognizer recognizer() {
        // Returns the most recently created recognizer; tests that expect none call
        // getLatestSpeechRecognizer themselves and assert null.
        SpeechRecognizer latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull("no SpeechRecognizer created", latest);
        return shadowOf(latest);
    }

    static Bundle heard(String query) {
        Bundle b = new Bundle();
        // RESULTS_RECOGNITION holds the candidates, and a one-element list makes the query the
        // only one; putStringArrayList takes an ArrayList, so the immutable List.of is copied.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(query)));
        return b;
    }

    static int amplitude(ListeningIndicator indicator) {
        return (int) field(indicator, "barAmplitude");
    }

    static Fragment dialog(MainActivity a, String tag) {
        // Idles first so a dialog shown from a callback has its fragment transaction committed
        // before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void tapButtonAnimatesListensShowsRmsAndSearchesTheHeardQuery() {
        canListen();
        giveApiKey("test-key");
        MainActivity a = launch().get();
        View indicator = a.findViewById(R.id.listening_indicator);
        a.findViewById(R.id.tap_button).performClick();
        // The tap button's private animator running shows the press animation has started.
        assertTrue(((ValueAnimator) field(a.findViewById(R.id.tap_button), "animator")).isRunning());
        assertNotNull(recognizer().getLastRecognizerIntent());
        assertEquals(View.VISIBLE, indicator.getVisibility());
        recognizer().triggerOnRmsChanged(10);
        assertEquals(24, amplitude((ListeningIndicator) indicator));
        // Results hide the indicator and open the search results section; the stub server's videos
        // arrive asynchronously, hence waitFor.
        recognizer().triggerOnResults(heard("lofi"));
        assertEquals(View.GONE, indicator.getVisibility());
        View section = sections(a).getSectionSearchResults();
        assertEquals(View.VISIBLE, section.getVisibility());
        waitFor(() -> texts(section).contains("Lofi Beats to Study To - Rainy Window"));
        // The query itself is the first visible text in the section, above the results.
        assertEquals("lofi", texts(section).get(0));
    }

    @Test
    public void floatingMicListensInTheVoiceLayerWithStateLevelAndHeardQuery() {
        canListen();
        giveApiKey("test-key");
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> c = FloatingPlayerTest.playing();
        FloatingPlayerView fp = FloatingPlayerTest.leave(c);
        // The voice layer is the parent of the state text view, so its visibility and texts cover
        // the floating player's whole listening display.
        View voiceLayer = (View) fp.getVoiceSearchState().getParent();
        fp.getButtonMic().performClick();
        assertEquals(View.VISIBLE, voiceLayer.getVisibility());
        // While listening the layer shows only the listening label; partial results then replace
        // it with the heard text.
        assertEquals(List.of(c.get().getString(R.string.VoiceSearch_Listening)), texts(voiceLayer));
        recognizer().triggerOnRmsChanged(10);
        assertEquals(24, amplitude(fp.getListeningIndicator()));
        recognizer().triggerOnPartialResults(heard("cello"));
        assertEquals(List.of("cello"), texts(voiceLayer));
        recognizer().triggerOnResults(heard("cello suite"));
        assertEquals(View.GONE, voiceLayer.getVisibility());
        View section = sections(c.get()).getSectionSearchResults();
        waitFor(() -> texts(section).contains("Cello Suite No. 1 in G Major (Live)"));
        assertEquals("cello suite", texts(section).get(0));
        // Starting again and cancelling must hide the layer without waiting for a result.
        fp.getButtonMic().performClick();
        fp.getButtonCancel().performClick();
        assertEquals(View.GONE, voiceLayer.getVisibility());
    }

    @Test
    public void recordPermissionDeniedShowsPermissionRequiredAndGrantedListens() {
        canListen();
        // Denied at application level, so the tap has to request the permission instead of
        // listening.
        shadowOf(context()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity a = launch().get();
        a.findViewById(R.id.tap_button).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // The recorded request code is passed back so the activity can match the result to its own
        // request.
        int code = shadowOf(a).getLastRequestedPermission().requestCode;
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Robolectric does not answer permission requests, so the results are delivered by calling
        // onRequestPermissionsResult directly.
        a.onRequestPermissionsResult(code, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(dialog(a, "permission_required") instanceof PermissionRequiredDialog);
        // Granted before the granted result arrives, so a permission check inside the handler also
        // passes.
        shadowOf(context()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(code, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(recognizer().getLastRecognizerIntent());
    }

    @Test
    public void recognitionErrorsStopListeningAndShowTheirDialog() {
        canListen();
        MainActivity a = launch().get();
        List<Class<?>> shown = new ArrayList<>();
        // All three errors share the tag voice_search_error; in order, busy must give
        // MicBusyDialog, network RecognitionProblemDialog and insufficient permissions
        // PermissionRequiredDialog.
        for (int error : new int[]{SpeechRecognizer.ERROR_RECOGNIZER_BUSY, SpeechRecognizer.ERROR_NETWORK,
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS}) {
            a.findViewById(R.id.tap_button).performClick();
            recognizer().triggerOnError(error);
            assertEquals(View.GONE, a.findViewById(R.id.listening_indicator).getVisibility());
            Fragment d = dialog(a, "voice_search_error");
            shown.add(d.getClass());
            // The dialog is removed with commitNow before the next round, so the next lookup by
            // tag cannot find the previous one.
            a.getSupportFragmentManager().beginTransaction().remove(d).commitNow();
        }
        assertEquals(List.of(MicBusyDialog.class, RecognitionProblemDialog.class, PermissionRequiredDialog.class), shown);
    }

    @Test
    public void noRecognitionServiceShowsSpeechUnavailable() {
        // Unlike canListen, no recognition service is registered, so recognition is unavailable
        // and no recognizer may be created.
        shadowOf(context()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity a = launch().get();
        a.findViewById(R.id.tap_button).performClick();
        assertNotNull(dialog(a, "speech_unavailable"));
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(View.GONE, a.findViewById(R.id.listening_indicator).getVisibility());
    }

    @Test
    public void afterTheFreeSearchesTheLockShowsPremiumInsteadOfListeningUntilItsPeriodEnds() {
        canListen();
        MainActivity a = launchRefreshed().get();
        View tap = a.findViewById(R.id.tap_button);
        // Each round ends in results with an empty bundle and counts as one use; the lock must be
        // off before each of the three and on after the third.
        for (int i = 0; i < 3; i++) {
            assertFalse(new AppPreferences(context()).isVoiceSearchNonPremiumLocked());
            tap.performClick();
            recognizer().triggerOnResults(new Bundle());
        }
        assertTrue(new AppPreferences(context()).isVoiceSearchNonPremiumLocked());
        // Kept so the assertSame below proves that the locked tap started no new recognition.
        Intent heardIntent = recognizer().getLastRecognizerIntent();
        tap.performClick();
        assertNotNull(dialog(a, "premium"));
        assertEquals(View.GONE, a.findViewById(R.id.listening_indicator).getVisibility());
        assertSame(heardIntent, recognizer().getLastRecognizerIntent());
        // The lock period over, listening comes back.
        long period = a.getResources().getInteger(R.integer.VoiceSearchNonPremiumLockPeriodSeconds);
        // Backdating the lock by period + 1 seconds puts it just past its end; commit writes
        // synchronously so the next tap reads it.
        context().getSharedPreferences("prefs", 0).edit()
                .putLong("voice_search_non_premium_locked_at_seconds", AppUtils.getCurrentTimeSeconds() - period - 1).commit();
        tap.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.listening_indicator).getVisibility());
    }

    @Test
    public void premiumPurchaseListensWithoutCountingOrLock() {
        // Added before launch so the billing refresh in launchRefreshed finds the purchase.
        BillingClient.addTestPurchase("premium");
        canListen();
        // A fresh lock stored beforehand shows that a premium purchase ignores an active lock too.
        context().getSharedPreferences("prefs", 0).edit()
                .putLong("voice_search_non_premium_locked_at_seconds", AppUtils.getCurrentTimeSeconds()).commit();
        MainActivity a = launchRefreshed().get();
        // Four listens, one more than the three free ones in the previous test, all still listen.
        for (int i = 0; i < 4; i++) {
            a.findViewById(R.id.tap_button).performClick();
            assertEquals(View.VISIBLE, a.findViewById(R.id.listening_indicator).getVisibility());
            recognizer().triggerOnResults(new Bundle());
        }
        assertNull(dialog(a, "premium"));
        // Premium searches leave the usage counter at 0.
        assertEquals(0, new AppPreferences(context()).getVoiceSearchNonPremiumUsageCounter());
    }

    /** Slip: the level's place in the range seen so far, never below the dots nor NaN on the first call. */
    @Test
    public void listeningIndicatorBarsFollowTheLevelWithinTheRangeSeen() {
        ListeningIndicator indicator = new ListeningIndicator(context());
        List<Integer> bars = new ArrayList<>();
        for (float rms : new float[]{0, -2, 4, 1}) {
            indicator.setRmsdb(rms);
            bars.add(amplitude(indicator));
        }
        // Trace: 0 first gives the floor of 8; -2 widens the range to [-2, 0] and sits at its
        // bottom, giving 8; 4 widens it to [-2, 4] at the top, giving 24; 1 lies halfway in [-2,
        // 4], giving 16, so bars run linearly from 8 to 24.
        assertEquals(List.of(8, 8, 24, 16), bars);
    }
}
