/*
 * Tests of YouTubeDataManager and ApiKeyManager against StubServer, with each listener callback
 * recorded as a string in events. The cases cover calls made without an API key, which fail at
 * once with no request, server errors and dropped connections, and quota errors that mark keys
 * invalid until none is left. They also cover private videos missing from the details response,
 * UTC date parsing, random picks among equally weighted keys, and a refused key fetch. Keys come
 * from giveApiKey and giveApiKeys, and tests that set two keys clear them in finally so the shared
 * ApiKeyManager instance carries nothing over to later tests.
 */
package com.ralladex.handsfreeyoutube.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralladex.handsfreeyoutube.AppTest;
import com.ralladex.handsfreeyoutube.model.Video;
import com.ralladex.handsfreeyoutube.network.ApiKeyManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;
import youtube.api.SearchResults;

public class YouTubeDataApiTest extends AppTest {
    private final List<String> events = new ArrayList<>();
    /**
     * JUnit creates a new instance for each test method, so every test gets its own manager and
     * event list.
     */
    private final YouTubeDataManager manager = new YouTubeDataManager();

    {
        // An instance initializer attaches the listener before any test body runs; search results
        // record only their count.
        manager.setListener(new YouTubeDataManager.SearchListener() {
            @Override public void onSearchResults(Video[] videos) { events.add("results " + videos.length); }
            @Override public void onSearchFailed() { events.add("failed"); }
            @Override public void onDetailsLoaded(Video[] videos) { events.add("details"); }
            @Override public void onMissingKey() { events.add("missing key"); }
        });
    }

    /**
     * Records the id with the view count; likes and dislikes are ignored.
     */
    private final YouTubeDataManager.StatisticsListener statistics = new YouTubeDataManager.StatisticsListener() {
        @Override public void onLoaded(String id, int views, int likes, int dislikes) { events.add(id + " " + views); }
        @Override public void onFailed(String id) { events.add(id + " failed"); }
    };

    @Test
    public void withoutKeyEveryCallFailsWithoutRequest() {
        // With no key, search reports missing key and the other three calls report their own
        // failure, all before returning, since the assertion below does not wait.
        manager.searchVideos("lofi", null, null);
        manager.fetchVideoStatistics("aB3dE5fG7hJ", statistics);
        manager.fetchRelatedVideos("aB3dE5fG7hJ", null, new YouTubeDataManager.RelatedVideosListener() {
            @Override public void onLoaded(Video[] videos) { events.add("related"); }
            @Override public void onFailed() { events.add("related failed"); }
        });
        manager.fetchChannelUploads("UCq3Wq1h8Kd9fT2aZr5xLmNo", new YouTubeDataManager.ChannelUploadsListener() {
            @Override public void onLoaded(ArrayList<Video> videos) { events.add("uploads"); }
            @Override public void onFailed() { events.add("uploads failed"); }
        });
        assertEquals(List.of("missing key", "aB3dE5fG7hJ failed", "related failed", "uploads failed"), events);
        assertTrue(StubServer.requests().isEmpty());
    }

    @Test
    public void searchApiErrorAndDroppedConnectionReportFailed() {
        giveApiKey("key-1");
        // A 500 and a dropped connection both end in onSearchFailed, not in missing key.
        StubServer.setFailure(StubServer.Failure.HTTP_500);
        manager.searchVideos("lofi", null, null);
        waitFor(() -> events.size() == 1);
        StubServer.setFailure(StubServer.Failure.OFFLINE);
        manager.searchVideos("lofi", null, null);
        waitFor(() -> events.size() == 2);
        assertEquals(List.of("failed", "failed"), events);
    }

    @Test
    public void quotaErrorOnTheLastKeyEndsInMissingKey() {
        giveApiKey("key-1");
        // A quota error on the only key marks it invalid, and with no key left the search ends in
        // missing key rather than failed.
        StubServer.exhaustKey("key-1");
        manager.searchVideos("lofi", null, null);
        settle();
        manager.cancelRequests();
        assertEquals(List.of("missing key"), events);
    }

    @Test
    public void quotaOnEveryKeyDuringDetailsMarksEachKeyAndEnds() {
        try {
            // The searches pass; each details request meets a quota error on both keys.
            StubServer.exhaustKey("key-1", "videos");
            // key-1 is exhausted only for the videos path, while key-2 is exhausted for every
            // request.
            StubServer.exhaustKey("key-2");
            giveApiKeys("key-1", "key-2");
            manager.searchVideos("lofi", null, null);
            waitFor(() -> events.size() == 1);
            settle();
            // The details requests have marked both keys invalid, so none is left; the keys are
            // given again before each following call.
            assertNull(ApiKeyManager.getInstance().getKey());
            giveApiKeys("key-1", "key-2");
            manager.fetchChannelUploads("UCq3Wq1h8Kd9fT2aZr5xLmNo", new YouTubeDataManager.ChannelUploadsListener() {
                @Override public void onLoaded(ArrayList<Video> videos) { events.add("uploads"); }
                @Override public void onFailed() { events.add("uploads failed"); }
            });
            // Uploads still load despite the failing details, so the wait is for "uploads", not
            // "uploads failed".
            waitFor(() -> events.contains("uploads"));
            giveApiKeys("key-1", "key-2");
            manager.fetchRelatedVideos("aB3dE5fG7hJ", "10", new YouTubeDataManager.RelatedVideosListener() {
                @Override public void onLoaded(Video[] videos) { events.add("related"); }
                @Override public void onFailed() { events.add("related failed"); }
            });
            waitFor(() -> events.contains("related"));
            assertNull(ApiKeyManager.getInstance().getKey());
        } finally {
            // An empty key list resets the shared ApiKeyManager for the tests that follow.
            giveApiKeys();
        }
    }

