/*
 * Covers importing a playlist from a shared YouTube link, backup, restore and sync through Google
 * Sign-In against StubServer, and migration of an older favourites list kept in preferences. It
 * also checks that playlists, history and the current video survive a pause and restart. Tests
 * seed state with PlaylistsTest helpers, start MainActivity, act through popups, header buttons
 * and rows, and compare the activity's playlists and rows with expected ids and titles. Sign-in
 * results are fed back through Robolectric's activity-result shadow. The server side is checked
 * through StubServer's stored playlists, issued tokens and request log.
 */
package com.ralladex.handsfreeyoutube.activities;

import static com.ralladex.handsfreeyoutube.activities.PlaylistsTest.A;
import static com.ralladex.handsfreeyoutube.activities.PlaylistsTest.B;
import static com.ralladex.handsfreeyoutube.activities.PlaylistsTest.TITLES;
import static com.ralladex.handsfreeyoutube.activities.PlaylistsTest.assertRowsMatch;
import static com.ralladex.handsfreeyoutube.activities.PlaylistsTest.dialog;
import static com.ralladex.handsfreeyoutube.activities.PlaylistsTest.enterNewPlaylist;
import static com.ralladex.handsfreeyoutube.activities.PlaylistsTest.fragment;
import static com.ralladex.handsfreeyoutube.activities.PlaylistsTest.frame;
import static com.ralladex.handsfreeyoutube.activities.PlaylistsTest.history;
import static com.ralladex.handsfreeyoutube.activities.PlaylistsTest.ids;
import static com.ralladex.handsfreeyoutube.activities.PlaylistsTest.playingTitle;
import static com.ralladex.handsfreeyoutube.activities.PlaylistsTest.playlist;
import static com.ralladex.handsfreeyoutube.activities.PlaylistsTest.playlists;
import static com.ralladex.handsfreeyoutube.activities.PlaylistsTest.playlistsView;
import static com.ralladex.handsfreeyoutube.activities.PlaylistsTest.popup;
import static com.ralladex.handsfreeyoutube.activities.PlaylistsTest.row;
import static com.ralladex.handsfreeyoutube.activities.PlaylistsTest.seed;
import static com.ralladex.handsfreeyoutube.activities.PlaylistsTest.startOnPlaylists;
import static com.ralladex.handsfreeyoutube.activities.PlaylistsTest.text;
import static com.ralladex.handsfreeyoutube.activities.PlaylistsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.AppTest;
import com.ralladex.handsfreeyoutube.dialogs.ImportYouTubePlaylistDialog;
import com.ralladex.handsfreeyoutube.views.FavoritesView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** D5–D8: import, sync/backup/restore, legacy favourites and state across restarts. */
public class PlaylistsSyncTest extends AppTest {
    /**
     * StubServer answers for this playlist id. STUDY_VIDEOS lists the ids the import must produce,
     * in that order.
     */
    private static final String STUDY = "PLx7Kq2Lm9Np4Rt6Vw8Yz1Ab3Cd5Ef7GhJ";
    private static final List<String> STUDY_VIDEOS = Arrays.asList("aB3dE5fG7hJ", "Lk9mN2pQ4rS", "Xy7Zw1Vu3Ts",
            "Qe5Rt7Yu9Io", "Rt2Yu4Io6Pa", "Wq1Az2Sx3Ed", "Df9Gh1Jk3Lz", "Cv4Bn6Mq8We");
    /**
     * The id token signInResult hands back; StubServer stores and looks up backups under it.
     */
    private static final String ID_TOKEN = "id-token-1";

    /**
     * Clears sign-in left by an earlier test, so backup tests start signed out and must go through
     * the sign-in activity.
     */
    @Before
    public void signOut() {
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
    }

