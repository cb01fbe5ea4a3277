package com.ralladex.handsfreeyoutube.cache;

import android.util.LruCache;

public class CacheHolder {
    /**
     * Nothing holds the cache, so it has no effect beyond allocation.
     */
    public CacheHolder() {
        // The cache is created but not kept.
        new LruCache<>(10);
    }
}
