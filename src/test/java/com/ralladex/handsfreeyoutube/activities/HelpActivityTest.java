/*
 * Drives HelpActivity under Robolectric to check its three tab pages, the links in their text and
 * the premium menu entry. Each page is the first child of a tab content container: a layout whose
 * children are TextViews built from markup. page() lists those TextViews. visibleTab() returns the
 * index of the one visible container and fails if two are visible. tapLink() finds a link's text
 * on a page, checks that exactly one ClickableSpan begins there, calls it and idles the main
 * looper, so the activity start or tab switch it causes has happened.
 */
package com.ralladex.handsfreeyoutube.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.AppTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HelpActivityTest extends AppTest {

    /**
     * Content containers in tab order: index 0 is the FAQ, 1 the terms and 2 the privacy page.
     */
    private static final int[] TABS = {R.id.tabcontent1, R.id.tabcontent2, R.id.tabcontent3};

    private HelpActivity start(Intent intent) {
        return Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
    }

    /** The texts of one tab's page, in order. */
    private static List<TextView> page(HelpActivity activity, int tab) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(TABS[tab])).getChildAt(0);
        List<TextView> texts = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Each child is cast to TextView, so a page holding any other kind of view fails here.
            texts.add((TextView) layout.getChildAt(i));
        }
        return texts;
    }

    private static int visibleTab(HelpActivity activity) {
        // Starts at -1, which is returned when no container is visible.
        int visible = -1;
        for (int i = 0; i < TABS.length; i++) {
            if (activity.findViewById(TABS[i]).getVisibility() == View.VISIBLE) {
                assertEquals("one tab visible", -1, visible);
                visible = i;
            }
        }
        return visible;
    }

    /** Finds the clickable span over the given link text on a tab's page and taps it. */
    private static void tapLink(HelpActivity activity, int tab, String link) {
        for (TextView view : page(activity, tab)) {
            Spanned text = (Spanned) view.getText();
            // Only the first TextView containing the link text is tried, and only the text's first
            // occurrence there; the span must begin at its first character.
            int start = text.toString().indexOf(link);
            if (start >= 0) {
                ClickableSpan[] spans = text.getSpans(start, start + link.length(), ClickableSpan.class);
                assertEquals(1, spans.length);
                assertEquals(start, text.getSpanStart(spans[0]));
                spans[0].onClick(view);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no TextView on the page contains the link text.
        fail("no link " + link);
    }

    @Test
    public void eachTabShowsItsPageInTheParsedMarkup() {
        HelpActivity activity = start(null);
        assertEquals(0, visibleTab(activity));

        List<TextView> faq = page(activity, 0);
        assertEquals("Frequently asked questions", faq.get(0).getText().toString());
        assertEquals("How do I search by voice?", faq.get(1).getText().toString());
        // Index 4 is the first bullet line; its quoted example is its only coloured span.
        TextView bullet = faq.get(4);
        assertEquals("\u2022 The name of a song, for example \"blue moon\".", bullet.getText().toString());
        Spanned spanned = (Spanned) bullet.getText();
        ForegroundColorSpan[] colours = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
        assertEquals(1, colours.length);
        assertEquals(ContextCompat.getColor(activity, R.color.text_green), colours[0].getForegroundColor());
        assertEquals("\"blue moon\"", spanned.subSequence(spanned.getSpanStart(colours[0]), spanned.getSpanEnd(colours[0])).toString());
        assertTrue(page(activity, 1).get(0).getText().toString().startsWith("Terms"));
        assertTrue(page(activity, 2).get(0).getText().toString().startsWith("Privacy"));

        ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(2).select();
        // Selecting the third tab must leave only the privacy container visible.
        assertEquals(2, visibleTab(activity));
    }

    @Test
    public void linksAct() {
        HelpActivity activity = start(null);

        tapLink(activity, 0, "rate it");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(activity.getString(R.string.GooglePlayAppUrl), store.getDataString());

        tapLink(activity, 0, "share it with a friend");
        // Sharing goes through a chooser, so the ACTION_SEND intent is its EXTRA_INTENT; its text
        // ends with the store URL.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(activity.getString(R.string.GooglePlayAppUrl)));

        tapLink(activity, 0, "send us feedback");
        // Feedback starts a mailto SENDTO intent directly, with no chooser around it.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        // The privacy link on the terms page switches tabs in place instead of starting an
        // activity.
        tapLink(activity, 1, "privacy policy");
        assertEquals(2, visibleTab(activity));
    }

    @Test
    public void tabExtraOpensTermsOrPrivacyElseFaq() {
        // The extra counts tabs from 1: 2 opens the terms and 3 the privacy page, while 1, like no
        // extra, gives the FAQ at index 0.
        assertEquals(1, visibleTab(start(new Intent().putExtra("tab", 2))));
        assertEquals(2, visibleTab(start(new Intent().putExtra("tab", 3))));
        assertEquals(0, visibleTab(start(new Intent().putExtra("tab", 1))));
    }

    @Test
    public void premiumEntryShowsOnceBillingAnswersUnpaid() {
        HelpActivity activity = start(null);
        // Refreshing and idling the looper lets billing answer before hasAnyPurchase is asked;
        // with no test purchases the user is unpaid.
        activity.purchaseManager.refreshPurchases();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.purchaseManager.hasAnyPurchase());

        // The menu is rebuilt after billing has answered, so the premium item's visibility
        // reflects the unpaid state.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_premium).isVisible());
    }
}
