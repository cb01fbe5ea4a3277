/*
 * Robolectric tests of SettingsActivity, where each setting is a row holding a SwitchCompat with
 * the id switcher. The first test seeds AppPreferences before launch, checks that every switch
 * shows the stored value, clicks each switch and checks that the new value was written back and is
 * seen by a fresh activity. The second test clicks the toolbar's navigation button and expects the
 * activity to finish.
 */
package com.ralladex.handsfreeyoutube.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ImageButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.AppPreferences;
import com.ralladex.handsfreeyoutube.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SettingsActivityTest extends AppTest {

    private static SwitchCompat switcher(SettingsActivity activity, int rowId) {
        // Every row reuses the inner id switcher, so the lookup is scoped to the row first; a
        // lookup on the whole activity would return the first matching switch.
        return activity.findViewById(rowId).findViewById(R.id.switcher);
    }

    @Test
    public void rowsShowTheStoredStateAndChangesPersist() {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences preferences = new AppPreferences(context);
        preferences.setAutoplay(true);
        preferences.setStartScreenEnabled(false);
        // Preferences are written before the activity is built so the rows read them when created.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        assertTrue(switcher(activity, R.id.setting_autoplay).isChecked());
        assertFalse(switcher(activity, R.id.setting_start_screen).isChecked());
        // Dark theme is not seeded, so this relies on it being off by default in a fresh test
        // environment.
        assertFalse(switcher(activity, R.id.setting_dark_theme).isChecked());

        switcher(activity, R.id.setting_autoplay).performClick();
        switcher(activity, R.id.setting_start_screen).performClick();
        switcher(activity, R.id.setting_dark_theme).performClick();

        assertFalse(preferences.isAutoplay());
        assertTrue(preferences.isStartScreenEnabled());
        assertTrue(activity.isDarkThemeEnabled());
        // A newly built activity showing dark theme checked proves the click persisted the value
        // rather than only changing the first activity's view.
        assertTrue(switcher(Robolectric.buildActivity(SettingsActivity.class).setup().get(), R.id.setting_dark_theme).isChecked());
    }

    @Test
    public void upNavigationLeaves() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The up button has no id to look it up by, so the loop clicks every ImageButton child of
        // the toolbar.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }
}
