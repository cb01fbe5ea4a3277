package com.ralladex.handsfreeyoutube.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.BillingManager;
import com.ralladex.handsfreeyoutube.network.AppUtils;
import com.ralladex.handsfreeyoutube.views.RatingBar;

public class AboutActivity extends BaseActivity  {

    RatingBar ratingBar;
    
    private boolean adsRemoved;
    /**
     * Epoch milliseconds when the rate dialog was last shown. It is loaded in onCreate, updated by
     * recordRateDialogShown and written to preferences only from onSaveInstanceState.
     */
    private long lastRateDialogTime = 0;
    /**
     * Mirrors enable_rating_functionality. Once it is false, onCreate keeps the rating row hidden
     * on every later launch.
     */
    private boolean ratingEnabled = true;
    BillingManager purchaseManager;

    /*
     *  Called when the rate dialog is shown.
     */
    @Override
    void recordRateDialogShown() {
        super.recordRateDialogShown();
        // Only the in-memory value changes here. It is persisted the next time instance state is
        // saved.
        lastRateDialogTime = System.currentTimeMillis();
    }

    /**
     * Writes false through apply(), so the write is asynchronous and the setting stays off across
     * launches of this screen and HelpActivity.
     */
    void disableRatingPrompt() {
        ratingEnabled = false;
        SharedPreferences.Editor sp = getSharedPreferences("prefs", MODE_PRIVATE).edit();
        sp.putBoolean("enable_rating_functionality", ratingEnabled);
        sp.apply();
    }

    void hideRatingView() {
        // Hides the rating row after a 250 ms delay instead of at once. The Handler is built on
        // the calling thread's looper, which is the UI thread when a star tap calls this.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.rating).setVisibility(View.GONE);
            }
        }, 250);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dark theme is set before setContentView so that the inflated layout uses it.
        if (isDarkThemeEnabled()) {
            setTheme(R.style.AboutActivityTheme_Dark);
        }

        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        ratingBar = findViewById(R.id.rating_bar);
        ratingBar.setOnStarSelectListener(new StarSelectListener());

        SharedPreferences sharedPrefs = getSharedPreferences("prefs", MODE_PRIVATE);
        lastRateDialogTime = sharedPrefs.getLong("last_timestamp_rate_dialog_was_shown", 0);
        // When the key is missing, rating defaults to enabled.
        ratingEnabled = sharedPrefs.getBoolean("enable_rating_functionality", true);

        // The row is hidden either when the caller asks for it with the hide_ratings_link extra or
        // when the rating has been turned off before.
        if ((getIntent().getBooleanExtra("hide_ratings_link", false)) || !ratingEnabled) {
            findViewById(R.id.rating).setVisibility(View.GONE);
        }
        // Must be created here because onPrepareOptionsMenu dereferences purchaseManager.
        purchaseManager = new BillingManager(this, new PurchaseListener());

        ((TextView) findViewById(R.id.version)).setText(String.format(getResources().getString(R.string.AboutActivity_Version), "3.0"));
        ((TextView) findViewById(R.id.build)).setText(String.format(getResources().getString(R.string.AboutActivity_Build), "1", "December 24, 2020"));
        ((TextView) findViewById(R.id.copyright)).setText(String.format(getString(R.string.AboutActivity_Copyright), "2020"));
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // The shared menu resource is reused, and the entries that would lead back to this screen
        // or don't apply to it are hidden.
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_about).setVisible(false);
        menu.findItem(R.id.action_rate).setVisible(false);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case R.id.action_feedback:
                i = AppUtils.createFeedbackIntent(this);
                startActivity(Intent.createChooser(i, getResources().getString(R.string.LeaveFeedback)));
                break;
            case R.id.action_settings:
                i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                break;
            case R.id.action_help:
                i = new Intent(this, HelpActivity.class);
                startActivity(i);
                break;
            case R.id.action_rate:
                showRateDialog();
                break;
            case R.id.action_share:
                String body = getResources().getString(R.string.ShareWithFriendsEmailText) + "\r\n\r\n" + getString(R.string.GooglePlayAppUrl);
                String subject = getResources().getString(R.string.ShareWithFriendsEmailSubject);
                i = AppUtils.createShareIntent(body, subject);
                startActivity(Intent.createChooser(i, getResources().getString(R.string.ShareWithFriends)));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The premium entry shows only while no purchase is recorded. invalidateOptionsMenu in
        // PurchaseListener makes this check run again.
        menu.findItem(R.id.action_premium).setVisible(!purchaseManager.hasAnyPurchase());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the rate-dialog timestamp so the next onCreate on this screen or HelpActivity
        // reads the same value.
        SharedPreferences.Editor sp = getSharedPreferences("prefs", MODE_PRIVATE).edit();
        sp.putLong("last_timestamp_rate_dialog_was_shown", lastRateDialogTime);
        sp.apply();
    }

    private class PurchaseListener implements BillingManager.PurchaseListener {

        @Override
        public void onPremiumPurchased() {
            // invalidateOptionsMenu re-runs onPrepareOptionsMenu so the premium entry can be
            // hidden, and remove_ads is written to the separate "settings" preferences.
            adsRemoved = true;
            invalidateOptionsMenu();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ads_removed), Toast.LENGTH_LONG).show();
            SharedPreferences.Editor sp = getSharedPreferences("settings", MODE_PRIVATE).edit();
            sp.putBoolean("remove_ads", true);
            sp.apply();
        }

        @Override
        public void onPurchasesRefreshed() {

        }
    }

    private class StarSelectListener implements RatingBar.OnStarSelectListener {

        @Override
        public void onStarSelected(int value) {
            // Five stars opens the store rating and records feedback, four stars only shows a
            // toast, and any other value opens the feedback dialog. After any value the row is
            // hidden and the prompt is turned off.
            switch (value) {
                case 5:
                    openPlayStoreRating();
                    submitFeedback(5, "No feedback due to high rating selected");
                    Toast.makeText(getApplicationContext(), R.string.DialogRate_ToastAfterFiveStars, Toast.LENGTH_LONG).show();
                    break;
                case 4:
                    Toast.makeText(getApplicationContext(), R.string.DialogRate_ToastAfterClose, Toast.LENGTH_LONG).show();
                    break;
                default:
                    showFeedbackDialog();
                    break;
            }
            hideRatingView();
            disableRatingPrompt();
        }
    }
}
