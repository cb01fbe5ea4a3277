/*
 * Robolectric tests of the rating flow in BaseActivity. A star dialog tagged "rate" leads to one
 * of two paths: five stars open the store page, show a toast and switch rating off in the "prefs"
 * preferences, while fewer stars lead through the "experience_question" and "feedback_question"
 * dialogs to a feedback mail. HookActivity records which rate hooks fire, so tests can tell later,
 * declined and dismissed apart. Every helper that interacts idles the main looper afterwards,
 * because dialog fragments and clicks only take effect once posted work runs. The last tests cover
 * when showRatePromptIfDue shows the dialog, based on a stored last-shown timestamp and an enable
 * flag.
 */
package com.ralladex.handsfreeyoutube.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.AppTest;
import com.ralladex.handsfreeyoutube.views.RatingBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class RateFlowTest extends AppTest {

    /** A screen that records which rate hooks fire. */
    public static class HookActivity extends BaseActivity {
        /**
         * Hook names are appended in call order and compared as a whole list, so a hook firing
         * twice or an extra hook fails the test; it is cleared between scenarios.
         */
        final List<String> hooks = new ArrayList<>();

        @Override
        void onRateLaterSelected() {
            hooks.add("later");
        }

        @Override
        void onRateDeclined() {
            hooks.add("declined");
        }

        @Override
        void onRateDismissed() {
            hooks.add("dismissed");
        }
    }

    private HookActivity start() {
        // setup() drives the activity through create, start and resume, so its fragment manager
        // can show dialogs at once.
        return Robolectric.buildActivity(HookActivity.class).setup().get();
    }

    private SharedPreferences prefs(Context context) {
        // The tests read and write the flow's stored keys, the last-shown timestamp and the enable
        // flag, directly through this file.
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    private static void idle() {
        // Runs every task queued on the paused main looper; without it a committed dialog fragment
        // or a posted click result would not yet be visible to the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog dialog(BaseActivity activity, String tag) {
        // Null both when no fragment has the tag and when the fragment holds no dialog, so
        // assertNull(dialog(...)) confirms a dialog has gone.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getDialog();
    }

    private static void pickStars(BaseActivity activity, int stars) {
        // Needs the rate dialog to be showing; otherwise dialog() returns null and this throws
        // NullPointerException.
        RatingBar bar = dialog(activity, "rate").findViewById(R.id.rating_bar);
        // Stars are counted from 1 and children from 0, so 5 stars clicks child index 4; this
        // relies on the bar's children being the stars in order.
        bar.getChildAt(stars - 1).performClick();
        idle();
    }

    private static void press(BaseActivity activity, String tag, int which) {
        ((AlertDialog) dialog(activity, tag)).getButton(which).performClick();
        idle();
    }

    @Test
    public void fiveStarsOpenTheStorePageWithThanks() {
        HookActivity activity = start();
        activity.showRateDialog();
        idle();
        // Showing the dialog must store its show time on its own; the default 0 makes this fail if
        // the key was never written.
        assertTrue(prefs(activity).getLong("last_timestamp_rate_dialog_was_shown", 0) > 0);

        pickStars(activity, 5);

        // getNextStartedActivity removes the intent it returns, so a later call sees only newer
        // starts.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(activity.getString(R.string.GooglePlayAppUrl), store.getDataString());
        assertEquals(activity.getString(R.string.DialogRate_ToastAfterFiveStars), ShadowToast.getTextOfLatestToast());
        assertNull(dialog(activity, "rate"));
        // The default of true means this passes only if the five-star path stored false.
        assertFalse(prefs(activity).getBoolean("enable_rating_functionality", true));
        // A finished five-star path triggers none of the later, declined or dismissed hooks.
        assertTrue(activity.hooks.isEmpty());
    }

    @Test
    public void fewerStarsLeadThroughTheQuestionsToAFeedbackMail() {
        HookActivity activity = start();
        activity.showRateDialog();
        idle();

        pickStars(activity, 3);
        assertNull(dialog(activity, "rate"));
        // Fewer than five stars must not open the store page.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Negative here moves on to the feedback question; positive ends the flow, as
        // fewerStarsWhileEnjoyingOnlyThank shows.
        press(activity, "experience_question", DialogInterface.BUTTON_NEGATIVE);
        press(activity, "feedback_question", DialogInterface.BUTTON_POSITIVE);
        Dialog feedback = dialog(activity, "feedback");
        ((RadioButton) feedback.findViewById(R.id.radio_5)).setChecked(true);
        ((EditText) feedback.findViewById(R.id.feedback_text)).setText("More playlists & less ads?");
        // Checking radio_5 is what keeps the positive button enabled (see the recreation test),
        // yet the body checked below carries the 3 stars picked in the rate dialog together with
        // the typed text.
        press(activity, "feedback", DialogInterface.BUTTON_POSITIVE);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The ACTION_SENDTO mail is wrapped in a chooser, so the real intent is read from
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The scheme-specific part of a mailto URI is decoded, so the typed "&" appears as is and
        // the body's CRLF line breaks can be matched literally.
        String mailto = mail.getData().getSchemeSpecificPart();
        assertTrue(mailto, mailto.startsWith(activity.getString(R.string.feedback_email) + "?subject="));
        assertTrue(mailto, mailto.endsWith("Rating: 3/5\r\n\r\nMore playlists & less ads?"));
        assertNotNull(dialog(activity, "feedback_thanks"));
        assertTrue(activity.hooks.isEmpty());
    }

    @Test
    public void feedbackChoiceSurvivesRecreation() {
        // The controller is kept so the same activity can be recreated; start() returns only the
        // instance.
        ActivityController<HookActivity> controller = Robolectric.buildActivity(HookActivity.class).setup();
        controller.get().showFeedbackDialog();
        idle();
        ((RadioButton) dialog(controller.get(), "feedback").findViewById(R.id.radio_5)).setChecked(true);
        // recreate() destroys and rebuilds the activity and restores fragments from saved state;
        // the enabled positive button afterwards depends on the checked choice having been
        // restored.
        controller.recreate();
        idle();
        assertTrue(((AlertDialog) dialog(controller.get(), "feedback")).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void fewerStarsWhileEnjoyingOnlyThank() {
        HookActivity activity = start();
        activity.showRateDialog();
        idle();

        pickStars(activity, 4);
        // Positive on the experience question ends the flow with the close toast, with no feedback
        // question and no mail.
        press(activity, "experience_question", DialogInterface.BUTTON_POSITIVE);

        assertEquals(activity.getString(R.string.DialogRate_ToastAfterClose), ShadowToast.getTextOfLatestToast());
        assertNull(dialog(activity, "feedback_question"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void hooksTellLaterDeclinedAndDismissedApart() {
        HookActivity activity = start();

        activity.showRateDialog();
        idle();
        // The rate dialog's own negative button, not an AlertDialog button, maps to the later hook
        // and leaves rating enabled.
        dialog(activity, "rate").findViewById(R.id.button_negative).performClick();
        idle();
        assertEquals(List.of("later"), activity.hooks);
        assertTrue(prefs(activity).getBoolean("enable_rating_functionality", true));

        activity.hooks.clear();
        activity.showRateDialog();
        idle();
        // cancel() acts like back or a touch outside the dialog and must report dismissed.
        dialog(activity, "rate").cancel();
        idle();
        assertEquals(List.of("dismissed"), activity.hooks);

        activity.hooks.clear();
        activity.showRateDialog();
        idle();
        pickStars(activity, 2);
        press(activity, "experience_question", DialogInterface.BUTTON_NEGATIVE);
        // Cancelling at the feedback question further along the flow also counts as dismissed, not
        // declined.
        dialog(activity, "feedback_question").cancel();
        idle();
        assertEquals(List.of("dismissed"), activity.hooks);

        activity.hooks.clear();
        activity.showRateDialog();
        idle();
        pickStars(activity, 2);
        press(activity, "experience_question", DialogInterface.BUTTON_NEGATIVE);
        // Only an explicit negative at the feedback question reports declined.
        press(activity, "feedback_question", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("declined"), activity.hooks);
    }

    @Test
    public void firstStartOnlyStartsThePromptClock() {
        HookActivity activity = start();
        // With no stored timestamp, the first call only records the current time and shows
        // nothing.
        activity.showRatePromptIfDue();
        idle();

        assertNull(dialog(activity, "rate"));
        assertTrue(prefs(activity).getLong("last_timestamp_rate_dialog_was_shown", 0) > 0);
    }

    @Test
    public void promptShowsOnlyWhenDueAndEnabled() {
        HookActivity activity = start();
        long now = System.currentTimeMillis();

        // commit() writes synchronously, so the next call reads the value; one day since the last
        // show is not yet due.
        prefs(activity).edit().putLong("last_timestamp_rate_dialog_was_shown", now - TimeUnit.DAYS.toMillis(1)).commit();
        activity.showRatePromptIfDue();
        idle();
        assertNull(dialog(activity, "rate"));

        // Four days is due, as the last step proves, so the disabled flag alone must suppress the
        // dialog; the threshold lies above one day and at most four.
        prefs(activity).edit().putLong("last_timestamp_rate_dialog_was_shown", now - TimeUnit.DAYS.toMillis(4))
                .putBoolean("enable_rating_functionality", false).commit();
        activity.showRatePromptIfDue();
        idle();
        assertNull(dialog(activity, "rate"));

        // Same four-day timestamp with the flag back on, so the dialog appears and the flag was
        // the only thing blocking it.
        prefs(activity).edit().putBoolean("enable_rating_functionality", true).commit();
        activity.showRatePromptIfDue();
        idle();
        assertNotNull(dialog(activity, "rate"));
    }
}
