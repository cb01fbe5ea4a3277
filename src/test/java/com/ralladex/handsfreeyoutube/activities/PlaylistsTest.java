/*
 * Drives MainActivity under Robolectric through the playlists screen, the open playlist, the
 * recent history and the header favourite. Each test seeds saved state into shared preferences,
 * starts the activity on the playlists section, then clicks rows, popup menus and dialog buttons
 * and checks the resulting PlaylistList, adapter rows and header player. Most steps are followed
 * by frame(), which idles the main looper so layouts, fragment transactions and click handlers
 * have run before anything is asserted. Rows of PlaylistsView are addressed by adapter position:
 * history at 0, the header at 1, one row per playlist, then a footer. Dialogs are found by their
 * fragment tag.
 */
package com.ralladex.handsfreeyoutube.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.youtube.player.StandInYouTubePlayer;
import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.AppTest;
import com.ralladex.handsfreeyoutube.model.Playlist;
import com.ralladex.handsfreeyoutube.model.Video;
import com.ralladex.handsfreeyoutube.playlists.PlaylistList;
import com.ralladex.handsfreeyoutube.views.FavoritesView;
import com.ralladex.handsfreeyoutube.views.PlaylistsView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** D1–D4: the playlists section, an open playlist, recent history and the header favourite. */
public class PlaylistsTest extends AppTest {
    /**
     * Three video ids shared by the tests; TITLES maps each to a title, so seeded JSON carries a
     * title and rows or the header can be checked by title.
     */
    static final String A = "aB3dE5fG7hJ", B = "Lk9mN2pQ4rS", C = "Xy7Zw1Vu3Ts";
    static final Map<String, String> TITLES = Map.of(A, "Lofi Beats to Study To - Rainy Window",
            B, "Lofi Coffee Shop Mix", C, "Cello Suite No. 1 in G Major (Live)");

    /**
     * Signs out before each test so no signed-in account carries over from an earlier test.
     */
    @Before
    public void signOut() {
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
    }

    // ---- helpers

    static JSONObject video(String id) throws Exception {
        // Minimal video JSON used in seeded state: the id plus its title looked up in TITLES.
        return new JSONObject().put("id", id).put("title", TITLES.get(id));
    }

    /**
     * createdAt drives the recent sort. d1_sortAlphabeticallyThenByRecent seeds Cello 200, Alto
     * 100 and Bass 300 and expects Bass, Cello, Alto, so higher values come first.
     */
    static JSONObject playlist(String id, String title, int createdAt, String... videoIds) throws Exception {
        JSONArray videos = new JSONArray();
        for (String v : videoIds) videos.put(video(v));
        return new JSONObject().put("id", id).put("title", title).put("created_at", createdAt).put("videos", videos);
    }

    /** Saved app state the next MainActivity starts from. */
    static void seed(List<JSONObject> playlists, String... recentIds) throws Exception {
        // Stored as one JSON string under the key app_state, holding a playlists array and a
        // recent_videos array.
        JSONArray recent = new JSONArray();
        for (String v : recentIds) recent.put(video(v));
        // commit() writes synchronously, so the state is on disk before start() builds the
        // activity that reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_state", Context.MODE_PRIVATE).edit()
                .putString("app_state", new JSONObject().put("playlists", new JSONArray(playlists))
                        .put("recent_videos", recent).toString()).commit();
    }

