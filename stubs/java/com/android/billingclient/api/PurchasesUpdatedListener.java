// Stand-in for the Google Play Billing Library 3.x (a billing service, not rebuilt here): the billing flow's result callback.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
