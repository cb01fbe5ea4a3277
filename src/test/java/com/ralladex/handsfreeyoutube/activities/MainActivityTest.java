/*
 * Drives MainActivity under Robolectric through start-up and browsing. It covers restoring saved
 * state, the start screen's categories and strips, category and search result sections, the
 * category chooser, and the update and offline dialogs. It also provides the static helpers that
 * MainActivityPlayTest imports: launching the activity, finding sections and strips, collecting
 * visible texts, waiting for bound list rows, and reading the player's loaded video id. Network
 * answers come from StubServer. Its setFailure and setAppConfig calls change what later requests
 * get, and requests() and usageReports() record what the app sent.
 */
package com.ralladex.handsfreeyoutube.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.youtube.player.StandInYouTubePlayer;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.AppPreferences;
import com.ralladex.handsfreeyoutube.AppTest;
import com.ralladex.handsfreeyoutube.data.VideoSummary;
import com.ralladex.handsfreeyoutube.model.Video;
import com.ralladex.handsfreeyoutube.network.ApiKeyManager;
import com.ralladex.handsfreeyoutube.views.HorizontalVideosView;
import com.ralladex.handsfreeyoutube.views.RecentHistoryItemView;
import com.ralladex.handsfreeyoutube.views.SectionsView;
import com.ralladex.handsfreeyoutube.views.StartScreenView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** Start and browse jobs (A1-A5, A7-A10) through MainActivity. */
public class MainActivityTest extends AppTest {

    /**
     * Builds MainActivity and takes it through create, start and resume. Callers keep the returned
     * controller when they later need to pause or stop the activity.
     */
    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SectionsView sections(MainActivity a) {
        return a.findViewById(R.id.sections_view);
    }