    @Test
    public void detailsWithoutAPrivateVideoGoToTheRightVideos() {
        giveApiKey("key-1");
        // The two private videos are left out of the details response, yet the others must still
        // get their own counts by id, while the private ones keep 0 views rather than taking a
        // neighbour's count.
        StubServer.makePrivate("Lk9mN2pQ4rS");
        StubServer.makePrivate("Qe5Rt7Yu9Io");
        Map<String, Integer> views = new HashMap<>();
        manager.fetchRelatedVideos("aB3dE5fG7hJ", null, new YouTubeDataManager.RelatedVideosListener() {
            @Override public void onLoaded(Video[] videos) { for (Video v : videos) views.put(v.getId(), v.getViews()); }
            @Override public void onFailed() { events.add("related failed"); }
        });
        waitFor(() -> views.size() == 4);
        // Related videos give four entries; the uploads of the second channel give three.
        assertEquals(Map.of("Lk9mN2pQ4rS", 0, "Xy7Zw1Vu3Ts", 455102, "Qe5Rt7Yu9Io", 0, "Wq1Az2Sx3Ed", 77410), views);
        views.clear();
        manager.fetchChannelUploads("UCb7Xk2pQ9sV4nR8tY1wE6Zc", new YouTubeDataManager.ChannelUploadsListener() {
            @Override public void onLoaded(ArrayList<Video> videos) { for (Video v : videos) views.put(v.getId(), v.getViews()); }
            @Override public void onFailed() { events.add("uploads failed"); }
        });
        waitFor(() -> views.size() == 3);
        assertEquals(Map.of("Xy7Zw1Vu3Ts", 455102, "Qe5Rt7Yu9Io", 0, "Wq1Az2Sx3Ed", 77410), views);
    }

    @Test
    public void publishedTimesAreUtcAndThumbnailSizesMayBeMissing() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            // A default zone other than UTC shows that parseDate reads the trailing Z as UTC; the
            // original zone is restored in finally.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            assertEquals(Instant.parse("2023-03-14T08:00:00Z").toEpochMilli(),
                    YouTubeDataManager.parseDate("2023-03-14T08:00:00Z").getTimeInMillis());
        } finally {
            TimeZone.setDefault(zone);
        }
        // Only a high thumbnail is present, and parsing must not fail on the sizes that are
        // missing.
        SearchResults results = new SearchResults("{\"items\":[{\"id\":{\"videoId\":\"aB3dE5fG7hJ\"},"
                + "\"snippet\":{\"thumbnails\":{\"high\":{\"url\":\"h.jpg\"}}}}]}");
        assertEquals("h.jpg", results.get(0).getSnippet().getThumbnails().getHighThumbnail().getUrl());
        // Two videos with the same id but a different second argument collapse into one HashSet
        // entry, so equality and hashing go by id.
        assertEquals(1, new HashSet<>(List.of(new Video("aB3dE5fG7hJ", "a"),
                new Video("aB3dE5fG7hJ", "b"))).size());
    }

    @Test
    public void statisticsOfUnknownVideoFail() {
        giveApiKey("key-1");
        manager.fetchVideoStatistics("aB3dE5fG7hJ", statistics);
        manager.fetchVideoStatistics("noSuchVideo", statistics);
        waitFor(() -> events.size() == 2);
        // containsAll is used because the two requests may complete in either order.
        assertTrue(events.containsAll(List.of("aB3dE5fG7hJ 1843221", "noSuchVideo failed")));
    }

    @Test
    public void everyKeyOfEqualWeightGetsPicked() {
        try {
            giveApiKeys("key-1", "key-2");
            Set<String> picked = new HashSet<>();
            // Marking a key that is not in the list only picks again.
            for (int i = 0; i < 60; i++) {
                ApiKeyManager.getInstance().markKeyInvalid("key-0");
                picked.add(ApiKeyManager.getInstance().getKey());
            }
            assertEquals(Set.of("key-1", "key-2"), picked);
        } finally {
            giveApiKeys();
        }
    }

    @Test
    public void refusedKeyFetchLeavesNoKey() {
        // No keys are given beforehand; after the refused fetch there must be no key and nothing
        // stored in the "api" preferences.
        ApiKeyManager.getInstance().fetchKeys();
        // Waits until the request is logged, then settle() lets the reply be handled before the
        // checks.
        waitFor(() -> StubServer.requests().stream().anyMatch(r -> r.contains("/getkeys.php")));
        settle();
        assertNull(ApiKeyManager.getInstance().getKey());
        assertTrue(RuntimeEnvironment.getApplication()
                .getSharedPreferences("api", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
