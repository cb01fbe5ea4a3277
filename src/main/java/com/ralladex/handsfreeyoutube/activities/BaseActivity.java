package com.ralladex.handsfreeyoutube.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.dialogs.ExperienceQuestionDialog;
import com.ralladex.handsfreeyoutube.dialogs.FeedbackDialog;
import com.ralladex.handsfreeyoutube.dialogs.FeedbackQuestionDialog;
import com.ralladex.handsfreeyoutube.dialogs.FeedbackThanksDialog;
import com.ralladex.handsfreeyoutube.dialogs.RateDialog;
import com.ralladex.handsfreeyoutube.network.AppUtils;

import java.util.concurrent.TimeUnit;

/**
 * Base of the app's screens: the rate and feedback flow and the dark theme flag.
 */
public class BaseActivity extends AppCompatActivity {

    /** The rate prompt comes back at most this often. */
    private static final long RATE_PROMPT_INTERVAL = TimeUnit.DAYS.toMillis(3);

    /** Stars picked in the rate dialog, sent with the feedback; 0 when none were picked. */
    private int lastRating = 0;

    /**
     * Watches each dialog of the rate flow and reports onRateDismissed when one closes before it
     * is answered; an answer removes the watcher first.
     */
    private final LifecycleEventObserver dismissWatcher = new LifecycleEventObserver() {
        @Override
        public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_DESTROY && !isChangingConfigurations()) {
                onRateDismissed();
            }
        }
    };

    boolean isDarkThemeEnabled() {
        return getSharedPreferences("settings", MODE_PRIVATE).getBoolean("dark_theme", false);
    }

    /**
     * Shows the rate dialog if rating is enabled and it was last shown long enough ago. The first
     * call only starts the clock, so a first start shows nothing.
     */
    void showRatePromptIfDue() {
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        if (!prefs.getBoolean("enable_rating_functionality", true)) {
            return;
        }
        long lastShown = prefs.getLong("last_timestamp_rate_dialog_was_shown", 0);
        if (lastShown == 0) {
            recordRateDialogShown();
        } else if (System.currentTimeMillis() - lastShown >= RATE_PROMPT_INTERVAL) {
            showRateDialog();
        }
    }

    /**
     * Five stars opens the store page; fewer asks whether the user enjoys the app, then whether
     * they would give feedback. Any star answer turns the prompt off.
     */
    void showRateDialog() {
        final RateDialog dialog = new RateDialog();
        dialog.setListener(new RateDialog.RateListener() {
            @Override
            public void onRate(int stars) {
                answered(dialog);
                dialog.dismiss();
                lastRating = stars;
                disableRatingPrompt();
                if (stars == 5) {
                    openPlayStoreRating();
                    Toast.makeText(getApplicationContext(), R.string.DialogRate_ToastAfterFiveStars, Toast.LENGTH_LONG).show();
                } else {
                    showExperienceQuestion();
                }
            }

            @Override
            public void onNegative() {
                answered(dialog);
                onRateLaterSelected();
            }
        });
        showWatched(dialog, "rate");
        recordRateDialogShown();
    }

    private void showExperienceQuestion() {
        final ExperienceQuestionDialog dialog = new ExperienceQuestionDialog();
        dialog.setListener(new ExperienceQuestionDialog.ExperienceListener() {
            @Override
            public void onPositive() {
                answered(dialog);
                Toast.makeText(getApplicationContext(), R.string.DialogRate_ToastAfterClose, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onNegative() {
                answered(dialog);
                showFeedbackQuestion();
            }
        });
        showWatched(dialog, "experience_question");
    }

    private void showFeedbackQuestion() {
        final FeedbackQuestionDialog dialog = new FeedbackQuestionDialog();
        dialog.setListener(new FeedbackQuestionDialog.FeedbackListener() {
            @Override
            public void onPositive() {
                answered(dialog);
                showFeedbackDialog();
            }

            @Override
            public void onNegative() {
                answered(dialog);
                onRateDeclined();
            }
        });
        showWatched(dialog, "feedback_question");
    }

    void showFeedbackDialog() {
        final FeedbackDialog dialog = new FeedbackDialog();
        dialog.setListener(new FeedbackDialog.FeedbackListener() {
            @Override
            public void onFeedback(String input) {
                answered(dialog);
                submitFeedback(lastRating, input);
                new FeedbackThanksDialog().show(getSupportFragmentManager(), "feedback_thanks");
            }
        });
        showWatched(dialog, "feedback");
    }

    void openPlayStoreRating() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.GooglePlayAppUrl))));
    }

    /**
     * Opens the feedback mail with the rating (when known) and the text added to its body.
     */
    void submitFeedback(int rating, String feedback) {
        Intent intent = AppUtils.createFeedbackIntent(this);
        String text = (rating > 0 ? "Rating: " + rating + "/5\r\n\r\n" : "") + feedback;
        // The body is the last part of the mailto query, so the encoded text extends it.
        intent.setData(Uri.parse(intent.getData() + Uri.encode(text)));
        startActivity(Intent.createChooser(intent, getString(R.string.LeaveFeedback)));
    }

    void recordRateDialogShown() {
        getSharedPreferences("prefs", MODE_PRIVATE).edit()
                .putLong("last_timestamp_rate_dialog_was_shown", System.currentTimeMillis())
                .apply();
    }

    /**
     * Turns the rate prompt off for good. AboutActivity and HelpActivity have their own version,
     * which also keeps their copy of the flag.
     */
    void disableRatingPrompt() {
        getSharedPreferences("prefs", MODE_PRIVATE).edit()
                .putBoolean("enable_rating_functionality", false)
                .apply();
    }

    /** The rate dialog's "Not now" button. */
    void onRateLaterSelected() {
    }

    /** "No, thanks" to giving feedback after a low rating. */
    void onRateDeclined() {
    }

    /** A dialog of the rate flow closed without an answer (back, outside tap or cancel). */
    void onRateDismissed() {
    }

    private void showWatched(DialogFragment dialog, String tag) {
        dialog.getLifecycle().addObserver(dismissWatcher);
        dialog.show(getSupportFragmentManager(), tag);
    }

    private void answered(DialogFragment dialog) {
        dialog.getLifecycle().removeObserver(dismissWatcher);
    }
}
