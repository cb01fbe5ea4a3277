// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): the ad listener, with the one callback
// the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