    /**
     * setup() takes the activity through create, start, resume and visible; frame() then runs the
     * work those steps posted.
     */
    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        frame();
        return a;
    }

    static MainActivity startOnPlaylists() {
        MainActivity a = start();
        // Chooses the playlists section as if from the toolbar by handing the activity a
        // RoboMenuItem with that id.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_playlists));
        frame();
        return a;
    }

    /** Runs the main looper far enough for a layout pass. */
    static void frame() {
        // Advances the paused main looper by 100 ms and runs every task due by then, including
        // posts delayed by less than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static PlaylistsView playlistsView(MainActivity a) {
        return a.findViewById(R.id.PlaylistsView);
    }

    static PlaylistList playlists(MainActivity a) {
        return playlistsView(a).playlists;
    }

    static List<String> titles(List<Playlist> playlists) {
        List<String> t = new ArrayList<>();
        for (Playlist p : playlists) t.add(p.getTitle());
        return t;
    }

    static List<String> ids(List<Video> videos) {
        List<String> t = new ArrayList<>();
        for (Video v : videos) t.add(v.getId());
        return t;
    }

    /**
     * Lays out first, because findViewHolderForAdapterPosition returns null for positions not
     * bound yet; the assert turns that into a failure naming the position.
     */
    static View row(RecyclerView list, int position) {
        frame();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** After a layout pass the rows are history, header, one per playlist in order, footer. */
    static void assertRowsMatch(MainActivity a) {
        PlaylistsView view = playlistsView(a);
        frame();
        // Three rows beyond the playlists. With two playlists the count is 5: history 0, header 1,
        // playlists 2 and 3, footer 4.
        assertEquals(playlists(a).size() + 3, view.getAdapter().getItemCount());
        for (int i = 0; i < playlists(a).size(); i++) {
            assertEquals(playlists(a).get(i).getTitle(), text(row(view, i + 2), R.id.PlaylistTitle));
        }
        assertNotNull(row(view, 1).findViewById(R.id.ButtonNewPlaylist));
        // The footer row is itself a TextView showing the LoadMore text.
        assertEquals(a.getString(R.string.LoadMore), ((TextView) row(view, playlists(a).size() + 2)).getText().toString());
    }

    /** Clicks the anchor, then the item of the (AppCompat) popup menu it opened. */
    static void popup(View anchor, int itemId) {
        // The popup opens on click plus one frame; the application shadow's latest popup window is
        // then the one just shown.
        anchor.performClick();
        frame();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup", window);
        // The popup content wraps its ListView in other views, so findList searches for it.
        ListView list = findList(window.getContentView());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Adapter items are the MenuItems, so matching by id keeps the helper independent of
            // the menu's order.
            if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, adapter.getItemId(i));
                // Dismissed explicitly so it does not stay open over later clicks and popups.
                window.dismiss();
                frame();
                return;
            }
        }
        throw new AssertionError("no popup item " + itemId);
    }

    /**
     * Depth-first search returning the first ListView in the tree, or null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static DialogFragment fragment(MainActivity a, String tag) {
        frame();
        // Returns null once the dialog fragment is gone, which tests use to check that a dialog
        // closed; frame() first lets pending fragment transactions finish.
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static Dialog dialog(MainActivity a, String tag) {
        DialogFragment f = fragment(a, tag);
        assertNotNull("dialog " + tag, f);
        return f.getDialog();
    }

    /**
     * The dialog stays open when the app rejects the name, as d1 shows with blank input, so
     * callers check the fragment afterwards.
     */
    static void enterName(MainActivity a, String tag, String name) {
        Dialog d = dialog(a, tag);
        ((EditText) d.findViewById(R.id.EditText)).setText(name);
        d.findViewById(R.id.ButtonPositive).performClick();
        frame();
    }

    static String playingTitle(MainActivity a) {
        // The header's title shows the video currently playing.
        return text(a.findViewById(R.id.primary_header), R.id.VideoTitle);
    }

    static View favoriteButton(MainActivity a) {
        return a.findViewById(R.id.primary_header).findViewById(R.id.button_favorite);
    }

    /**
     * Consumes the next started activity, so it can be called once per share. Expects a chooser
     * wrapping a send intent whose text is the watch URL for the id.
     */
    static void assertShared(MainActivity a, String videoId) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.youtube.com/watch?v=" + videoId, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    static RecyclerView history(MainActivity a) {
        // The history row holds its own RecyclerView of recent videos.
        return playlistsView(a).getRecentHistoryView().findViewById(R.id.RecyclerView);
    }

    // ---- D1 playlists section

    @Test
    public void d1_headerButtonCreatesPlaylistButRefusesBlankName() {
        MainActivity a = startOnPlaylists();
        // Row 1 is the header, which holds the new-playlist button.
        row(playlistsView(a), 1).findViewById(R.id.ButtonNewPlaylist).performClick();
        // A whitespace-only name must leave the dialog up and add no playlist.
        enterName(a, "create_playlist", "   ");
        assertTrue(dialog(a, "create_playlist").isShowing());
        assertTrue(playlists(a).isEmpty());

        // Surrounding spaces are trimmed, since the stored title is checked as Rock below.
        enterName(a, "create_playlist", " Rock ");
        assertNull(fragment(a, "create_playlist"));
        enterNewPlaylist(a, "Jazz");
        // Jazz was created after Rock and comes first, so a new playlist goes to the front.
        assertEquals(Arrays.asList("Jazz", "Rock"), titles(playlists(a)));
        assertRowsMatch(a);
    }

    static void enterNewPlaylist(MainActivity a, String name) {
        // onNewPlaylist opens the same create_playlist dialog as the header button.
        a.onNewPlaylist();
        enterName(a, "create_playlist", name);
    }

    @Test
    public void d1_renameFromPlaylistMenu() throws Exception {
        seed(List.of(playlist("p1", "Mix", 100)));
        MainActivity a = startOnPlaylists();
        // Row 2 is the first playlist. Rename prefills the dialog's EditText with the current
        // title.
        popup(row(playlistsView(a), 2).findViewById(R.id.ButtonOptions), R.id.ActionRename);
        assertEquals("Mix", ((EditText) dialog(a, "rename_playlist").findViewById(R.id.EditText)).getText().toString());
        enterName(a, "rename_playlist", "Evening");
        assertEquals("Evening", playlists(a).get(0).getTitle());
        assertRowsMatch(a);
    }

    @Test
    public void d1_createAndRenameDialogsSurviveRecreation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Both dialogs are opened before recreate, to check that the fragments and the rename text
        // come back after the activity is rebuilt.
        controller.get().onRename(new Playlist("Mix"));
        controller.get().onNewPlaylist();
        frame();
        controller.recreate();
        assertEquals("Mix", ((EditText) dialog(controller.get(), "rename_playlist").findViewById(R.id.EditText)).getText().toString());
        assertNotNull(dialog(controller.get(), "create_playlist"));
    }

    @Test
    public void d1_deleteOnlyAfterConfirmation() throws Exception {
        seed(List.of(playlist("p1", "One", 300), playlist("p2", "Two", 200), playlist("p3", "Three", 100)));
        MainActivity a = startOnPlaylists();
        // Row 3 is the second playlist, Two. The first attempt is cancelled to prove that nothing
        // is removed without confirmation.
        popup(row(playlistsView(a), 3).findViewById(R.id.ButtonOptions), R.id.ActionDelete);
        dialog(a, "delete_playlist").findViewById(R.id.ButtonNegative).performClick();
        assertEquals(3, playlists(a).size());

        popup(row(playlistsView(a), 3).findViewById(R.id.ButtonOptions), R.id.ActionDelete);
        dialog(a, "delete_playlist").findViewById(R.id.ButtonPositive).performClick();
        assertEquals(Arrays.asList("One", "Three"), titles(playlists(a)));
        assertRowsMatch(a);
        // Creating after a delete checks that the adapter stays in step with the changed list.
        enterNewPlaylist(a, "Four");
        assertRowsMatch(a);
    }

    @Test
    public void d1_sortAlphabeticallyThenByRecent() throws Exception {
        seed(List.of(playlist("c", "Cello", 200), playlist("a", "Alto", 100), playlist("b", "Bass", 300)));
        MainActivity a = startOnPlaylists();
        View sort = row(playlistsView(a), 1).findViewById(R.id.ButtonSortOptions);
        popup(sort, R.id.action_alphabetical);
        assertEquals(Arrays.asList("Alto", "Bass", "Cello"), titles(playlists(a)));
        // The sort button's label shows the chosen mode.
        assertEquals(a.getString(R.string.PlaylistsView_SortingOptions_Alphabetical), ((TextView) sort).getText().toString());
        assertRowsMatch(a);

        popup(row(playlistsView(a), 1).findViewById(R.id.ButtonSortOptions), R.id.action_recent);
        // Recent order is by created_at, highest first: Bass 300, Cello 200, Alto 100.
        assertEquals(Arrays.asList("Bass", "Cello", "Alto"), titles(playlists(a)));
        assertRowsMatch(a);
    }

    @Test
    public void d1_shufflePlayPlaysAVideoOfThePlaylistThenItsOthers() throws Exception {
        seed(List.of(playlist("p1", "Mix", 100, A, B)));
        MainActivity a = startOnPlaylists();
        popup(row(playlistsView(a), 2).findViewById(R.id.ButtonOptions), R.id.ActionShufflePlay);
        // Either video may come first because the start is random.
        String first = playingTitle(a);
        assertTrue(first, TITLES.get(A).equals(first) || TITLES.get(B).equals(first));
        // endVideo on the last created player ends the current video, which should start the
        // playlist's other video.
        StandInYouTubePlayer.getLastCreated().endVideo();
        frame();
        // Compared as sets: whichever started first, the two played titles must be A and B.
        assertEquals(new HashSet<>(List.of(TITLES.get(A), TITLES.get(B))), new HashSet<>(List.of(first, playingTitle(a))));
    }

    @Test
    public void d1_footerOpensImportHelp() {
        MainActivity a = startOnPlaylists();
        // With no playlists seeded, row 2 is the footer, which opens the import help dialog.
        row(playlistsView(a), 2).performClick();
        assertTrue(dialog(a, "import_help").isShowing());
    }

    // ---- D2 an open playlist

    @Test
    public void d2_tappedVideoPlaysAndTheNextOfThePlaylistFollows() throws Exception {
        seed(List.of(playlist("p1", "Mix", 100, A, B, C)));
        MainActivity a = startOnPlaylists();
        // Tapping a playlist row swaps PlaylistsView for FavoritesView.
        row(playlistsView(a), 2).performClick();
        FavoritesView open = a.findViewById(R.id.FavoritesView);
        assertEquals(View.VISIBLE, open.getVisibility());
        assertEquals(View.GONE, playlistsView(a).getVisibility());
        // Videos start at row 1 of the open playlist, so row 2 holds the second video, B.
        assertEquals(TITLES.get(B), text(row(open, 2), R.id.VideoTitle));

        row(open, 2).performClick();
        frame();
        assertEquals(TITLES.get(B), playingTitle(a));
        StandInYouTubePlayer.getLastCreated().endVideo();
        frame();
        // When B ends, the next video in playlist order, C, plays.
        assertEquals(TITLES.get(C), playingTitle(a));
    }

    @Test
    public void d2_removingThePlayingVideoFromFavoritesUnselectsTheHeaderFavorite() throws Exception {
        // The playlist titled Favorites is the one the header favourite button reflects.
        seed(List.of(playlist("f", "Favorites", 100, A, B, C)));
        MainActivity a = startOnPlaylists();
        row(playlistsView(a), 2).performClick();
        FavoritesView open = a.findViewById(R.id.FavoritesView);
        row(open, 1).performClick();
        frame();
        // The header favourite is selected because the playing video, A, is in Favorites.
        assertTrue(favoriteButton(a).isSelected());

        popup(row(open, 1).findViewById(R.id.ButtonOptions), R.id.action_remove);
        assertEquals(Arrays.asList(B, C), ids(playlists(a).get(0).getVideos()));
        // Two videos remain, plus row 0, which is not a video.
        assertEquals(3, open.getAdapter().getItemCount());
        assertEquals(TITLES.get(B), text(row(open, 1), R.id.VideoTitle));
        // Removing the playing video from Favorites unselects the header button.
        assertFalse(favoriteButton(a).isSelected());
    }

    @Test
    public void d2_shareAVideoOfThePlaylist() throws Exception {
        seed(List.of(playlist("p1", "Mix", 100, A, B)));
        MainActivity a = startOnPlaylists();
        row(playlistsView(a), 2).performClick();
        popup(row(a.<FavoritesView>findViewById(R.id.FavoritesView), 2).findViewById(R.id.ButtonOptions), R.id.action_share);
        assertShared(a, B);
    }

    // ---- D3 recent history

    @Test
    public void d3_tappedRecentVideoPlaysAndMovesToTheFront() throws Exception {
        seed(List.of(), A, B);
        MainActivity a = startOnPlaylists();
        // Row 0 of PlaylistsView is the very view returned by getRecentHistoryView.
        assertTrue(row(playlistsView(a), 0) == playlistsView(a).getRecentHistoryView());
        // Tapping B, the second recent video, plays it and moves it to the front of the history.
        row(history(a), 1).performClick();
        frame();
        assertEquals(TITLES.get(B), playingTitle(a));
        assertEquals(TITLES.get(B), text(row(history(a), 0), R.id.VideoTitle));
        assertEquals(TITLES.get(A), text(row(history(a), 1), R.id.VideoTitle));
    }

    @Test
    public void d3_saveToPlaylistsAppliesTheTickedPlaylists() throws Exception {
        // A is already in Holds (position 0) but not in Empty (position 1).
        seed(List.of(playlist("p1", "Holds", 200, A), playlist("p2", "Empty", 100)), A);
        MainActivity a = startOnPlaylists();
        popup(row(history(a), 0).findViewById(R.id.ButtonOptions), R.id.action_save);
        DialogFragment select = fragment(a, "select_playlist");
        Bundle args = select.getArguments();
        // The arguments carry the positions of the playlists already holding the video, and the
        // playlists as JSON.
        assertEquals(new HashSet<>(List.of(0)), args.getSerializable("selected_positions"));
        assertEquals(2, new JSONArray(args.getString("playlists")).length());

        RecyclerView choices = select.getDialog().findViewById(R.id.RecyclerView);
        ((CheckBox) row(choices, 0).findViewById(R.id.CheckBox)).performClick();
        ((CheckBox) row(choices, 1).findViewById(R.id.CheckBox)).performClick();
        select.getDialog().findViewById(R.id.ButtonPositive).performClick();
        assertNull(fragment(a, "select_playlist"));
        assertEquals(List.of(), ids(playlists(a).get(0).getVideos()));
        assertEquals(List.of(A), ids(playlists(a).get(1).getVideos()));
    }

    @Test
    public void d3_createPlaylistFromSaveHoldsTheVideo() throws Exception {
        seed(List.of(playlist("p1", "Old", 100)), A);
        MainActivity a = startOnPlaylists();
        popup(row(history(a), 0).findViewById(R.id.ButtonOptions), R.id.action_save);
        // Creating from the save dialog closes it and opens create_playlist; the new playlist
        // holds the video and goes to the front.
        dialog(a, "select_playlist").findViewById(R.id.ButtonCreatePlaylist).performClick();
        assertNull(fragment(a, "select_playlist"));
        enterName(a, "create_playlist", "New");
        assertEquals(Arrays.asList("New", "Old"), titles(playlists(a)));
        assertEquals(List.of(A), ids(playlists(a).get(0).getVideos()));
        assertRowsMatch(a);
    }

    @Test
    public void d3_shareRecentVideo() throws Exception {
        seed(List.of(), A, B);
        MainActivity a = startOnPlaylists();
        popup(row(history(a), 1).findViewById(R.id.ButtonOptions), R.id.action_share);
        assertShared(a, B);
    }

    @Test
    public void d3_removeRecentVideo() throws Exception {
        seed(List.of(), A, B);
        MainActivity a = startOnPlaylists();
        // Removing A, the first recent video, leaves only B.
        popup(row(history(a), 0).findViewById(R.id.ButtonOptions), R.id.action_remove);
        assertEquals(1, history(a).getAdapter().getItemCount());
        assertEquals(TITLES.get(B), text(row(history(a), 0), R.id.VideoTitle));
    }

    // ---- D4 header favourite

    static MainActivity playingFromHistory(String videoId) throws Exception {
        // Callers seed videoId as the only recent video, so history row 0 is that video.
        MainActivity a = startOnPlaylists();
        row(history(a), 0).performClick();
        frame();
        assertEquals(TITLES.get(videoId), playingTitle(a));
        return a;
    }

    @Test
    public void d4_favoriteTogglesThePlayingVideoInACreatedFavoritesPlaylist() throws Exception {
        // No Favorites playlist exists yet; the first favourite click creates one at the front
        // holding the playing video.
        seed(List.of(playlist("p1", "Other", 100)), A);
        MainActivity a = playingFromHistory(A);
        favoriteButton(a).performClick();
        frame();
        assertEquals(Arrays.asList("Favorites", "Other"), titles(playlists(a)));
        assertEquals(List.of(A), ids(playlists(a).get(0).getVideos()));
        assertTrue(favoriteButton(a).isSelected());
        assertRowsMatch(a);

        // A second click removes the video but keeps the now empty Favorites playlist.
        favoriteButton(a).performClick();
        frame();
        assertEquals(Arrays.asList("Favorites", "Other"), titles(playlists(a)));
        assertTrue(playlists(a).get(0).getVideos().isEmpty());
        assertFalse(favoriteButton(a).isSelected());
    }

    @Test
    public void d4_favoriteWithNothingPlayingDoesNothing() {
        MainActivity a = startOnPlaylists();
        // With nothing playing, neither a click nor a long click creates a playlist or opens the
        // save dialog.
        favoriteButton(a).performClick();
        favoriteButton(a).performLongClick();
        assertTrue(playlists(a).isEmpty());
        assertNull(fragment(a, "select_playlist"));
    }

    @Test
    public void d4_longClickOpensSelectPlaylistForThePlayingVideo() throws Exception {
        // Seeded order puts Favorites at position 1, and it already holds A, so the header starts
        // selected.
        seed(List.of(playlist("p1", "Other", 200), playlist("f", "Favorites", 100, A)), A);
        MainActivity a = playingFromHistory(A);
        assertTrue(favoriteButton(a).isSelected());
        favoriteButton(a).performLongClick();
        DialogFragment select = fragment(a, "select_playlist");
        assertEquals(new HashSet<>(List.of(1)), select.getArguments().getSerializable("selected_positions"));
        ((CheckBox) row(select.getDialog().findViewById(R.id.RecyclerView), 1).findViewById(R.id.CheckBox)).performClick();
        select.getDialog().findViewById(R.id.ButtonPositive).performClick();
        frame();
        assertTrue(playlists(a).get(1).getVideos().isEmpty());
        assertFalse(favoriteButton(a).isSelected());
    }
}
