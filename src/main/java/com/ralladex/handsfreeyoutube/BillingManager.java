/*
 * Wraps the Play Billing client to track whether the user owns the "unlock.fullapp" purchase or
 * the "premium" subscription, and to start the premium purchase. refreshPurchases connects lazily:
 * the first call only starts the connection, and onBillingSetupFinished calls it again once
 * connected. Each connected refresh asks asynchronously for the premium SKU details and
 * synchronously for owned subscriptions, then notifies the listener. Details for "premium" must
 * have arrived before launchPurchaseFlow does anything. New purchases arrive in
 * onPurchasesUpdated, which reports premium and acknowledges each unacknowledged purchase.
 */
package com.ralladex.handsfreeyoutube;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {
    private BillingClient billingClient;
    private SkuDetails premiumDetails;
    private PurchaseListener listener;

    private boolean connected = false;
    /**
     * Stops a second startConnection while one is pending; onBillingSetupFinished and
     * onBillingServiceDisconnected both clear it.
     */
    private boolean connecting = false;

    /**
     * Both flags start true, so hasAnyPurchase returns true until a query with response code 0
     * sets them from the owned purchases.
     */
    private boolean fullAppUnlocked = true;
    private boolean premiumSubscribed = true;

    public interface PurchaseListener {
        void onPurchasesRefreshed();
        void onPremiumPurchased();
    }
    public BillingManager(Activity activity, PurchaseListener listener) {
        this.listener = listener;

        BillingClient.Builder builder = BillingClient.newBuilder(activity);

        builder.setListener(this);
        builder.enablePendingPurchases();

        billingClient = builder.build();
    }

    public void onBillingReady() {

    }

    public void refreshPurchases(){
        if(connecting)
            return;

        if(!connected){
            connecting = true;
            billingClient.startConnection(this);

            return;
        }

        List<String> skuList = new ArrayList<>();
        skuList.add("premium");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType("subs");
        // The details come back later in onSkuDetailsResponse, which is the only place
        // premiumDetails is set.
        billingClient.querySkuDetailsAsync(params.build(), this);


        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("subs");
        Log.d("Billing", "Purchases result response code: " + purchasesResult.getResponseCode());

        // Code 0 is the OK response. The flags are cleared and then set for each owned SKU, so
        // owning only "premium" gives fullAppUnlocked false and premiumSubscribed true. On any
        // other code both keep their earlier values.
        if(purchasesResult.getResponseCode() == 0){
            fullAppUnlocked = false;
            premiumSubscribed = false;
            for(Purchase purchase: purchasesResult.getPurchasesList()){
                switch(purchase.getSku()){
                    case "unlock.fullapp" :
                        fullAppUnlocked = true;
                        break;

                    case "premium":
                        premiumSubscribed = true;
                        break;
                }
            }
        }

        // Called after every connected refresh, including one whose query failed.
        listener.onPurchasesRefreshed();
    }

    public boolean hasAnyPurchase(){
        return fullAppUnlocked || premiumSubscribed;
    }


    public void launchPurchaseFlow(Activity activity){
        if(premiumDetails == null)
            return;

        BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
        params.setSkuDetails(premiumDetails);

        billingClient.launchBillingFlow(activity, params.build());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.d("Billing", "onPurchasesUpdated. " + purchases);
        // Each purchase with SKU "premium" triggers onPremiumPurchased, and every unacknowledged
        // purchase in the list is acknowledged; the result is only logged.
        if(billingResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                Log.d("Billing", "Purchase: " + purchase);
                switch(purchase.getSku()){
                    case "premium" :
                        listener.onPremiumPurchased();
                        break;
                }

                if(!purchase.isAcknowledged()){
                    AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                    builder.setPurchaseToken(purchase.getPurchaseToken());

                    AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();

                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult result) {
                            Log.d("Billing", "Acknowledge result: " + result.getResponseCode());
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        connecting = false;
        connected = true;

        refreshPurchases();
    }


    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        // Takes the details only when exactly one SKU comes back, which matches the one-item list
        // that refreshPurchases requests.
        if(billingResult.getResponseCode() == 0 && list.size() == 1){
            premiumDetails = list.get(0);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Clearing connected makes the next refreshPurchases start a new connection.
        connecting = false;
        connected = false;
    }
}
