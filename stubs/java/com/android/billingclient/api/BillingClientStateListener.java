// Stand-in for the Google Play Billing Library 3.x (a billing service, not rebuilt here): the startConnection callbacks.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
