/*
 * Drives AboutActivity under Robolectric to check its version lines and the star-rating row.
 * pickStars clicks the RatingBar child at index stars-1, then advances the main looper 300 ms so
 * delayed reactions run. Five stars start a chooser wrapping a SENDTO mail intent, then the store
 * page. They also show a toast, hide the row and store a false rating flag in "prefs", and later
 * launches keep the row hidden. Four stars only thank the user. Two stars open the feedback
 * dialog.
 */
package com.ralladex.handsfreeyoutube.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.AppTest;
import com.ralladex.handsfreeyoutube.views.RatingBar;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AboutActivityTest extends AppTest {

    private AboutActivity start() {
        return Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    private static String text(AboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void pickStars(AboutActivity activity, int stars) {
        ((RatingBar) activity.findViewById(R.id.rating_bar)).getChildAt(stars - 1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void showsVersionBuildAndCopyright() {
        AboutActivity activity = start();

        assertEquals("Version 3.0", text(activity, R.id.version));
        assertEquals("Build 1 (December 24, 2020)", text(activity, R.id.build));
        assertEquals("Copyright 2020 Ralladex", text(activity, R.id.copyright));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rating).getVisibility());
    }

    @Test
    public void fiveStarsOpenTheStoreAndTheRowStaysHidden() {
        AboutActivity activity = start();
        pickStars(activity, 5);

        // Started activities come back oldest first, so the mail chooser has to be taken before
        // the store intent.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(activity.getString(R.string.GooglePlayAppUrl), store.getDataString());
        assertEquals(activity.getString(R.string.DialogRate_ToastAfterFiveStars), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.rating).getVisibility());
        assertFalse(activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("enable_rating_functionality", true));

        // A fresh launch reads the stored flag and starts with the row gone.
        assertEquals(View.GONE, start().findViewById(R.id.rating).getVisibility());
    }

    @Test
    public void fourStarsOnlyThankAndFewerAskForFeedback() {
        AboutActivity activity = start();
        pickStars(activity, 4);
        assertEquals(activity.getString(R.string.DialogRate_ToastAfterClose), ShadowToast.getTextOfLatestToast());
        // Null means no activity was started, so four stars open neither mail nor the store.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("feedback"));

        // Clearing prefs makes the second launch start from empty preferences, whatever the
        // four-star pick stored.
        activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().clear().commit();
        activity = start();
        pickStars(activity, 2);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("feedback"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
