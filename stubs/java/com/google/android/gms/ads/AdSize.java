// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): the banner sizes the app uses.
// BANNER is 320x50 dp; SMART_BANNER is the full available width x 50 dp.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    /**
     * 50 dp here. The library picks 32, 50 or 90.
     */
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    /** Width in dp, or -1 for the full available width. */
    final int widthDp;
    final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /** The size named in a layout's adSize attribute, or null. */
    static AdSize fromName(String name) {
        if ("BANNER".equals(name)) {
            return BANNER;
        }
        if ("SMART_BANNER".equals(name)) {
            return SMART_BANNER;
        }
        return null;
    }
}
