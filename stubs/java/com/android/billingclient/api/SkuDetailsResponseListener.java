// Stand-in for the Google Play Billing Library 3.x (a billing service, not rebuilt here): the querySkuDetailsAsync callback.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
