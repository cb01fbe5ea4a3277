/*
 * Checks on the drawn window and with real touch events that the mic, Search and Favorite controls
 * show their words, and that a tap on a word runs the control's job. Native graphics mode and a
 * fixed 360x640dp xhdpi screen let the window be drawn into a bitmap with a stable layout. shown()
 * finds a word by its text, pixel() samples the drawn colour across it, and tap() sends a down and
 * up pair through the root view. The touch therefore reaches whatever is on top at that point.
 * Set-up comes from PlaylistsTest and VoiceSearchTest helpers.
 */
package com.ralladex.handsfreeyoutube.activities;

import static com.ralladex.handsfreeyoutube.activities.PlaylistsTest.A;
import static com.ralladex.handsfreeyoutube.activities.PlaylistsTest.ids;
import static com.ralladex.handsfreeyoutube.activities.PlaylistsTest.playingFromHistory;
import static com.ralladex.handsfreeyoutube.activities.PlaylistsTest.playlists;
import static com.ralladex.handsfreeyoutube.activities.PlaylistsTest.seed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.AppTest;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The main screen's mic, Search and favourite controls show their word, and a tap on it runs their job. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenControlsTest extends AppTest {

    /** The visible text view under view that shows text. */
    static TextView shown(View view, String text) {
        // The search is depth first and returns the first match. Hidden subtrees are skipped, so a
        // word inside a GONE or INVISIBLE parent counts as not shown.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The colour the window shows at x (fraction of view's width), half way down view. */
    static int pixel(View view, float x) {
        // Draws the whole window, not just view, so the sampled colour includes anything drawn
        // over or behind it.
        View decor = view.getRootView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // getLocationInWindow gives view's top-left corner in bitmap coordinates. For example, x =
        // 0.1 on a 200 px wide view at left 40 samples column 40 + 20 = 60.
        return bitmap.getPixel(at[0] + (int) (view.getWidth() * x), at[1] + view.getHeight() / 2);
    }

    /** A finger's tap on the window at the centre of view. */
    static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Events go to the root view, so hit testing at that point decides who gets them. This
        // proves the word's own area is tappable.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idles the main looper so click handlers posted by the UP event run before the caller's
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void micShowsItsWordAboveTheCategoryChooserAndATapThereListens() {
        VoiceSearchTest.canListen();
        MainActivity a = PlaylistsTest.start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.select_categories).getVisibility());
        TextView mic = shown(a.getWindow().getDecorView(), a.getString(R.string.VoiceSearch_Mic));
        assertNotNull("Mic not shown", mic);
        assertEquals(a.getColor(R.color.colorPrimary), pixel(mic, 0.1f));
        tap(mic);
        // The tap must start recognition, shown by a recognizer intent and the visible listening
        // indicator.
        assertNotNull(VoiceSearchTest.recognizer().getLastRecognizerIntent());
        assertEquals(View.VISIBLE, a.findViewById(R.id.listening_indicator).getVisibility());
    }

    @Test
    public void searchActionShowsItsWordInTheToolbarAndOpensSearch() {
        MainActivity a = PlaylistsTest.start();
        View toolbar = a.findViewById(R.id.toolbar);
        // The word is looked up only inside the toolbar, so a Search entry shown elsewhere would
        // not pass.
        TextView search = shown(toolbar, a.getString(R.string.Menu_Search));
        assertNotNull("Search not in the toolbar", search);
        tap(search);
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_view).getVisibility());
    }

    @Test
    public void favoriteShowsItsWordInItsStateColourAndATapOnTheWordToggles() throws Exception {
        seed(List.of(), A);
        MainActivity a = playingFromHistory(A);
        TextView favorite = shown(a.findViewById(R.id.primary_header), a.getString(R.string.Favorite));
        assertNotNull("Favorite not in the header", favorite);
        // Sampled before and after the tap. The two colours must differ and neither may be plain
        // white, so each state shows its own colour.
        int off = pixel(favorite, 0.1f);
        tap(favorite);
        assertTrue(PlaylistsTest.favoriteButton(a).isSelected());
        // The tap adds the playing video to the first playlist.
        assertEquals(List.of(A), ids(playlists(a).get(0).getVideos()));
        int on = pixel(favorite, 0.1f);
        assertTrue(off != on && on != 0xFFFFFFFF && off != 0xFFFFFFFF);
    }
}
