/*
 * A WebView whose context is replaced, only on API levels 21 and 22, by a configuration context
 * built from an empty Configuration; every other level keeps the host context.
 */
package com.ralladex.handsfreeyoutube.views;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.webkit.WebView;

public class CompatWebView extends WebView {
    public CompatWebView(Context c) {
        super(createCompatContext(c));
    }

    public static Context createCompatContext(Context hostContext) {
        if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 23) {
            return hostContext.createConfigurationContext(new Configuration());
        } else {
            return hostContext;
        }
    }
}
