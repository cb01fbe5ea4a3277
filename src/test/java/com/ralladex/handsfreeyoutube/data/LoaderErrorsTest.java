/*
 * Tests of error handling in the trending, top charts and category loaders and in AppConfigChecker
 * against StubServer, whose failure mode and request log each test sets and reads. Each loader
 * callback is turned into a string in events, either an error marker or the received ids joined in
 * order, so one list assertion checks both outcome and order. Some tests build an HttpResponse
 * through its private constructor and pass it to handleResponse directly, exercising parsing
 * without the network. Category errors carry a message, and those messages themselves become the
 * events.
 */
package com.ralladex.handsfreeyoutube.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralladex.handsfreeyoutube.AppTest;
import com.ralladex.handsfreeyoutube.config.AppConfigChecker;
import com.ralladex.handsfreeyoutube.http.HttpResponse;
import com.ralladex.handsfreeyoutube.model.Video;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

public class LoaderErrorsTest extends AppTest {
    /**
     * One entry per callback in arrival order; tests poll its size with waitFor because loads
     * complete asynchronously.
     */
    private final List<String> events = new ArrayList<>();

    private static HttpResponse response(int status, String body) throws ReflectiveOperationException {
        // The (int, String) constructor is private, so it is opened with setAccessible to build
        // responses with a chosen status and body.
        Constructor<HttpResponse> c = HttpResponse.class.getDeclaredConstructor(int.class, String.class);
        c.setAccessible(true);
        return c.newInstance(status, body);
    }

    private static List<String> catalogue(String list) throws JSONException {
        // Expected ids come from the stub server's own catalogue JSON for the named list, so the
        // fixture's ids need not be repeated here.
        JSONArray ids = new JSONObject(StubServer.catalogueJson()).getJSONArray(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) out.add(ids.getString(i));
        return out;
    }

    private void record(List<Video> videos) {
        events.add(videos.stream().map(Video::getId).collect(Collectors.joining(",")));
    }

    private static long requestsTo(String path) {
        // Counts logged requests whose text contains path, used to prove that a repeat load did
        // not reach the network.
        return StubServer.requests().stream().filter(r -> r.contains(path)).count();
    }

    private TrendingVideosLoader trending() {
        TrendingVideosLoader loader = new TrendingVideosLoader();
        loader.setCallback(new TrendingVideosLoader.TrendingCallback() {
            @Override public void onError() { events.add("error"); }
            @Override public void onSuccess(ArrayList<Video> videos) { record(videos); }
        });
        return loader;
    }

    private TopChartsLoader topCharts() {
        TopChartsLoader loader = new TopChartsLoader();
        loader.setCallback(new TopChartsLoader.TopChartsCallback() {
            @Override public void onError() { events.add("error"); }
            @Override public void onSuccess(ArrayList<Video> videos) { record(videos); }
        });
        return loader;
    }

    private CategoryVideosLoader category() {
        CategoryVideosLoader loader = new CategoryVideosLoader();
        loader.setCallback(new CategoryVideosLoader.CategoryCallback() {
            @Override public void onError(String message) { events.add(message); }
            @Override public void onSuccess(ArrayList<Video> videos) { record(videos); }
        });
        return loader;
    }

    @Test
    public void trendingFailuresAreNotCachedButSuccessIs() throws JSONException {
        TrendingVideosLoader loader = trending();
        // Two failing loads, then a success; since failures must not be cached, each load sends a
        // new request.
        StubServer.setFailure(StubServer.Failure.HTTP_500);
        loader.loadTrendingVideos();
        waitFor(() -> events.size() == 1);
        StubServer.setFailure(StubServer.Failure.OFFLINE);
        loader.loadTrendingVideos();
        waitFor(() -> events.size() == 2);
        StubServer.setFailure(StubServer.Failure.NONE);
        loader.loadTrendingVideos();
        waitFor(() -> events.size() == 3);
        // Request count after the first success; the fourth load must add none, showing that the
        // result comes from the cache.
        long fetches = requestsTo("/trending-videos/");
        loader.loadTrendingVideos();
        String ids = String.join(",", catalogue("trending"));
        // The fourth entry is checked with no wait, so the cached result must be delivered before
        // loadTrendingVideos returns.
        assertEquals(List.of("error", "error", ids, ids), events);
        assertEquals(fetches, requestsTo("/trending-videos/"));
    }

