/*
 * Shows a three-tab help screen whose pages come from text assets: "faq", "terms" and "privacy" go
 * into tabcontent1, tabcontent2 and tabcontent3. loadPageInto opens the localized asset, splits it
 * into non-empty lines and turns each line into a styled TextView with createStyledTextView, which
 * reads a small markup of heading "#", bullet "*" and bracket tags for colours and clickable
 * links. The tab listener calls showTab to keep only one content view visible, and the privacy
 * link jumps to the third tab. Like AboutActivity, it keeps its rating-prompt state in the "prefs"
 * preferences and hides the rate menu entry once the prompt is turned off.
 */
package com.ralladex.handsfreeyoutube.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.BillingManager;
import com.ralladex.handsfreeyoutube.network.AppUtils;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class HelpActivity extends BaseActivity {

    private TabLayout tabLayout;
    private View tabContent1, tabContent2, tabContent3;
    private boolean adsRemoved;
    private long lastRateDialogTime = 0;
    private boolean ratingEnabled = true;
    BillingManager purchaseManager;

    /**
     * One tagged span of plain text, with start and end as character offsets into the text after
     * tags are removed. end stays 0 until the closing tag is seen.
     */
    private class StyledRange {
        String tag;
        int start;
        int end;
        public StyledRange(String tag, int start) {
            this.tag = tag;
            this.start = start;
        }
        public void setEnd(int end) {
            this.end = end;
        }

        @Override
        public String toString() {
            return tag + "; " + Integer.toString(start) + "; " + Integer.toString(end);
        }
    }
    /**
     * Each clickable span overrides updateDrawState without calling super, so the default link
     * colour and underline are skipped. A blue ForegroundColorSpan set over the same range gives
     * the colour instead.
     */
    private class FeedbackSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
        @Override
        public void onClick(View widget) {
            startActivity(AppUtils.createFeedbackIntent(HelpActivity.this.getApplicationContext()));
        }
    }
    private class ShareSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
        @Override
        public void onClick(View widget) {
            String body = getResources().getString(R.string.ShareWithFriendsEmailText) + "\r\n\r\n" + getString(R.string.GooglePlayAppUrl);
            String subject = getResources().getString(R.string.ShareWithFriendsEmailSubject);
            Intent i = AppUtils.createShareIntent(body, subject);
            startActivity(Intent.createChooser(i, getResources().getString(R.string.ShareWithFriends)));
        }
    }
    private class RateSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
        @Override
        public void onClick(View widget) {
            openPlayStoreRating();
        }
    }
    /**
     * Tab index 2 is the third tab, whose content view holds the "privacy" page.
     */
    private class PrivacySpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
        @Override
        public void onClick(View widget) {
           tabLayout.getTabAt(2).select();
        }
    }


    /**
     * A vertical container that fills the parent width and wraps its height, with the same padding
     * on all four sides. One container holds all the lines of one page.
     */
    private LinearLayout createContentLayout() {
        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        int contentLayoutPadding = (int) getResources().getDimension(R.dimen.content_layout_padding);
        layout.setPadding(contentLayoutPadding, contentLayoutPadding, contentLayoutPadding, contentLayoutPadding);
        layout.setLayoutParams(params);
        return  layout;
    }

    /**
     * Expects a non-empty line; loadPageInto skips blank lines before calling this. The markup is
     * handled in order: the heading marker first, then the bullet marker, then the bracket tags. A
     * heading can therefore also be a bullet.
     */
    private TextView createStyledTextView(String line)  {
        line = line.trim();

        TextView textView = new TextView(this);
        textView.setTextIsSelectable(true);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setTextColor(ContextCompat.getColor(this, R.color.text));
        // A leading "#" gives medium 18sp heading text with a heading bottom margin. Body text
        // gets 1.5x line spacing and the text margin instead.
        if (line.substring(0,1).equals("#")) { // Heading
            params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.content_heading_margin));
            textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            textView.setTextSize(18);
            line = line.substring(1).trim();
            // Up to two "#" are stripped, so "## Title" and "# Title" both become "Title".
            if (line.substring(0,1).equals("#")) {
                line = line.substring(1).trim();
            }
        } else { // Normal body text
            textView.setLineSpacing(0, 1.5f);
            params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.content_text_margin));
        }

        textView.setLayoutParams(params);
        StyleSpan bulletSpan = null;
        // The "*" is swapped for a bullet character of the same length, so offset 0 stays the
        // marker and is made bold below.
        if (line.substring(0,1).equals("*")) { // Bullet list item
            line = "\u2022" + line.substring(1);
            bulletSpan = new StyleSpan(Typeface.BOLD);
        }

        // Splits the line so each bracket tag becomes its own token: "[" flushes the text gathered
        // so far, and "]" ends the current token including itself. For "Tap [rate]here[/rate]!"
        // the tokens are "Tap ", "[rate]", "here", "[/rate]" and "!".
        ArrayList<String> tokens = new ArrayList<>();
        String output = "";
        int sz = line.length();
        for (int i = 0; i < sz; ++i) {
            String ch = line.substring(i, i + 1);
            if (ch.equals("[")) {
                tokens.add(output);
                output = "";
            }
            if (ch.equals("]")) {
                output = output + ch;
                tokens.add(output);
                output = "";
            } else {
                output = output + ch;
            }
        }
        // Flushes the text after the last tag, which may be an empty string.
        tokens.add(output);

        StringBuilder builder = new StringBuilder();
        ArrayList<StyledRange> styledRanges = new ArrayList<>();
        // Opening tags record a range starting at the current length of the output text. Closing
        // tags set the end of the range opened last, whatever its tag, so ranges must not nest and
        // each closing tag needs an earlier opening tag. In the example, "Tap " is appended,
        // [rate] opens at 4, "here" is appended, and [/rate] closes at 8.
        for (String tok : tokens) {
            if (tok.equals("[green]")) {
                styledRanges.add(new StyledRange("green", builder.length()));
            } else if (tok.equals("[/green]")) {
                styledRanges.get(styledRanges.size() - 1).setEnd(builder.length());
            } else if (tok.equals("[grey]")) {
                styledRanges.add(new StyledRange("grey", builder.length()));
            } else if (tok.equals("[/grey]")) {
                styledRanges.get(styledRanges.size() - 1).setEnd(builder.length());
            } else if (tok.equals("[rate]")) {
                styledRanges.add(new StyledRange("rate", builder.length()));
            } else if (tok.equals("[/rate]")) {
                styledRanges.get(styledRanges.size() - 1).setEnd(builder.length());
            } else if (tok.equals("[share]")) {
                styledRanges.add(new StyledRange("share", builder.length()));
            } else if (tok.equals("[/share]")) {
                styledRanges.get(styledRanges.size() - 1).setEnd(builder.length());
            } else if (tok.equals("[feedback]")) {
                styledRanges.add(new StyledRange("feedback", builder.length()));
            } else if (tok.equals("[/feedback]")) {
                styledRanges.get(styledRanges.size() - 1).setEnd(builder.length());
            } else if (tok.equals("[privacy]")) {
                styledRanges.add(new StyledRange("privacy", builder.length()));
            } else if (tok.equals("[/privacy]")) {
                styledRanges.get(styledRanges.size() - 1).setEnd(builder.length());
            } else {
                // Plain text and any bracket token not listed above, such as "[x]", are copied
                // through as visible text.
                builder.append(tok);
            }
        }

        Spannable spannable = Spannable.Factory.getInstance().newSpannable(builder.toString());
        if (bulletSpan != null) {
            // Makes only the bullet character bold. INCLUSIVE_EXCLUSIVE means text inserted at
            // offset 0 would also become bold.
            spannable.setSpan(bulletSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        for (int i = 0, szz = styledRanges.size(); i < szz; ++i) {
            // A new StyleSpan is made for each range because setting a span object that is already
            // attached moves it instead of adding a second copy.
            StyleSpan bl = new StyleSpan(Typeface.BOLD);
            // green is bold and green, grey is only recoloured, and the three link tags plus
            // privacy are bold and blue with a click handler.
            switch (styledRanges.get(i).tag) {
                case "green":
                    ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.text_green));
                    spannable.setSpan(bl, styledRanges.get(i).start, styledRanges.get(i).end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(fcs, styledRanges.get(i).start, styledRanges.get(i).end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case "grey":
                    ForegroundColorSpan fcs2 = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.text_grey));
                    spannable.setSpan(fcs2, styledRanges.get(i).start, styledRanges.get(i).end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case "share": {
                    ForegroundColorSpan fcs3 = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.text_blue));
                    ShareSpan sp = new ShareSpan();
                    spannable.setSpan(sp, styledRanges.get(i).start, styledRanges.get(i).end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(bl, styledRanges.get(i).start, styledRanges.get(i).end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(fcs3, styledRanges.get(i).start, styledRanges.get(i).end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
                case "feedback": {
                    ForegroundColorSpan fcs3 = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.text_blue));
                    FeedbackSpan sp = new FeedbackSpan();
                    spannable.setSpan(sp, styledRanges.get(i).start, styledRanges.get(i).end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(bl, styledRanges.get(i).start, styledRanges.get(i).end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(fcs3, styledRanges.get(i).start, styledRanges.get(i).end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
                case "rate": {
                    ForegroundColorSpan fcs3 = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.text_blue));
                    RateSpan sp = new RateSpan();
                    spannable.setSpan(sp, styledRanges.get(i).start, styledRanges.get(i).end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(bl, styledRanges.get(i).start, styledRanges.get(i).end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(fcs3, styledRanges.get(i).start, styledRanges.get(i).end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
                case "privacy": {
                    ForegroundColorSpan fcs3 = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.text_blue));
                    PrivacySpan sp = new PrivacySpan();
                    spannable.setSpan(sp, styledRanges.get(i).start, styledRanges.get(i).end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(bl, styledRanges.get(i).start, styledRanges.get(i).end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(fcs3, styledRanges.get(i).start, styledRanges.get(i).end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
            }
        }

        // LinkMovementMethod passes taps on to the ClickableSpans; without it the links would not
        // react.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannable);
        return textView;
    }

    /**
     * Tries "<name>-<language>.txt" for the device language first, then "<name>.txt". For example,
     * a German locale tries "faq-de.txt" and then "faq.txt". Returns null if neither asset can be
     * opened.
     */
    private InputStream openLocalizedAsset(String assetName) {
        String language = Locale.getDefault().getLanguage();
        language = language.toLowerCase();

        InputStream inputStream;
        try {
            inputStream = getAssets().open(assetName + "-" + language + ".txt");
        } catch (IOException e) {
            try {
                inputStream = getAssets().open(assetName + ".txt");
            } catch (IOException e2) {
                return null;
            }
        }
        return inputStream;
    }

    /**
     * When no asset is found, the target ScrollView is left empty. try-with-resources closes the
     * reader, and so the asset stream, even when reading fails.
     */
    private void loadPageInto(String filename, int targetResourceId) {
        InputStream file = openLocalizedAsset(filename);
        if (file != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(file))) {
                String line;
                LinearLayout layout = createContentLayout();
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Lines are trimmed here and again in createStyledTextView. Skipping empty
                    // lines keeps substring(0,1) there from running on an empty string.
                    if (line.equals("")) {
                        continue;
                    }
                    TextView textView = createStyledTextView(line);
                    layout.addView(textView);
                }
                // The container is added only after every line has been read. An IOException
                // during reading means nothing from that page is shown.
                ScrollView scrollView = findViewById(targetResourceId);
                scrollView.addView(layout);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides all three views, then shows the one at the given index. An index outside 0 to 2 leaves
     * all of them hidden.
     */
    private void showTab(int which) {
        tabContent1.setVisibility(View.GONE);
        tabContent2.setVisibility(View.GONE);
        tabContent3.setVisibility(View.GONE);

        switch (which) {
            case 0:
                tabContent1.setVisibility(View.VISIBLE);
                break;
            case 1:
                tabContent2.setVisibility(View.VISIBLE);
                break;
            case 2:
                tabContent3.setVisibility(View.VISIBLE);
                break;
        }
    }

    /*
     *  Called when the rate dialog is shown.
     */
    @Override
    void recordRateDialogShown() {
        super.recordRateDialogShown();
        // Only the in-memory value changes here; onSaveInstanceState persists it.
        lastRateDialogTime = System.currentTimeMillis();
    }

    void disableRatingPrompt() {
        ratingEnabled = false;
        // Rebuilds the menu so onPrepareOptionsMenu hides the rate entry at once.
        invalidateOptionsMenu();
        SharedPreferences.Editor sp = getSharedPreferences("prefs", MODE_PRIVATE).edit();
        sp.putBoolean("enable_rating_functionality", ratingEnabled);
        sp.apply();
    }
        
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before setContentView so the inflated layout uses the dark theme.
        if (isDarkThemeEnabled()) {
            setTheme(R.style.HelpActivityTheme_Dark);
        }

        setContentView(R.layout.activity_help);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        tabLayout = findViewById(R.id.tab_layout);
        // Tab position 0, 1 or 2 maps straight onto the three content views through showTab.
        // Reselecting or leaving a tab changes nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        tabContent1 = findViewById(R.id.tabcontent1);
        tabContent2 = findViewById(R.id.tabcontent2);
        tabContent3 = findViewById(R.id.tabcontent3);

        // Pages load synchronously on the UI thread during onCreate, one asset each.
        loadPageInto("faq", R.id.tabcontent1);
        loadPageInto("terms", R.id.tabcontent2);
        loadPageInto("privacy", R.id.tabcontent3);

        purchaseManager = new BillingManager(this, new PurchaseListener());

        SharedPreferences sharedPrefs = getSharedPreferences("prefs", MODE_PRIVATE);
        lastRateDialogTime = sharedPrefs.getLong("last_timestamp_rate_dialog_was_shown", 0);
        ratingEnabled = sharedPrefs.getBoolean("enable_rating_functionality", true);

        // Maps the caller's "tab" extra onto tab positions: 2 goes to 1 (terms), 3 goes to 2
        // (privacy), and every other value, including a missing key read as 0, goes to 0 (faq).
        int tab = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null)  {
            tab = extras.getInt("tab");
            if (tab != 2) {
                if (tab == 3) {
                    tab = 2;
                } else {
                    tab = 0;
                }
            } else {
                tab = 1;
            }
        }

        // Selecting the tab runs the listener registered above, which calls showTab.
        tabLayout.getTabAt(tab).select();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        menu.findItem(R.id.action_search).setVisible(false);
        // Unlike AboutActivity, the rate entry stays in the menu here until onPrepareOptionsMenu
        // hides it.
        menu.findItem(R.id.action_help).setVisible(false);

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case R.id.action_settings:
                i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                break;
            case R.id.action_about:
                i = new Intent(this, AboutActivity.class);
                startActivity(i);
                break;
            case R.id.action_rate:
                showRateDialog();
                break;
            case R.id.action_feedback:
                i = AppUtils.createFeedbackIntent(this);
                startActivity(Intent.createChooser(i, getResources().getString(R.string.LeaveFeedback)));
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
        // The premium entry shows only while purchaseManager reports no purchase. The rate entry
        // is hidden once the prompt has been turned off.
        menu.findItem(R.id.action_premium).setVisible(!purchaseManager.hasAnyPurchase());
        if (!ratingEnabled) {
            menu.findItem(R.id.action_rate).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes both the timestamp and the enable flag, so a prompt turned off here stays off for
        // AboutActivity as well.
        SharedPreferences.Editor sp = getSharedPreferences("prefs", MODE_PRIVATE).edit();
        sp.putLong("last_timestamp_rate_dialog_was_shown", lastRateDialogTime);
        sp.putBoolean("enable_rating_functionality", ratingEnabled);
        sp.apply();
        super.onSaveInstanceState(outState);
    }

    /**
     * Choosing later, declining and dismissing the rate dialog all turn the prompt off on this
     * screen after the base handling runs.
     */
    @Override
    void onRateLaterSelected() {
        super.onRateLaterSelected();
        disableRatingPrompt();
    }

    @Override
    void onRateDeclined() {
        super.onRateDeclined();
        disableRatingPrompt();
    }

    @Override
    void onRateDismissed() {
        super.onRateDismissed();
        disableRatingPrompt();
    }

    private class PurchaseListener implements BillingManager.PurchaseListener {

        @Override
        public void onPremiumPurchased() {
            // invalidateOptionsMenu makes onPrepareOptionsMenu check hasAnyPurchase again, and
            // remove_ads is written to the "settings" preferences, not "prefs".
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
}
