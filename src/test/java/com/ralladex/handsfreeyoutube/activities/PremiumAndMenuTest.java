/*
 * Exercises premium billing, ads and the toolbar menu of MainActivity through helpers shared from
 * MainActivityTest and the billing library's test purchases, which are cleared after each test.
 * launchUnpaid waits until billing has answered and the premium entry is visible. Tests then click
 * menu items through the activity shadow, or add a test purchase and feed it to a BillingManager
 * or pause and resume the activity so purchases are read again. Results are checked through
 * preferences, toasts, started intents, fragment tags and the ad rows of the trending video list.
 */
package com.ralladex.handsfreeyoutube.activities;

import static com.ralladex.handsfreeyoutube.activities.MainActivityTest.itemAt;
import static com.ralladex.handsfreeyoutube.activities.MainActivityTest.launch;
import static com.ralladex.handsfreeyoutube.activities.MainActivityTest.sections;
import static com.ralladex.handsfreeyoutube.activities.MainActivityTest.strip;
import static com.ralladex.handsfreeyoutube.activities.MainActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;
import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.AppTest;
import com.ralladex.handsfreeyoutube.BillingManager;
import com.ralladex.handsfreeyoutube.network.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Premium (E1), ads for non-premium (E2) and the main menu (E4) through MainActivity. */
public class PremiumAndMenuTest extends AppTest {

    @After
    public void clearPurchases() {
        // Drops the test purchases added during a test so the next test starts without premium.
        BillingClient.clearTestPurchases();
    }

    private static MenuItem premiumItem(MainActivity a) {
        // findItem gives null until the menu holds the item, hence the null check in launchUnpaid.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_premium);
    }

    /** Starts MainActivity and waits until billing has answered (the premium entry shows then). */
    private static ActivityController<MainActivity> launchUnpaid() {
        ActivityController<MainActivity> c = launch();
        waitFor(() -> premiumItem(c.get()) != null && premiumItem(c.get()).isVisible());
        return c;
    }

    /** Positions of the AdView rows of a list, each row brought on screen in turn. */
    private static List<Integer> adRows(RecyclerView list) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row is scrolled into view first, because RecyclerView only has views for
            // positions that are laid out.
            list.scrollToPosition(i);
            if (itemAt(list, i) instanceof AdView) {
                out.add(i);
            }
        }
        return out;
    }

    @Test
    public void e1_premiumEntryOffersThePurchaseAndAPurchaseRemovesAds() {
        MainActivity a = launchUnpaid().get();
        shadowOf(a).clickMenuItem(R.id.action_premium);
        settle();
        Fragment dialog = a.getSupportFragmentManager().findFragmentByTag("premium");
        // The dialog's positive button starts the billing purchase flow.
        dialog.requireView().findViewById(R.id.ButtonPositive).performClick();
        settle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("premium"));
        // The stand-in's billing flow answered "user canceled" to BillingManager: still unpaid.
        assertTrue(ShadowLog.getLogsForTag("Billing").stream().anyMatch(l -> l.msg.equals("onPurchasesUpdated. null")));
        // The premium entry stays visible because nothing was bought.
        assertTrue(premiumItem(a).isVisible());

        // A bought "premium" as the billing library reports it to a BillingManager of the activity.
        BillingClient.addTestPurchase("premium");
        // A separate client only fetches the purchase list, so its purchase listener does nothing.
        BillingClient client = BillingClient.newBuilder(a).setListener((r, p) -> { }).build();
        // A one-element array lets the anonymous listener hand back the setup result.
        BillingResult[] ok = new BillingResult[1];
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult r) { ok[0] = r; }
            @Override public void onBillingServiceDisconnected() { }
        });
        waitFor(() -> ok[0] != null);
        List<Purchase> purchases = client.queryPurchases("subs").getPurchasesList();
        // Passing the purchases to a new BillingManager for the activity should store remove_ads,
        // show the toast, hide the premium entry and acknowledge the purchase.
        new BillingManager(a, a).onPurchasesUpdated(ok[0], purchases);
        settle();
        assertTrue(a.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("remove_ads", false));
        assertEquals(a.getString(R.string.ads_removed), ShadowToast.getTextOfLatestToast());
        assertFalse(premiumItem(a).isVisible());
        assertTrue(client.queryPurchases("subs").getPurchasesList().get(0).isAcknowledged());
    }

    @Test
    public void e2_videoListShowsAnAdRowUntilPremium() {
        ActivityController<MainActivity> c = launchUnpaid();
        MainActivity a = c.get();
        waitFor(() -> strip(a, false).getAdapter().getItemCount() > 0);
        strip(a, false).getRootView().findViewById(R.id.ButtonTrendingVideosMore).performClick();
        RecyclerView list = sections(a).getSectionTrendingVideos().getRecyclerView();
        assertEquals(List.of(4), adRows(list)); // title row, 3 videos, ad, 3 videos
        waitFor(() -> texts(itemAt(list, 4)).contains("Ad"));

        BillingClient.addTestPurchase("premium");
        // Pausing and resuming makes the activity read purchases again and find the new premium
        // one.
        c.pause().resume();
        settle();
        // Seven items: the title row and six videos, with the ad row gone.
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals(List.of(), adRows(list));
    }

    @Test
    public void e4_menuEntriesOpenFeedbackShareScreensAndRating() {
        MainActivity a = launchUnpaid().get();
        ShadowActivity s = shadowOf(a);
        // Drains intents started during launch, so each later read returns the intent of the menu
        // click just made.
        while (s.getNextStartedActivity() != null) { }

        s.clickMenuItem(R.id.action_feedback);
        Intent chooser = s.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(AppUtils.createFeedbackIntent(a).getData(), mail.getData());

        s.clickMenuItem(R.id.action_share);
        chooser = s.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(a.getString(R.string.GooglePlayAppUrl)));

        // Parallel arrays: each menu id must start the activity class at the same index.
        int[] ids = {R.id.action_about, R.id.action_help, R.id.action_settings};
        Class<?>[] screens = {AboutActivity.class, HelpActivity.class, SettingsActivity.class};
        for (int i = 0; i < ids.length; i++) {
            s.clickMenuItem(ids[i]);
            assertEquals(screens[i].getName(), s.getNextStartedActivity().getComponent().getClassName());
        }

        s.clickMenuItem(R.id.action_rate);
        settle();
        // Rating opens a dialog fragment tagged rate instead of starting an activity.
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("rate"));
    }
}
