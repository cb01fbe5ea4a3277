/*
 * Checks, with Robolectric, that a thumbnail is first fetched from the stub server. After
 * ThumbnailCache's static in-memory LruCache is emptied by reflection, a second view showing the
 * same url still gets a bitmap without any new GET for that url.
 */
package com.ralladex.handsfreeyoutube.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralladex.handsfreeyoutube.AppTest;
import com.ralladex.handsfreeyoutube.views.VideoItemThumb;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.server.StubServer;

public class ThumbnailCacheTest extends AppTest {

    /** A thumbnail view shown 320 px wide, so it asks for the larger url. */
    private static VideoItemThumb showThumb(String defaultUrl, String url) {
        // Each call builds a new activity and view, so the second display cannot reuse the first
        // view's drawable.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoItemThumb thumb = new VideoItemThumb(activity, null);
        thumb.setThumbUrls(defaultUrl, url);
        // Attaching the view gives it a 320 px layout width, and the helper's comment ties that
        // width to loading url rather than defaultUrl.
        activity.setContentView(thumb, new FrameLayout.LayoutParams(320, ViewGroup.LayoutParams.WRAP_CONTENT));
        return thumb;
    }

    private static Bitmap bitmap(VideoItemThumb thumb) {
        return ((BitmapDrawable) thumb.getDrawable()).getBitmap();
    }

    private static long requestsFor(String url) {
        // Only exact "GET <url>" entries count, so requests for default.png or other runs' urls
        // are left out.
        return StubServer.requests().stream().filter(r -> r.equals("GET " + url)).count();
    }

    @Test
    public void thumbnailLoadsThroughTheServerThenComesFromDisk() throws Exception {
        // Unique per run: the cache is static and outlives a single test.
        String base = "https://www.player-host.example/thumbs/cache" + System.nanoTime();
        String url = base + "/medium.png";

        VideoItemThumb thumb = showThumb(base + "/default.png", url);
        waitFor(() -> bitmap(thumb) != null);
        // A measure pass while the download runs may fetch it once more, so let all finish.
        settle();
        // The count is taken after settle() so that the final comparison sees only fetches made by
        // the second view.
        long downloads = requestsFor(url);
        assertTrue(downloads > 0);

        // memoryCache is static, hence get(null); evicting it makes the second view miss memory
        // and fall back to whatever lies below it.
        Field memory = ThumbnailCache.class.getDeclaredField("memoryCache");
        memory.setAccessible(true);
        ((LruCache<?, ?>) memory.get(null)).evictAll();

        VideoItemThumb again = showThumb(base + "/default.png", url);
        settle();
        assertNotNull(bitmap(again));
        // An unchanged count proves the bitmap was shown without another download.
        assertEquals(downloads, requestsFor(url));
    }
}
