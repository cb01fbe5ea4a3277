/*
 * Seeds the "app_state" preferences with JSON that holds recent videos and playlists but no
 * current video, then checks that AppStateStore loads the parts present and leaves currentVideo
 * null.
 */
package com.ralladex.handsfreeyoutube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppStateStoreTest extends AppTest {
    @Test
    public void savedStateWithoutCurrentVideoKeepsTheRest() {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the store built next reads this JSON.
        context.getSharedPreferences("app_state", 0).edit().putString("app_state",
                "{\"recent_videos\":[{\"id\":\"Lk9mN2pQ4rS\"}],\"playlists\":[{\"id\":\"p1\",\"title\":\"Mine\"}]}").commit();
        AppStateStore state = new AppStateStore(context);
        assertNull(state.currentVideo);
        assertEquals("Lk9mN2pQ4rS", state.recentVideos.get(0).getId());
        assertEquals("Mine", state.playlists.get(0).getTitle());
    }
}