    /**
     * Collects the text of every visible TextView under view in a depth-first walk, parents before
     * children. A view that is not VISIBLE, whether INVISIBLE or GONE, adds nothing and neither do
     * its descendants, so text in hidden sections never matches. For a section, the first entry is
     * its topmost visible text, which tests treat as the title. An empty list means view itself is
     * hidden or holds no text.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Casts without a check, so a view that is not a TextView throws ClassCastException.
     */
    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * RecyclerView binds rows only after its data arrives and layout runs.
     * findViewHolderForAdapterPosition returns null until then, so this waits for a holder at
     * position before returning its item view.
     */
    static View itemAt(RecyclerView list, int position) {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Picks one of the start screen's two horizontal strips: true for top videos, false for
     * trending.
     */
    static RecyclerView strip(MainActivity a, boolean top) {
        StartScreenView s = sections(a).getStartScreen();
        HorizontalVideosView v = top ? s.getHorizontalVideosViewTopVideos() : s.getHorizontalVideosViewTrendingVideos();
        return v.getRecyclerView();
    }

    /**
     * Relies on the first top-video row being a RecentHistoryItemView; the cast fails for any
     * other item view.
     */
    static Video firstTopVideo(MainActivity a) {
        return ((RecentHistoryItemView) itemAt(strip(a, true), 0)).getVideo();
    }

    /**
     * Reads the private videoId field of the most recently created player by reflection. A missing
     * field or a failed access becomes an AssertionError, so the test fails with the cause
     * attached. If no player exists yet, Field.get receives null for an instance field and throws
     * NullPointerException.
     */
    static String playingId() {
        try {
            Field f = StandInYouTubePlayer.class.getDeclaredField("videoId");
            f.setAccessible(true);
            return (String) f.get(StandInYouTubePlayer.getLastCreated());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * True when any request StubServer recorded contains part as a substring, so a path piece or
     * query fragment is enough.
     */
    static boolean requested(String part) {
        return StubServer.requests().stream().anyMatch(r -> r.contains(part));
    }

    /**
     * Keeps list order, so assertions compare categories position by position.
     */
    private static List<String> ids(List<VideoSummary> categories) {
        return categories.stream().map(VideoSummary::getId).collect(Collectors.toList());
    }

    @Test
    public void startFetchesKeysConfigAndReportAndRestoresSavedState() {
        // Seeds a saved current video and a recent list before launch so the restore path has
        // something to load. commit() writes synchronously, so the values exist when the activity
        // reads them.
        context().getSharedPreferences("prefs", 0).edit().putString("current_video_id", "Xy7Zw1Vu3Ts")
                .putString("current_video_title", "Cello Suite").putInt("current_video_millis", 42000).commit();
        context().getSharedPreferences("app_state", 0).edit().putString("app_state",
                "{\"recent_videos\":[{\"id\":\"Lk9mN2pQ4rS\",\"title\":\"Lofi Coffee Shop Mix\"}]}").commit();
        MainActivity a = launch().get();
        // Start-up must issue the keys fetch and the config fetch, and send at least one usage
        // report.
        waitFor(() -> requested("getkeys.php") && requested("/config.json") && !StubServer.usageReports().isEmpty());
        settle();
        assertNull(ApiKeyManager.getInstance().getKey());
        assertEquals("Cello Suite", text(a.findViewById(R.id.VideoTitle)));
        // The restored video is loaded into the player and, as the last assertion checks,
        // positioned at the saved 42000 ms.
        waitFor(() -> "Xy7Zw1Vu3Ts".equals(playingId()));
        shadowOf(a).clickMenuItem(R.id.action_playlists);
        // The recent list seeded in app_state shows up in the Playlists section.
        waitFor(() -> texts(sections(a).getPlaylistsView()).contains("Lofi Coffee Shop Mix"));
        assertEquals(42000, StandInYouTubePlayer.getLastCreated().getCurrentTimeMillis());
    }

    @Test
    public void startScreenShowsCategoriesAndFilledStrips() {
        MainActivity a = launch().get();
        // This is the category order on a start with no saved order.
        assertEquals(List.of("10", "20", "17", "23", "26", "28"), ids(sections(a).getStartScreen().videoCategories));
        waitFor(() -> texts(strip(a, false)).contains("Top 10 Goals of the Season")
                && texts(strip(a, true)).contains("Lofi Beats to Study To - Rainy Window"));
        ImageView thumb = itemAt(strip(a, false), 0).findViewById(R.id.VideoThumbnail);
        // Thumbnails arrive after the row's text, so the drawable is waited for separately.
        waitFor(() -> thumb.getDrawable() != null);
    }

    @Test
    public void categoryTapShowsTitleAndVideosOrLoaderError() {
        MainActivity a = launch().get();
        View section = sections(a).getSectionSearchResults();
        itemAt(sections(a).getStartScreen(), 1).performClick();
        assertEquals(View.VISIBLE, section.getVisibility());
        waitFor(() -> texts(section).contains("Lofi Coffee Shop Mix"));
        // The section's first visible text is the category title.
        assertEquals("Music", texts(section).get(0));
        // From here the server answers HTTP 500. Calling onVideoClicked directly repeats a
        // category load, so the section must show the loader's error text.
        StubServer.setFailure(StubServer.Failure.HTTP_500);
        a.onVideoClicked(sections(a).getStartScreen().videoCategories.get(1));
        waitFor(() -> texts(section).contains("Wrong response code"));
    }

    @Test
    public void secondCategoryTapShowsItsOwnTitle() {
        MainActivity a = launch().get();
        View section = sections(a).getSectionSearchResults();
        a.onVideoClicked(sections(a).getStartScreen().videoCategories.get(0));
        waitFor(() -> texts(section).contains("Lofi Coffee Shop Mix"));
        // A second category must replace both the title and the videos of the first.
        a.onVideoClicked(sections(a).getStartScreen().videoCategories.get(1));
        waitFor(() -> texts(section).contains("Retro Console Unboxing"));
        assertEquals("Gaming", texts(section).get(0));
    }

    @Test
    public void movedCategoryIsSavedOnPauseAndUsedOnNextStart() {
        ActivityController<MainActivity> first = launch();
        StartScreenView s = sections(first.get()).getStartScreen();
        ((DraggableItemAdapter<?>) s.adapter).onMoveItem(1, 3);
        // Pausing saves the changed order, and the next launch reads it back.
        first.pause().stop();
        // The call above moves adapter position 1 to position 3, as a drag would. The expected
        // list is the start order with "10" moved from first to third place, and both the stored
        // preference and a fresh start screen must match it.
        List<String> moved = List.of("20", "17", "10", "23", "26", "28");
        assertEquals(moved, new AppPreferences(context()).getVideoCategoriesOrder());
        assertEquals(moved, ids(sections(launch().get()).getStartScreen().videoCategories));
    }

    @Test
    public void chosenCategoriesAreSavedAndReported() throws Exception {
        ActivityController<MainActivity> first = launch();
        View select = first.get().findViewById(R.id.select_categories);
        // On a start with nothing chosen, the category chooser is shown.
        assertEquals(View.VISIBLE, select.getVisibility());
        // The start-up report comes first. The report checked below is the later one that carries
        // freebase_topics.
        waitFor(() -> !StubServer.usageReports().isEmpty());
        RecyclerView chips = select.findViewById(R.id.recyclerView);
        // Chips 0 and 2 are chosen, which must save ids "10" and "17" in that order.
        itemAt(chips, 0).performClick();
        itemAt(chips, 2).performClick();
        select.findViewById(R.id.button).performClick();
        assertEquals(List.of("10", "17"), AppPreferences.getSelectedVideoCategories(context()));
        assertEquals(View.GONE, select.getVisibility());
        waitFor(() -> StubServer.usageReports().stream().anyMatch(r -> r.contains("freebase_topics")));
        String report = StubServer.usageReports().stream().filter(r -> r.contains("freebase_topics")).findFirst().get();
        assertEquals("[\"10\",\"17\"]", new JSONObject(report).getJSONArray("freebase_topics").toString());
        first.pause().stop();
        // Once categories are chosen, the chooser stays hidden on the next start.
        assertEquals(View.GONE, launch().get().findViewById(R.id.select_categories).getVisibility());
    }

    @Test
    public void searchShowsSuggestionsRecentQueriesAndResults() {
        // A key is set so the search runs, instead of showing the missing-key message checked in
        // the next test.
        giveApiKey("test-key");
        MainActivity a = launch().get();
        View search = a.findViewById(R.id.search_view);
        EditText input = search.findViewById(R.id.searchInput);
        shadowOf(a).clickMenuItem(R.id.action_search);
        assertEquals(View.VISIBLE, search.getVisibility());
        input.setText("lofi");
        waitFor(() -> texts(search.findViewById(R.id.suggestionList)).contains("lofi coffee shop mix"));
        // IME_ACTION_SEARCH submits the query. The search view closes and the results section
        // opens with the query as its title.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View section = sections(a).getSectionSearchResults();
        assertEquals(View.GONE, search.getVisibility());
        assertEquals(View.VISIBLE, section.getVisibility());
        waitFor(() -> texts(section).contains("Lofi Beats to Study To - Rainy Window"));
        assertEquals("lofi", texts(section).get(0));
        shadowOf(a).clickMenuItem(R.id.action_search);
        // On reopening, the submitted query is listed first under the Recent heading, ahead of
        // fetched suggestions.
        input.setText("lo");
        waitFor(() -> texts(search.findViewById(R.id.suggestionList)).containsAll(List.of("lofi", "lofi beats")));
        assertEquals(List.of(a.getString(R.string.Search_Recent), "lofi"),
                texts(search.findViewById(R.id.suggestionList)).subList(0, 2));
        // A prefix that no longer matches must drop the earlier suggestion.
        input.setText("lozz");
        waitFor(() -> !texts(search.findViewById(R.id.suggestionList)).contains("lofi beats"));
    }

    @Test
    public void searchMessagesForMissingKeyAndFailureAndBlankQueryNotSubmitted() {
        MainActivity a = launch().get();
        View search = a.findViewById(R.id.search_view);
        EditText input = search.findViewById(R.id.searchInput);
        View section = sections(a).getSectionSearchResults();
        shadowOf(a).clickMenuItem(R.id.action_search);
        input.setText("   ");
        // A whitespace-only query is not submitted, so the results section stays hidden.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.GONE, section.getVisibility());
        shadowOf(a).clickMenuItem(R.id.action_search);
        input.setText("lofi");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // With no key set, the search section shows the missing-key message.
        waitFor(() -> texts(section).contains(a.getString(R.string.Search_MissingKey)));
        giveApiKey("test-key");
        StubServer.setFailure(StubServer.Failure.HTTP_500);
        // onSubmit is called directly to run a second search against the failing server.
        a.onSubmit("cello");
        waitFor(() -> texts(section).contains(a.getString(R.string.Search_Failed)));
    }

    @Test
    public void channelVideosOptionShowsTheChannelUploads() {
        giveApiKey("test-key");
        MainActivity a = launch().get();
        a.onVideoOptionsClick(firstTopVideo(a), R.id.action_channel_videos);
        View section = sections(a).getSectionChannelVideos();
        assertEquals(View.VISIBLE, section.getVisibility());
        waitFor(() -> texts(section).contains("Lofi Coffee Shop Mix"));
        assertEquals("Lakeside Lofi", texts(section).get(0));
    }

    @Test
    public void updateDialogOnlyBelowMinimumVersions() {
        // Each pair goes to StubServer.setAppConfig. messages holds the dialog text expected for
        // the pair at the same index, or null where no dialog may appear.
        int[][] configs = {{31, 31}, {20, 31}, {20, 25}};
        Integer[] messages = {R.string.Update_Required, R.string.Update_Recommended, null};
        for (int i = 0; i < configs.length; i++) {
            // Clears dialogs from the previous round so getLatestDialog sees only this launch's.
            ShadowDialog.reset();
            StubServer.setAppConfig(configs[i][0], configs[i][1]);
            // Counting config fetches before launch lets the wait end only after this launch's own
            // request, not one from an earlier round.
            long before = configFetches();
            MainActivity a = launch().get();
            waitFor(() -> configFetches() > before);
            settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(messages[i] == null ? null : a.getString(messages[i]),
                    dialog == null ? null : text(dialog.findViewById(android.R.id.message)));
        }
    }

    private static long configFetches() {
        return StubServer.requests().stream().filter(r -> r.contains("/config.json")).count();
    }

    @Test
    public void offlineDialogTryAgainLoadsTheStrips() {
        // With OFFLINE set, the start-up loads fail and the activity shows a dialog fragment
        // tagged "offline".
        StubServer.setFailure(StubServer.Failure.OFFLINE);
        MainActivity a = launch().get();
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("offline") != null);
        settle();
        // The network is restored before Try again is pressed, so the retry can succeed.
        StubServer.setFailure(StubServer.Failure.NONE);
        Dialog dialog = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("offline")).getDialog();
        dialog.findViewById(R.id.button_try_again).performClick();
        waitFor(() -> texts(strip(a, false)).contains("Top 10 Goals of the Season")
                && texts(strip(a, true)).contains("Lofi Beats to Study To - Rainy Window"));
        settle();
        // After a successful retry, the offline dialog fragment is removed.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("offline"));
    }
}
