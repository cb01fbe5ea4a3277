package com.ralladex.handsfreeyoutube.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: the rate and feedback flow and the dark theme flag.
 */
public class BaseActivity extends AppCompatActivity {

    boolean isDarkThemeEnabled() {
        return getSharedPreferences("settings", MODE_PRIVATE).getBoolean("dark_theme", false);
    }

    void showRateDialog() {
    }

    void openPlayStoreRating() {
    }

    void submitFeedback(int rating, String feedback) {
    }

    void showFeedbackDialog() {
    }

    void recordRateDialogShown() {
    }

    void onRateLaterSelected() {
    }

    void onRateDeclined() {
    }

    void onRateDismissed() {
    }
}
