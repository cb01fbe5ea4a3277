// Stand-in for the Google Play Billing Library 3.x (a billing service, not rebuilt here): the acknowledgePurchase callback.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
