package com.ralladex.handsfreeyoutube.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralladex.handsfreeyoutube.AppTest;
import com.ralladex.handsfreeyoutube.model.Video;
import com.ralladex.handsfreeyoutube.network.ApiKeyManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

public class YouTubeDataApiTest extends AppTest {
    private final List<String> events = new ArrayList<>();
    private final YouTubeDataManager manager = new YouTubeDataManager();

    {
        manager.setListener(new YouTubeDataManager.SearchListener() {
            @Override public void onSearchResults(Video[] videos) { events.add("results " + videos.length); }
            @Override public void onSearchFailed() { events.add("failed"); }
            @Override public void onDetailsLoaded(Video[] videos) { events.add("details"); }
            @Override public void onMissingKey() { events.add("missing key"); }
        });
    }

    private final YouTubeDataManager.StatisticsListener statistics = new YouTubeDataManager.StatisticsListener() {
        @Override public void onLoaded(String id, int views, int likes, int dislikes) { events.add(id + " " + views); }
        @Override public void onFailed(String id) { events.add(id + " failed"); }
    };

    @Test
    public void withoutKeyEveryCallFailsWithoutRequest() {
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
        StubServer.exhaustKey("key-1");
        manager.searchVideos("lofi", null, null);
        settle();
        manager.cancelRequests();
        assertEquals(List.of("missing key"), events);
    }

    @Test
    public void statisticsOfUnknownVideoFail() {
        giveApiKey("key-1");
        manager.fetchVideoStatistics("aB3dE5fG7hJ", statistics);
        manager.fetchVideoStatistics("noSuchVideo", statistics);
        waitFor(() -> events.size() == 2);
        assertTrue(events.containsAll(List.of("aB3dE5fG7hJ 1843221", "noSuchVideo failed")));
    }

    @Test
    public void refusedKeyFetchLeavesNoKey() {
        ApiKeyManager.getInstance().fetchKeys();
        waitFor(() -> StubServer.requests().stream().anyMatch(r -> r.contains("/getkeys.php")));
        settle();
        assertNull(ApiKeyManager.getInstance().getKey());
        assertTrue(RuntimeEnvironment.getApplication()
                .getSharedPreferences("api", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
