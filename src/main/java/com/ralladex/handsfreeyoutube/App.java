/*
 * Initializes ApiKeyManager and ThumbnailCache in attachBaseContext, which runs before the
 * application's onCreate and before any activity starts.
 */
package com.ralladex.handsfreeyoutube;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.ralladex.handsfreeyoutube.network.ApiKeyManager;
import com.ralladex.handsfreeyoutube.network.ThumbnailCache;

public class App extends MultiDexApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        ApiKeyManager.init(this);
        ThumbnailCache.init(this);
    }
}