    @Test
    public void trendingNeedsItemsList() throws Exception {
        // A body whose only list is videos, and a body that is not JSON, must both report an
        // error.
        trending().handleResponse(response(200, "{\"videos\":[]}"));
        trending().handleResponse(response(200, "<html>"));
        assertEquals(List.of("error", "error"), events);
    }

    @Test
    public void topChartsFailsOnServerErrorAndKeepsServerOrder() throws JSONException {
        // The second argument limits the failure to one request, so the second load gets the real
        // list and must keep the server's order.
        StubServer.setFailure(StubServer.Failure.HTTP_500, 1);
        topCharts().loadTopCharts();
        waitFor(() -> events.size() == 1);
        topCharts().loadTopCharts();
        waitFor(() -> events.size() == 2);
        assertEquals(List.of("error", String.join(",", catalogue("topCharts"))), events);
    }

    @Test
    public void topChartsNeedsVideosListNotItems() throws Exception {
        // Top charts reads a videos list, so a body with only items is an error even though its
        // entry is well formed.
        topCharts().handleResponse(response(200, "{\"items\":[{\"id\":\"aB3dE5fG7hJ\"}]}"));
        topCharts().handleResponse(response(200, "<html>"));
        assertEquals(List.of("error", "error"), events);
    }

    @Test
    public void categoryErrorsNameTheirCause() throws Exception {
        StubServer.setFailure(StubServer.Failure.HTTP_500);
        category().loadCategoryVideos("music");
        waitFor(() -> events.size() == 1);
        StubServer.setFailure(StubServer.Failure.OFFLINE);
        category().loadCategoryVideos("music");
        waitFor(() -> events.size() == 2);
        category().handleResponse(response(200, "{\"videos\":[]}"));
        category().handleResponse(response(200, "<html>"));
        // A 500 gives "Wrong response code", going offline gives "No HTTP response", a JSON body
        // without the expected list gives "Unexpected response" and a non-JSON body gives "Wrong
        // response".
        assertEquals(List.of("Wrong response code", "No HTTP response", "Unexpected response",
                "Wrong response"), events);
    }

    @Test
    public void categoryVideosComeNewestFirst() {
        category().loadCategoryVideos("music");
        waitFor(() -> events.size() == 1);
        // The order is fixed and newest first, as the test name states; a change to the sorting or
        // to the stub's data breaks it.
        assertEquals(List.of("Wq1Az2Sx3Ed,Qe5Rt7Yu9Io,Lk9mN2pQ4rS,aB3dE5fG7hJ,Xy7Zw1Vu3Ts"), events);
    }

    @Test
    public void failedConfigFetchKeepsLoadedValues() {
        AppConfigChecker checker = new AppConfigChecker(RuntimeEnvironment.getApplication(),
                () -> events.add("loaded"));
        // The values 30 and 40 from this first successful fetch must survive the failures that
        // follow.
        StubServer.setAppConfig(30, 40);
        checker.fetchConfig();
        waitFor(() -> events.size() == 1);
        StubServer.setFailure(StubServer.Failure.HTTP_500);
        checker.fetchConfig();
        // Waits on the request count rather than on events, since a failed fetch is expected to
        // add no event; settle() then lets its handling finish.
        waitFor(() -> requestsTo("/config.json") == 2);
        settle();
        // A non-JSON result passed straight in must also leave the values unchanged and trigger no
        // callback.
        checker.onResult("<html>");
        assertEquals(List.of("loaded"), events);
        assertEquals(30, checker.getMinSupportedVersion());
        assertEquals(40, checker.getMinRecommendedVersion());
    }
}