    /**
     * Builds the intent another app sends when sharing text to this one.
     */
    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text);
    }

    /**
     * A successful sign-in result carrying user id, id token and server auth code. The
     * rejected-code test overrides the code.
     */
    private static Intent signInResult() {
        return new Intent().putExtra(GoogleSignInResult.EXTRA_ID, "user-1")
                .putExtra(GoogleSignInResult.EXTRA_ID_TOKEN, ID_TOKEN)
                .putExtra(GoogleSignInResult.EXTRA_SERVER_AUTH_CODE, "code-1");
    }

    /**
     * The backup/restore and sync buttons sit in the playlists list's row at position 1, so ids
     * are looked up there.
     */
    private static View header(MainActivity a, int id) {
        return row(playlistsView(a), 1).findViewById(id);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    // ---- D5 import

    @Test
    public void d5_sharedPlaylistLinkImportsAllItsVideos() {
        giveApiKey("test-key");
        // Launching with the share intent must open the import dialog tagged "import_playlist".
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                share("https://www.youtube.com/playlist?list=" + STUDY)).setup().get();
        Dialog d = dialog(a, "import_playlist");
        // The dialog looks the playlist up first, then shows its ask layout naming it.
        waitFor(() -> d.findViewById(R.id.LayoutImportAsk).getVisibility() == View.VISIBLE);
        assertTrue(text(d.findViewById(R.id.LayoutImportAsk), R.id.TextViewImportAsk).contains("Study Session Favourites"));

        d.findViewById(R.id.ButtonImportPlaylistOk).performClick();
        waitFor(() -> !playlists(a).isEmpty());
        assertEquals(List.of("Study Session Favourites"), titles(playlists(a)));
        assertEquals(STUDY_VIDEOS, ids(playlists(a).get(0).getVideos()));
        // The eight items must come from exactly two playlistItems requests, a count this test
        // pins.
        assertEquals(2, StubServer.requests().stream().filter(r -> r.contains("/youtube/v3/playlistItems")).count());
        assertEquals(View.VISIBLE, playlistsView(a).getVisibility());
        // On completion the playlists screen matches the new data and the dialog fragment is gone.
        assertRowsMatch(a);
        assertNull(fragment(a, "import_playlist"));
    }

    @Test
    public void d5_onlyAPlaylistLinkSharedToTheRunningActivityOpensTheImport() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // A video link delivered to the running activity opens no import. A playlist link does,
        // with the id taken from its list parameter.
        c.newIntent(share("https://www.youtube.com/watch?v=" + A));
        assertNull(fragment(c.get(), "import_playlist"));
        c.newIntent(share("https://www.youtube.com/playlist?list=" + STUDY));
        assertEquals(STUDY, ((ImportYouTubePlaylistDialog) fragment(c.get(), "import_playlist")).playlistId);
    }

    // ---- D6 sync, backup, restore

    @Test
    public void d6_backupSignsInExchangesTheCodeAndStoresThePlaylists() throws Exception {
        seed(List.of(playlist("p1", "Mix", 100, A)));
        MainActivity a = startOnPlaylists();
        // Choosing Backup while signed out starts the Google sign-in activity for a result.
        popup(header(a, R.id.ButtonBackupRestorePlaylist), R.id.ActionBackup);
        ShadowActivity.IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.intent.getAction());

        // Delivering RESULT_OK leads to the code exchange and upload. The wait ends once the
        // server holds playlists under the id token.
        shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_OK, signInResult());
        waitFor(() -> StubServer.storedPlaylists(ID_TOKEN) != null);
        // The server issued an access token for the signed-in user.
        assertTrue(StubServer.issuedAccessTokens().containsValue("user-1"));
        JSONArray stored = new JSONArray(StubServer.storedPlaylists(ID_TOKEN));
        assertEquals(1, stored.length());
        assertEquals("Mix", stored.getJSONObject(0).getString("title"));
        assertEquals(A, stored.getJSONObject(0).getJSONArray("videos").getJSONObject(0).getString("id"));
        assertEquals(a.getString(R.string.PlaylistsSaved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void d6_cancelledSignInReportsFailureAndStoresNothing() throws Exception {
        seed(List.of(playlist("p1", "Mix", 100)));
        MainActivity a = startOnPlaylists();
        popup(header(a, R.id.ButtonBackupRestorePlaylist), R.id.ActionBackup);
        // A cancelled sign-in must give the failure toast, with no token issued and nothing
        // stored.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent());
        settle();
        assertEquals(a.getString(R.string.SignInFailed), ShadowToast.getTextOfLatestToast());
        assertTrue(StubServer.issuedAccessTokens().isEmpty());
        assertNull(StubServer.storedPlaylists(ID_TOKEN));
    }

    @Test
    public void d6_rejectedAuthCodeReportsFailureAndStoresNothing() throws Exception {
        seed(List.of(playlist("p1", "Mix", 100)));
        MainActivity a = startOnPlaylists();
        popup(header(a, R.id.ButtonBackupRestorePlaylist), R.id.ActionBackup);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                signInResult().putExtra(GoogleSignInResult.EXTRA_SERVER_AUTH_CODE, "invalid-code"));
        waitFor(() -> StubServer.requests().stream().anyMatch(r -> r.contains("/auth.php")));
        settle();
        assertEquals(a.getString(R.string.SignInFailed), ShadowToast.getTextOfLatestToast());
        assertNull(StubServer.storedPlaylists(ID_TOKEN));
    }

    @Test
    public void d6_restoreWhenSignedInReplacesLocalPlaylistsWithStoredOnes() throws Exception {
        // Run before launch so that, as the null check below expects, Restore goes ahead without
        // starting a sign-in activity.
        Auth.GoogleSignInApi.getSignInResultFromIntent(signInResult());
        // The server holds Remote and the device holds Local; restore must leave only Remote.
        StubServer.storePlaylists(ID_TOKEN, new JSONArray().put(playlist("r", "Remote", 100, B)).toString());
        seed(List.of(playlist("l", "Local", 200)));
        MainActivity a = startOnPlaylists();
        popup(header(a, R.id.ButtonBackupRestorePlaylist), R.id.ActionRestore);
        waitFor(() -> titles(playlists(a)).equals(List.of("Remote")));
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals(List.of(B), ids(playlists(a).get(0).getVideos()));
        assertRowsMatch(a);
    }

    @Test
    public void d6_syncMergesStoredPlaylistsAndSavesTheUnion() throws Exception {
        Auth.GoogleSignInApi.getSignInResultFromIntent(signInResult());
        // Shared exists on both sides, Local only on the device and Remote only on the server.
        StubServer.storePlaylists(ID_TOKEN, new JSONArray().put(playlist("s", "Shared", 100))
                .put(playlist("r", "Remote", 100)).toString());
        seed(List.of(playlist("l", "Local", 200), playlist("s", "Shared", 100)));
        MainActivity a = startOnPlaylists();
        header(a, R.id.ButtonSyncPlaylist).performClick();
        waitFor(() -> playlists(a).size() == 3);
        // The merge keeps local order and then appends server-only playlists, so Shared appears
        // once. The union of three is written back.
        assertEquals(List.of("Local", "Shared", "Remote"), titles(playlists(a)));
        waitFor(() -> StubServer.storedPlaylists(ID_TOKEN).contains("Local"));
        assertEquals(3, new JSONArray(StubServer.storedPlaylists(ID_TOKEN)).length());
        assertRowsMatch(a);
    }

    // ---- D7 legacy favourites

    private static void legacyFavorites(String... ids) {
        // Writes the older favourites format under favorite_videos in prefs: a JSON array of
        // objects holding only video_id.
        JSONArray legacy = new JSONArray();
        for (String id : ids) legacy.put(new JSONObject(Map.of("video_id", id)));
        prefs().edit().putString("favorite_videos", legacy.toString()).commit();
    }

    @Test
    public void d7_legacyFavoritesBecomeTheFavoritesPlaylist() {
        legacyFavorites(A, B);
        // A key is needed: the next tests show the list is kept without one, and titles here come
        // from the video lookup.
        giveApiKey("test-key");
        MainActivity a = startOnPlaylists();
        waitFor(() -> !playlists(a).isEmpty());
        assertEquals(List.of("Favorites"), titles(playlists(a)));
        assertEquals(List.of(A, B), ids(playlists(a).get(0).getVideos()));
        assertEquals(TITLES.get(B), playlists(a).get(0).getVideos().get(1).getTitle());
        // After a successful migration the old entry is removed.
        assertFalse(prefs().contains("favorite_videos"));
        assertRowsMatch(a);
    }

    @Test
    public void d7_legacyFavoritesJoinAnExistingFavoritesPlaylistWithoutDuplicates() throws Exception {
        // Favorites already holds the first legacy id, so the migration must append only the other
        // one.
        seed(List.of(playlist("o", "Other", 200), playlist("f", "Favorites", 100, A)));
        legacyFavorites(A, B);
        giveApiKey("test-key");
        MainActivity a = startOnPlaylists();
        // Waits on the second playlist, since Other keeps first place.
        waitFor(() -> playlists(a).get(1).getVideos().size() == 2);
        assertEquals(List.of("Other", "Favorites"), titles(playlists(a)));
        assertEquals(List.of(A, B), ids(playlists(a).get(1).getVideos()));
        assertFalse(prefs().contains("favorite_videos"));
    }

    @Test
    public void d7_withoutAKeyOrOnAnApiErrorTheLegacyListIsKeptForLater() {
        legacyFavorites(A);
        MainActivity a = startOnPlaylists();
        // Without a key nothing is migrated, and the legacy list is kept for a later start.
        settle();
        assertTrue(playlists(a).isEmpty());
        assertTrue(prefs().contains("favorite_videos"));
        giveApiKey("test-key");
        StubServer.setFailure(StubServer.Failure.HTTP_500);
        MainActivity b = startOnPlaylists();
        // With a key but a failing server, the video lookup is tried and fails; the legacy list
        // must survive that too.
        waitFor(() -> StubServer.requests().stream().anyMatch(r -> r.contains("/youtube/v3/videos?")));
        settle();
        assertTrue(playlists(b).isEmpty());
        assertTrue(prefs().contains("favorite_videos"));
    }

    // ---- D8 state across restarts

    @Test
    public void d8_playlistsRecentAndCurrentVideoComeBackAfterPause() throws Exception {
        seed(List.of(playlist("p1", "Mix", 100, A, B)));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // Opens Playlists directly through onOptionsItemSelected with a menu item built in the
        // test.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_playlists));
        enterNewPlaylist(a, "Keep");
        // The two row clicks must leave a video playing; after the restart the assertions expect
        // the second one seeded into Mix.
        row(playlistsView(a), 3).performClick();
        row(a.<FavoritesView>findViewById(R.id.FavoritesView), 2).performClick();
        frame();
        // Pausing is what persists playlists, history and the current video; the second start
        // reads them back.
        c.pause();

        MainActivity b = startOnPlaylists();
        // The newly created playlist is listed ahead of the seeded one.
        assertEquals(List.of("Keep", "Mix"), titles(playlists(b)));
        assertEquals(List.of(A, B), ids(playlists(b).get(1).getVideos()));
        assertEquals(1, history(b).getAdapter().getItemCount());
        assertEquals(TITLES.get(B), text(row(history(b), 0), R.id.VideoTitle));
        assertEquals(TITLES.get(B), playingTitle(b));
    }
}
