/*
 * Two-level thumbnail cache. getThumbnail checks a 100-entry memory LRU first, then JPEG files in
 * a "thumbs" folder under the app's cache directory. enqueue downloads missing URLs one at a time.
 * Each finished download is stored at both levels, then the listener and every registered visible
 * view are told to reload, and the next pending URL starts. init must set the cache directory
 * before any disk access; all state is static and unsynchronized.
 */
package com.ralladex.handsfreeyoutube.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.LruCache;

import com.ralladex.handsfreeyoutube.views.VideoItemThumb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ThumbnailCache {

    private static File cacheDir;

    /**
     * sizeOf isn't overridden, so LruCache counts entries: the limit is 100 bitmaps whatever their
     * byte size.
     */
    private static LruCache<String, Bitmap> memoryCache = new LruCache<>(100);

    private static Set<VideoItemThumb> visibleViews = new HashSet<>();

    /**
     * A HashSet, so downloads proceed in no particular order, and a URL can be pending only once.
     */
    private static Set<String> pendingUrls = new HashSet<>();

    static void continueLoading() {
        loadNextPending();
    }

    public static void addVisibleView(VideoItemThumb thumb) {
        visibleViews.add(thumb);
    }

    public static void trimDiskCache() {
        File thumbsDir = new File(cacheDir, "thumbs");
        if (thumbsDir.exists()) {
            File[] thumbs = thumbsDir.listFiles();
            if (thumbs != null) {
                for (File file : thumbs) {
                    // Files untouched for 20 days are deleted. loadFromDisk refreshes the
                    // modification time on each read, so thumbnails still in use are kept.
                    if (file.lastModified() + TimeUnit.DAYS.toMillis(20) < System.currentTimeMillis()) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Takes any pending URL, removes it, and downloads it. The callback then chains to the next
     * URL, so at most one download runs at a time. A failed download is dropped, not retried.
     */
    private static void loadNextPending() {
        String url = nextPendingUrl();
        // Stops the chain once the set is empty; enqueue restarts it.
        if (url == null && pendingUrls.size() == 0) return;

        pendingUrls.remove(url);
        BitmapLoadTask task = new BitmapLoadTask(new BitmapLoadTask.BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                if (bitmap != null) {
                    memoryCache.put(url, bitmap);
                    saveToDisk(bitmap, url);
                    if (listener != null) listener.onThumbnailLoaded();

                    for (VideoItemThumb thumb : visibleViews) {
                        thumb.reloadThumb();
                    }
                }

                continueLoading();
            }
        });
        task.execute(url);
    }

    public static Bitmap getThumbnail(String url) {
        if (url == null) return null;

        Bitmap bmp = memoryCache.get(url);
        if (bmp == null) {
            Bitmap diskBmp = loadFromDisk(url);
            if (diskBmp != null) memoryCache.put(url, diskBmp);
            return diskBmp;
        }
        return bmp;
    }

    public static void init(Context context) {
        cacheDir = context.getCacheDir();
    }

    /**
     * Returns whichever element the set's iteration yields first, or null when the set is empty.
     */
    private static String nextPendingUrl() {
        for (String url : pendingUrls) {
            return url;
        }
        return null;
    }

    private static Bitmap loadFromDisk(String url) {
        File thumbsDir = new File(cacheDir, "thumbs");
        if (thumbsDir.exists()) {
            // The URL is Base64-encoded, URL-safe and without line breaks, to form a file name
            // with no slashes; saveToDisk encodes it the same way so the names match.
            String b64 = Base64.encodeToString(url.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
            File file = new File(thumbsDir, b64);
            if (file.exists()) {
                file.setLastModified(System.currentTimeMillis());
                return BitmapFactory.decodeFile(file.getAbsolutePath());
            }
        }

        return null;
    }

    public static ThumbnailListener listener;

    public interface ThumbnailListener {
        public void onThumbnailLoaded();
    }

    public static void removeVisibleView(VideoItemThumb thumb) {
        visibleViews.remove(thumb);
    }

    /**
     * URLs already pending are ignored. Loading starts only when the set was empty, because
     * otherwise a download chain is already running and will reach the new URL.
     */
    public static void enqueue(String url) {
        if (url == null || pendingUrls.contains(url)) return;
        int count = pendingUrls.size();
        pendingUrls.add(url);
        if (count == 0) loadNextPending();
    }

    private static void saveToDisk(Bitmap bitmap, String url) {
        File thumbsDir = new File(cacheDir, "thumbs");
        if (!thumbsDir.exists()) thumbsDir.mkdir();
        String b64 = Base64.encodeToString(url.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        File file = new File(thumbsDir, b64);

        try {
            // createNewFile returns false when the file already exists, so an existing thumbnail
            // is left as it is.
            if (file.createNewFile()) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Saved as JPEG at quality 50, so a bitmap read back from disk may differ from the
                // downloaded one.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                byte[] bytes = stream.toByteArray();

                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(bytes);
                    fos.flush();
                }
            }
        } catch (IOException e) {
            // A file left part-written would never be overwritten.
            file.delete();
        }
    }
}
