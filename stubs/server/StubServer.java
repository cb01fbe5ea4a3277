// Stand-in HTTPS server for the hosts the app calls: www.googleapis.com (YouTube Data API v3),
// suggestqueries.google.com, www.media-api.example, www.player-host.example,
// www.playlists-service.example, www.licensing.example and licensing.example. Test code only: the
// build maps those names to 127.0.0.1 and this server answers them from catalogue.json beside it.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTPS server on 127.0.0.1:443 for every host the app names. Start it after Robolectric has
 * set up the test (a test's {@code @Before}, or the launcher), so server and client share one TLS
 * provider. State that tests read or set is static; {@link #reset()} clears it.
 */
public final class StubServer {
  /** What the next replies do instead of answering: HTTP 500, or drop the connection. */
  public enum Failure { NONE, HTTP_500, OFFLINE }

  private static final String KEEPER = "stubs.server.keeper";
  private static final String API = "/app-licensing/handsfree-player/";

  private static StubServer instance;
  private static final List<String> usageReports = new CopyOnWriteArrayList<>();
  private static final Map<String, String> playlistsByToken = new ConcurrentHashMap<>();
  private static final Map<String, String> accessTokens = new ConcurrentHashMap<>();
  private static final List<String> requestLog = new CopyOnWriteArrayList<>();
  private static final Set<String> exhaustedKeys = ConcurrentHashMap.newKeySet();
  private static final Set<String> privateVideos = ConcurrentHashMap.newKeySet();
  private static Failure failure = Failure.NONE;
  private static int failuresLeft = -1;
  private static int[] appConfig;

  private final HttpsServer server;
  private final ExecutorService executor;
  private final Thread keeper;
  private final JSONObject cat;
  private final Map<String, JSONObject> videos = new LinkedHashMap<>();
  private final Map<String, String> channels = new LinkedHashMap<>();
  private final Map<String, JSONObject> categories = new LinkedHashMap<>();
  private final Map<String, JSONObject> playlists = new LinkedHashMap<>();
  private final Map<String, byte[]> pngs = new ConcurrentHashMap<>();
  private boolean down;

  // ---------------------------------------------------------------- public API

  /** Starts the server once (idempotent) and returns it. */
  public static synchronized StubServer start() {
    if (instance == null) {
      try {
        try {
          instance = new StubServer();
        } catch (BindException e) {
          // A server started from another class loader (another Robolectric sandbox) still holds
          // the port: stop it through its keeper thread, then bind again.
          for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (KEEPER.equals(t.getName())) {
              t.interrupt();
              t.join(5000);
            }
          }
          instance = new StubServer();
        }
      } catch (Exception e) {
        throw new IllegalStateException("stub server could not start: " + e, e);
      }
    }
    return instance;
  }

  public static synchronized void stop() {
    StubServer s = instance;
    instance = null;
    if (s != null) s.shutdown();
  }

  public static synchronized boolean isRunning() {
    return instance != null;
  }

  /** Clears reports, stored playlists, issued tokens, the request log and every switch. */
  public static synchronized void reset() {
    usageReports.clear();
    playlistsByToken.clear();
    accessTokens.clear();
    requestLog.clear();
    exhaustedKeys.clear();
    privateVideos.clear();
    failure = Failure.NONE;
    failuresLeft = -1;
    appConfig = null;
  }

  /** Every reply fails this way until set back to NONE. */
  public static void setFailure(Failure mode) {
    setFailure(mode, -1);
  }

  /**
   * The next {@code requests} requests fail this way (a negative count: until changed). OFFLINE
   * counts connections, and HttpURLConnection and OkHttp retry a dropped GET once, so use OFFLINE
   * without a count and set NONE to come back online.
   */
  public static synchronized void setFailure(Failure mode, int requests) {
    failure = mode;
    failuresLeft = requests;
  }

  /** YouTube Data API requests with this key get 403 quotaExceeded (domain youtube.quota). */
  public static void exhaustKey(String key) {
    exhaustedKeys.add(key);
  }

  /** As exhaustKey, for one resource only, e.g. "videos". */
  public static void exhaustKey(String key, String resource) {
    exhaustedKeys.add(key + " " + resource);
  }

  /** The video stays in search and activities but videos.list leaves it out, as for a private one. */
  public static void makePrivate(String videoId) {
    privateVideos.add(videoId);
  }

  /** Overrides the catalogue's min_supported_apk / min_recommended_apk served as config.json. */
  public static synchronized void setAppConfig(int minSupportedApk, int minRecommendedApk) {
    appConfig = new int[] {minSupportedApk, minRecommendedApk};
  }

  /** Bodies (JSON text) of the usage reports received, oldest first. */
  public static List<String> usageReports() {
    return new ArrayList<>(usageReports);
  }

  /** The playlists JSON array last saved for this id token, or null. */
  public static String storedPlaylists(String idToken) {
    return playlistsByToken.get(idToken);
  }

  /** Stores a playlists JSON array for an id token, as a save from another device would. */
  public static void storePlaylists(String idToken, String playlistsJsonArray) {
    playlistsByToken.put(idToken, playlistsJsonArray);
  }

  /** Access tokens handed out by auth.php, mapped to the user_id they were issued for. */
  public static Map<String, String> issuedAccessTokens() {
    return new HashMap<>(accessTokens);
  }

  /** "METHOD https://host/path?query" of every request received, oldest first. */
  public static List<String> requests() {
    return new ArrayList<>(requestLog);
  }

  /** The catalogue's JSON text (for tests that look up ids). */
  public static String catalogueJson() {
    try {
      return new String(Files.readAllBytes(catalogueFile()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Runs the server alone until the process is killed. */
  public static void main(String[] args) throws Exception {
    start();
    System.out.println("stub server listening on 127.0.0.1:" + port());
    Thread.currentThread().join();
  }

  // ---------------------------------------------------------------- set-up

  private StubServer() throws Exception {
    cat = new JSONObject(catalogueJson());
    for (JSONObject o : objects(cat.getJSONArray("videos"))) videos.put(o.getString("id"), o);
    for (JSONObject o : objects(cat.getJSONArray("channels"))) channels.put(o.getString("id"), o.getString("title"));
    for (JSONObject o : objects(cat.getJSONArray("categories"))) categories.put(o.getString("id"), o);
    for (JSONObject o : objects(cat.getJSONArray("playlists"))) playlists.put(o.getString("id"), o);

    String password = System.getProperty("test.tls.password", "changeit");
    String store = System.getProperty("test.tls.keystore");
    Path keystore = store != null ? Paths.get(store) : buildDir().resolve("tls/server.p12");
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keystore)) {
      ks.load(in, password.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, password.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);

    server = HttpsServer.create(
        new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port()), 50);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    executor = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "stubs.server.worker");
      t.setDaemon(true);
      return t;
    });
    server.setExecutor(executor);
    server.createContext("/", this::handle);
    server.start();
    keeper = new Thread(() -> {
      try {
        Thread.sleep(Long.MAX_VALUE);
      } catch (InterruptedException e) {
        synchronized (StubServer.class) {
          if (instance == this) instance = null;
        }
        shutdown();
      }
    }, KEEPER);
    keeper.setDaemon(true);
    keeper.start();
  }

  private synchronized void shutdown() {
    if (down) return;
    down = true;
    server.stop(0);
    executor.shutdownNow();
    if (Thread.currentThread() != keeper) keeper.interrupt();
  }

  private static int port() {
    return Integer.getInteger("stubs.server.port", 443);
  }

  private static Path buildDir() {
    String dir = System.getProperty("test.build.dir");
    return dir != null ? Paths.get(dir) : Paths.get(System.getProperty("user.dir"), "target");
  }

  private static Path catalogueFile() throws IOException {
    String explicit = System.getProperty("stubs.catalogue");
    if (explicit != null) return Paths.get(explicit);
    List<Path> roots = new ArrayList<>();
    roots.add(buildDir().toAbsolutePath().getParent());
    for (Path p = Paths.get(System.getProperty("user.dir")).toAbsolutePath(); p != null; p = p.getParent()) {
      roots.add(p);
    }
    for (Path root : roots) {
      if (root == null) continue;
      Path candidate = root.resolve("stubs/server/catalogue.json");
      if (Files.isRegularFile(candidate)) return candidate;
    }
    throw new IOException("stubs/server/catalogue.json not found (set -Dstubs.catalogue)");
  }

  // ---------------------------------------------------------------- dispatch

  private record Reply(int status, String type, byte[] body) {}

  private static final class ApiError extends Exception {
    private static final long serialVersionUID = 1L;
    final int status;
    final String domain;
    final String reason;

    ApiError(int status, String domain, String reason, String message) {
      super(message);
      this.status = status;
      this.domain = domain;
      this.reason = reason;
    }
  }

  private static synchronized Failure takeFailure() {
    Failure f = failure;
    if (f != Failure.NONE && failuresLeft > 0 && --failuresLeft == 0) failure = Failure.NONE;
    return f;
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT)
          .replaceFirst(":\\d+$", "");
      String method = ex.getRequestMethod();
      String path = ex.getRequestURI().getRawPath();
      Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
      String body;
      try (InputStream in = ex.getRequestBody()) {
        body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      requestLog.add(method + " https://" + host + ex.getRequestURI());
      Failure f = takeFailure();
      if (f == Failure.OFFLINE) {
        ex.close(); // no status line: the client sees the connection drop
        return;
      }
      Reply r;
      if (f == Failure.HTTP_500) {
        r = host.equals("www.googleapis.com")
            ? googleError(new ApiError(500, "global", "backendError", "Backend Error"))
            : json(500, new JSONObject().put("error", "internal server error"));
      } else {
        r = route(host, method, path, q, body);
      }
      send(ex, r);
    } catch (Exception e) {
      send(ex, new Reply(500, "text/plain; charset=utf-8",
          ("stub server error: " + e).getBytes(StandardCharsets.UTF_8)));
    } finally {
      ex.close();
    }
  }

  private static void send(HttpExchange ex, Reply r) throws IOException {
    ex.getResponseHeaders().set("Content-Type", r.type());
    ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(r.body());
    }
  }

  private Reply route(String host, String method, String path, Map<String, String> q, String body)
      throws Exception {
    boolean local = host.equals("localhost") || host.equals("127.0.0.1");
    if (path.startsWith("/youtube/v3/") && (local || host.equals("www.googleapis.com"))) {
      try {
        return youtube(method, path.substring("/youtube/v3/".length()), q);
      } catch (ApiError e) {
        return googleError(e);
      }
    }
    if (host.equals("www.googleapis.com")) {
      return googleError(new ApiError(404, "global", "notFound", "Not Found"));
    }
    if (path.equals(API + "v2/getkeys.php")
        && (local || host.equals("licensing.example") || host.equals("www.licensing.example"))) {
      // A licence server: this build is never entitled to keys.
      return json(403, new JSONObject().put("error", "forbidden")
          .put("message", "This licence server issues no keys to this build."));
    }
    if (path.equals("/complete/search") && (local || host.equals("suggestqueries.google.com"))) {
      return method.equals("GET") ? suggestions(q) : error(405, "method not allowed");
    }
    if (path.startsWith(API + "api/") && (local || host.equals("www.media-api.example"))) {
      return method.equals("GET") ? mediaApi(path.substring(API.length() + 4), q)
          : error(405, "method not allowed");
    }
    if (path.equals(API + "playlists/index.php")
        && (local || host.equals("www.playlists-service.example"))) {
      return playlistsService(method, q, body);
    }
    if (path.equals(API + "auth.php") && (local || host.equals("www.licensing.example"))) {
      return method.equals("POST") ? auth(parseForm(body)) : error(405, "method not allowed");
    }
    if (local || host.equals("www.player-host.example")) {
      if (path.equals("/report.php")) {
        return method.equals("POST") ? usageReport(body) : error(405, "method not allowed");
      }
      if (path.equals("/config.json") && method.equals("GET")) return config();
      if (path.startsWith("/thumbs/") && path.length() > 8 && method.equals("GET")) {
        return new Reply(200, "image/png", thumbnail(path.substring(8)));
      }
      if (path.equals(API + "player/v2/index.php") && method.equals("GET")) {
        return new Reply(200, "text/html; charset=utf-8", playerPage(q.get("controls")));
      }
    }
    return error(404, "not found: " + path);
  }

  // ---------------------------------------------------------------- YouTube Data API v3

  private Reply youtube(String method, String resource, Map<String, String> q) throws Exception {
    // Parts the real API accepts beyond these get 400 unknownPart here: status on videos,
    // playlists and playlistItems, and player on videos and playlists.
    Set<String> allowedParts;
    switch (resource) {
      case "search":
        allowedParts = Set.of("id", "snippet");
        break;
      case "videos":
        allowedParts = Set.of("id", "snippet", "contentDetails", "statistics");
        break;
      case "activities":
      case "playlists":
      case "playlistItems":
        allowedParts = Set.of("id", "snippet", "contentDetails");
        break;
      default:
        throw new ApiError(404, "global", "notFound", "Not Found");
    }
    // Only reads are served. The YouTube Data API also takes POST, PUT and DELETE on playlists and
    // playlistItems for writes made with OAuth, and those get 405 here.
    if (!method.equals("GET")) {
      throw new ApiError(405, "global", "httpMethodNotAllowed", "HTTP method not allowed");
    }
    // Only the key parameter identifies the caller, since no request headers reach this method.
    // The YouTube Data API also accepts an OAuth bearer token in place of a key; a request that
    // has only the token still gets the 403 below.
    String key = q.get("key");
    if (key == null || key.isEmpty()) {
      throw new ApiError(403, "global", "forbidden",
          "Method doesn't allow unregistered callers (callers without established identity)."
              + " Please use API Key or other form of API consumer identity to call this API.");
    }
    if (exhaustedKeys.contains(key) || exhaustedKeys.contains(key + " " + resource)) {
      throw new ApiError(403, "youtube.quota", "quotaExceeded",
          "The request cannot be completed because you have exceeded your quota.");
    }
    String part = q.get("part");
    if (part == null || part.isEmpty()) {
      throw new ApiError(400, "global", "required", "Required parameter: part");
    }
    Set<String> parts = new LinkedHashSet<>(split(part));
    for (String p : parts) {
      if (!allowedParts.contains(p)) {
        throw new ApiError(400, "youtube.part", "unknownPart", "'" + p + "'");
      }
    }
    int max = 5;
    if (q.containsKey("maxResults")) {
      try {
        max = Integer.parseInt(q.get("maxResults"));
      } catch (NumberFormatException e) {
        max = -1;
      }
      if (max < 0 || max > 50) {
        throw new ApiError(400, "youtube.parameter", "invalidParameter",
            "Invalid value '" + q.get("maxResults") + "'. Values must be within the range: [0, 50]");
      }
    }
    JSONObject res;
    switch (resource) {
      case "search": res = search(q, parts, max); break;
      case "videos": res = videosList(q, parts); break;
      case "activities": res = activities(q, parts, max); break;
      case "playlists": res = playlistsList(q, parts); break;
      default: res = playlistItems(q, parts, max); break;
    }
    String fields = q.get("fields");
    if (fields != null && !fields.isEmpty()) {
      int[] pos = {0};
      Map<String, Object> spec = new LinkedHashMap<>();
      try {
        parseFieldList(fields, pos, spec);
        if (pos[0] != fields.length()) throw new IllegalArgumentException();
      } catch (IllegalArgumentException e) {
        throw new ApiError(400, "global", "invalidParameter", "Invalid field selection " + fields);
      }
      res = (JSONObject) select(res, spec);
    }
    return json(200, res);
  }

  private JSONObject search(Map<String, String> q, Set<String> parts, int max) throws Exception {
    String type = q.get("type");
    boolean videoType = type != null && split(type).contains("video");
    List<JSONObject> list = new ArrayList<>(videos.values());
    if (type != null && !videoType) list.clear(); // the catalogue holds videos only
    String related = q.get("relatedToVideoId");
    String category = q.get("videoCategoryId");
    if ((related != null || category != null) && !"video".equals(type)) {
      throw new ApiError(400, "youtube.search", "invalidSearchFilter",
          "The request contains an invalid combination of search filters and/or restrictions."
              + " Note that you must set the type parameter to video if you set a value for the"
              + " relatedToVideoId or videoCategoryId parameter.");
    }
    if (related != null) {
      JSONObject src = videos.get(related);
      if (src == null) {
        throw new ApiError(404, "youtube.search", "videoNotFound",
            "The video identified by the relatedToVideoId parameter cannot be found.");
      }
      // Related: same category first, then same channel, never the video itself.
      List<JSONObject> rel = new ArrayList<>();
      for (JSONObject v : list) {
        if (v != src && v.getString("categoryId").equals(src.getString("categoryId"))) rel.add(v);
      }
      for (JSONObject v : list) {
        if (v != src && !rel.contains(v) && v.getString("channelId").equals(src.getString("channelId"))) {
          rel.add(v);
        }
      }
      list = rel;
    }
    if (category != null) {
      if (!categories.containsKey(category)) {
        throw new ApiError(400, "youtube.search", "invalidVideoCategoryId",
            "The videoCategoryId parameter identifies an invalid video category.");
      }
      list.removeIf(v -> !v.optString("categoryId").equals(category));
    }
    String channelId = q.get("channelId");
    if (channelId != null) list.removeIf(v -> !v.optString("channelId").equals(channelId));
    // Matching uses plain substrings: every word must occur in the title or in the channel name.
    // YouTube's q operators for OR (|) and NOT (-) are taken literally here, unlike in the API's
    // own full-text search.
    String text = q.get("q");
    List<String> terms = text == null ? List.of()
        : split(text.toLowerCase(Locale.ROOT).replace(',', ' ').trim().replaceAll("\\s+", ","));
    if (!terms.isEmpty()) {
      list.removeIf(v -> {
        String hay = (v.optString("title") + " " + channels.get(v.optString("channelId")))
            .toLowerCase(Locale.ROOT);
        return !terms.stream().allMatch(hay::contains);
      });
    }
    String order = q.getOrDefault("order", "relevance");
    Comparator<JSONObject> cmp;
    switch (order) {
      case "date": cmp = Comparator.comparing((JSONObject v) -> v.optString("publishedAt")).reversed(); break;
      case "viewCount": cmp = Comparator.comparingLong((JSONObject v) -> -v.optLong("viewCount")); break;
      case "rating": cmp = Comparator.comparingLong((JSONObject v) -> -v.optLong("likeCount")); break;
      case "title": cmp = Comparator.comparing((JSONObject v) -> v.optString("title").toLowerCase(Locale.ROOT)); break;
      case "relevance":
        // Title hits first, then more views; no query and related lists keep their order.
        cmp = terms.isEmpty() ? (a, b) -> 0 : Comparator.comparingLong((JSONObject v) -> {
          String title = v.optString("title").toLowerCase(Locale.ROOT);
          return -terms.stream().filter(title::contains).count() * 10_000_000_000L - v.optLong("viewCount");
        });
        break;
      // YouTube also accepts order=videoCount (for channel results), which gets this 400 here.
      default:
        throw new ApiError(400, "youtube.parameter", "invalidParameter",
            "Invalid value '" + order + "' for order");
    }
    list.sort(cmp);
    int from = pageOffset(q.get("pageToken"), list.size());
    JSONArray items = new JSONArray();
    for (JSONObject v : list.subList(from, Math.min(list.size(), from + max))) {
      JSONObject item = new JSONObject().put("kind", "youtube#searchResult")
          .put("id", new JSONObject().put("kind", "youtube#video").put("videoId", v.getString("id")));
      // This snippet has no description or liveBroadcastContent, fields that YouTube's search
      // results carry.
      if (parts.contains("snippet")) {
        // search.list sends titles HTML-escaped, as YouTube does.
        item.put("snippet", new JSONObject()
            .put("publishedAt", v.getString("publishedAt"))
            .put("channelId", v.getString("channelId"))
            .put("title", html(v.getString("title")))
            .put("thumbnails", thumbnails(v.getString("id")))
            .put("channelTitle", html(channelTitle(v.getString("channelId")))));
      }
      items.put(item);
    }
    return page("youtube#searchListResponse", items, from, max, list.size());
  }

  private JSONObject videosList(Map<String, String> q, Set<String> parts) throws Exception {
    List<JSONObject> list = new ArrayList<>();
    String ids = q.get("id");
    if (ids != null) {
      // In request order; unknown ids are left out, repeated ids repeat.
      for (String id : split(ids)) {
        if (videos.containsKey(id) && !privateVideos.contains(id)) list.add(videos.get(id));
      }
    } else if ("mostPopular".equals(q.get("chart"))) {
      // The chart comes back whole. maxResults only passes the range check, pageToken and
      // regionCode are not read, and no nextPageToken is set, whereas YouTube pages mostPopular
      // results.
      for (String id : strings(cat.getJSONArray("trending"))) list.add(videos.get(id));
      String category = q.get("videoCategoryId");
      if (category != null) list.removeIf(v -> !v.optString("categoryId").equals(category));
    } else {
      throw new ApiError(400, "youtube.parameter", "missingRequiredParameter",
          "No filter selected. Expected one of: id, chart, myRating");
    }
    JSONArray items = new JSONArray();
    for (JSONObject v : list) items.put(videoResource(v, parts));
    return new JSONObject().put("kind", "youtube#videoListResponse")
        .put("pageInfo", new JSONObject().put("totalResults", items.length())
            .put("resultsPerPage", items.length()))
        .put("items", items);
  }

  private JSONObject videoResource(JSONObject v, Set<String> parts) throws JSONException {
    String id = v.getString("id");
    JSONObject item = new JSONObject().put("kind", "youtube#video").put("id", id);
    // Video snippets here lack the description and liveBroadcastContent that YouTube's snippets
    // carry.
    if (parts.contains("snippet")) {
      item.put("snippet", new JSONObject()
          .put("publishedAt", v.getString("publishedAt"))
          .put("channelId", v.getString("channelId"))
          .put("title", v.getString("title"))
          .put("thumbnails", thumbnails(id))
          .put("channelTitle", channelTitle(v.getString("channelId")))
          .put("categoryId", v.getString("categoryId")));
    }
    if (parts.contains("contentDetails")) {
      // Only duration is sent; YouTube's contentDetails also has dimension, definition, caption
      // and licensedContent.
      item.put("contentDetails", new JSONObject().put("duration", v.getString("duration")));
    }
    if (parts.contains("statistics")) {
      // The API sends counts as strings.
      item.put("statistics", new JSONObject()
          .put("viewCount", String.valueOf(v.getLong("viewCount")))
          .put("likeCount", String.valueOf(v.getLong("likeCount")))
          .put("dislikeCount", String.valueOf(v.getLong("dislikeCount")))
          .put("commentCount", String.valueOf(v.getLong("commentCount"))));
    }
    return item;
  }

  private JSONObject activities(Map<String, String> q, Set<String> parts, int max) throws Exception {
    String channelId = q.get("channelId");
    if (channelId == null || channelId.isEmpty()) {
      throw new ApiError(400, "youtube.parameter", "missingRequiredParameter",
          "No filter selected. Expected one of: channelId, home, mine");
    }
    if (!channels.containsKey(channelId)) {
      throw new ApiError(404, "youtube.activities", "channelNotFound",
          "The channel identified by the channelId parameter cannot be found.");
    }
    // The channel's uploads, plus the other channels' videos it added to its playlists.
    List<String[]> acts = new ArrayList<>(); // {date, type, videoId, playlistId}
    for (JSONObject v : videos.values()) {
      if (v.getString("channelId").equals(channelId)) {
        acts.add(new String[] {v.getString("publishedAt"), "upload", v.getString("id"), null});
      }
    }
    for (JSONObject p : playlists.values()) {
      if (!p.getString("channelId").equals(channelId)) continue;
      for (JSONObject it : objects(p.getJSONArray("items"))) {
        JSONObject v = videos.get(it.getString("videoId"));
        if (!v.getString("channelId").equals(channelId)) {
          acts.add(new String[] {it.getString("addedAt"), "playlistItem", v.getString("id"), p.getString("id")});
        }
      }
    }
    acts.sort(Comparator.comparing((String[] a) -> a[0]).reversed());
    int from = pageOffset(q.get("pageToken"), acts.size());
    JSONArray items = new JSONArray();
    for (String[] a : acts.subList(from, Math.min(acts.size(), from + max))) {
      JSONObject v = videos.get(a[2]);
      // Activities here carry no id, which every YouTube activity resource has. Only the upload
      // and playlistItem types occur, while YouTube also reports others such as likes and
      // subscriptions.
      JSONObject item = new JSONObject().put("kind", "youtube#activity");
      if (parts.contains("snippet")) {
        item.put("snippet", new JSONObject()
            .put("publishedAt", a[0])
            .put("channelId", channelId)
            .put("title", v.getString("title"))
            .put("thumbnails", thumbnails(a[2]))
            .put("channelTitle", channelTitle(channelId))
            .put("type", a[1]));
      }
      if (parts.contains("contentDetails")) {
        JSONObject cd = new JSONObject();
        if (a[1].equals("upload")) {
          cd.put("upload", new JSONObject().put("videoId", a[2]));
        } else {
          cd.put("playlistItem", new JSONObject()
              .put("resourceId", new JSONObject().put("kind", "youtube#video").put("videoId", a[2]))
              .put("playlistId", a[3]));
        }
        item.put("contentDetails", cd);
      }
      items.put(item);
    }
    return page("youtube#activityListResponse", items, from, max, acts.size());
  }

  private JSONObject playlistsList(Map<String, String> q, Set<String> parts) throws Exception {
    List<JSONObject> list = new ArrayList<>();
    if (q.get("id") != null) {
      for (String id : split(q.get("id"))) {
        if (playlists.containsKey(id)) list.add(playlists.get(id)); // unknown ids: no item
      }
    } else if (q.get("channelId") != null) {
      for (JSONObject p : playlists.values()) {
        if (p.getString("channelId").equals(q.get("channelId"))) list.add(p);
      }
    } else {
      throw new ApiError(400, "youtube.parameter", "missingRequiredParameter",
          "No filter selected. Expected one of: channelId, id, mine");
    }
    // There is no paging: every matching playlist comes back in one response and maxResults and
    // pageToken are not applied, while YouTube pages playlists.list.
    JSONArray items = new JSONArray();
    for (JSONObject p : list) {
      JSONArray entries = p.getJSONArray("items");
      JSONObject item = new JSONObject().put("kind", "youtube#playlist").put("id", p.getString("id"));
      if (parts.contains("snippet")) {
        item.put("snippet", new JSONObject()
            .put("publishedAt", p.getString("publishedAt"))
            .put("channelId", p.getString("channelId"))
            .put("title", p.getString("title"))
            .put("thumbnails", thumbnails(entries.getJSONObject(0).getString("videoId")))
            .put("channelTitle", channelTitle(p.getString("channelId"))));
      }
      if (parts.contains("contentDetails")) {
        item.put("contentDetails", new JSONObject().put("itemCount", entries.length()));
      }
      items.put(item);
    }
    return new JSONObject().put("kind", "youtube#playlistListResponse")
        .put("pageInfo", new JSONObject().put("totalResults", items.length())
            .put("resultsPerPage", items.length()))
        .put("items", items);
  }

  private JSONObject playlistItems(Map<String, String> q, Set<String> parts, int max) throws Exception {
    String playlistId = q.get("playlistId");
    if (playlistId == null || playlistId.isEmpty()) {
      throw new ApiError(400, "youtube.parameter", "missingRequiredParameter",
          "No filter selected. Expected one of: id, playlistId");
    }
    JSONObject p = playlists.get(playlistId);
    if (p == null) {
      throw new ApiError(404, "youtube.playlistItem", "playlistNotFound",
          "The playlist identified with the request's playlistId parameter cannot be found.");
    }
    List<JSONObject> entries = objects(p.getJSONArray("items"));
    int from = pageOffset(q.get("pageToken"), entries.size());
    JSONArray items = new JSONArray();
    for (int i = from; i < Math.min(entries.size(), from + max); i++) {
      JSONObject e = entries.get(i);
      JSONObject v = videos.get(e.getString("videoId"));
      JSONObject item = new JSONObject().put("kind", "youtube#playlistItem")
          .put("id", Base64.getUrlEncoder().withoutPadding()
              .encodeToString((playlistId + "." + i).getBytes(StandardCharsets.UTF_8)));
      if (parts.contains("snippet")) {
        item.put("snippet", new JSONObject()
            .put("publishedAt", e.getString("addedAt"))
            .put("channelId", p.getString("channelId"))
            .put("title", v.getString("title"))
            .put("thumbnails", thumbnails(v.getString("id")))
            .put("channelTitle", channelTitle(p.getString("channelId")))
            .put("playlistId", playlistId)
            .put("position", i)
            .put("resourceId", new JSONObject().put("kind", "youtube#video").put("videoId", v.getString("id"))));
      }
      if (parts.contains("contentDetails")) {
        item.put("contentDetails", new JSONObject()
            .put("videoId", v.getString("id"))
            .put("videoPublishedAt", v.getString("publishedAt"))
            .put("duration", v.getString("duration")));
      }
      items.put(item);
    }
    return page("youtube#playlistItemListResponse", items, from, max, entries.size());
  }

  private static JSONObject page(String kind, JSONArray items, int from, int max, int total)
      throws JSONException {
    // Neither this nor any other response here carries the etag field that YouTube puts on every
    // list response and resource.
    JSONObject res = new JSONObject().put("kind", kind);
    if (from + max < total && max > 0) res.put("nextPageToken", token(from + max));
    if (from > 0) res.put("prevPageToken", token(Math.max(0, from - max)));
    return res.put("pageInfo", new JSONObject().put("totalResults", total).put("resultsPerPage", max))
        .put("items", items);
  }

  /**
   * Page tokens here are Base64 of the text "offset:" plus the offset, where YouTube's tokens are
   * opaque; pageOffset turns down any other token with invalidPageToken.
   */
  private static String token(int offset) {
    return Base64.getUrlEncoder().withoutPadding()
        .encodeToString(("offset:" + offset).getBytes(StandardCharsets.UTF_8));
  }

  private static int pageOffset(String pageToken, int total) throws ApiError {
    if (pageToken == null || pageToken.isEmpty()) return 0;
    try {
      String s = new String(Base64.getUrlDecoder().decode(pageToken), StandardCharsets.UTF_8);
      int offset = s.startsWith("offset:") ? Integer.parseInt(s.substring(7)) : -1;
      if (offset >= 0 && offset <= total) return offset;
    } catch (RuntimeException ignored) {
      // falls through to the error below
    }
    throw new ApiError(400, "youtube.parameter", "invalidPageToken",
        "The request specifies an invalid page token.");
  }

  private JSONObject thumbnails(String videoId) throws JSONException {
    JSONObject sizes = cat.getJSONObject("thumbnailSizes");
    JSONObject res = new JSONObject();
    for (String size : List.of("default", "medium", "high")) {
      JSONArray wh = sizes.getJSONArray(size);
      res.put(size, new JSONObject()
          .put("url", cat.getString("thumbnailUrl").replace("{id}", videoId).replace("{size}", size))
          .put("width", wh.getInt(0))
          .put("height", wh.getInt(1)));
    }
    return res;
  }

  private String channelTitle(String channelId) {
    return channels.getOrDefault(channelId, "");
  }

  private static Reply googleError(ApiError e) throws JSONException {
    JSONObject detail = new JSONObject().put("message", e.getMessage())
        .put("domain", e.domain).put("reason", e.reason);
    return json(e.status, new JSONObject().put("error", new JSONObject()
        .put("code", e.status)
        .put("message", e.getMessage())
        .put("errors", new JSONArray().put(detail))));
  }

  // "items(id,snippet(title)),nextPageToken" / "items/id": the partial-response syntax.
  private static void parseFieldList(String s, int[] pos, Map<String, Object> into) {
    while (true) {
      parseField(s, pos, into);
      if (pos[0] < s.length() && s.charAt(pos[0]) == ',') {
        pos[0]++;
      } else {
        return;
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static void parseField(String s, int[] pos, Map<String, Object> into) {
    int start = pos[0];
    while (pos[0] < s.length() && ",()/".indexOf(s.charAt(pos[0])) < 0) pos[0]++;
    String name = s.substring(start, pos[0]).trim();
    if (name.isEmpty()) throw new IllegalArgumentException(s);
    Map<String, Object> sub = (Map<String, Object>) into.computeIfAbsent(name, k -> new LinkedHashMap<>());
    if (pos[0] < s.length() && s.charAt(pos[0]) == '/') {
      pos[0]++;
      parseField(s, pos, sub);
    } else if (pos[0] < s.length() && s.charAt(pos[0]) == '(') {
      pos[0]++;
      parseFieldList(s, pos, sub);
      if (pos[0] >= s.length() || s.charAt(pos[0]) != ')') throw new IllegalArgumentException(s);
      pos[0]++;
    }
  }

  @SuppressWarnings("unchecked")
  private static Object select(Object value, Map<String, Object> spec) throws JSONException {
    if (spec.isEmpty()) return value;
    if (value instanceof JSONArray) {
      JSONArray in = (JSONArray) value;
      JSONArray out = new JSONArray();
      for (int i = 0; i < in.length(); i++) out.put(select(in.get(i), spec));
      return out;
    }
    if (value instanceof JSONObject) {
      JSONObject in = (JSONObject) value;
      JSONObject out = new JSONObject();
      for (Map.Entry<String, Object> e : spec.entrySet()) {
        if (in.has(e.getKey())) {
          out.put(e.getKey(), select(in.get(e.getKey()), (Map<String, Object>) e.getValue()));
        }
      }
      return out;
    }
    return value;
  }

  // ---------------------------------------------------------------- suggestqueries.google.com

  private Reply suggestions(Map<String, String> q) throws Exception {
    String query = q.get("q");
    if (query == null) return new Reply(400, "text/plain; charset=UTF-8", "missing q".getBytes(StandardCharsets.UTF_8));
    String prefix = query.toLowerCase(Locale.ROOT).stripLeading();
    JSONArray list = new JSONArray();
    if (!prefix.isBlank()) {
      for (String s : strings(cat.getJSONArray("suggestions"))) {
        if (s.toLowerCase(Locale.ROOT).startsWith(prefix) && list.length() < 10) {
          list.put(new JSONArray().put(html(s)).put(0).put(new JSONArray().put(512)));
        }
      }
    }
    JSONArray root = new JSONArray().put(query).put(list)
        .put(new JSONObject().put("k", 1).put("q", "stub"));
    return new Reply(200, "text/javascript; charset=UTF-8", root.toString().getBytes(StandardCharsets.UTF_8));
  }

  // ---------------------------------------------------------------- www.media-api.example

  private Reply mediaApi(String endpoint, Map<String, String> q) throws Exception {
    Set<String> all = Set.of("snippet", "contentDetails", "statistics");
    switch (endpoint) {
      case "trending-videos/index.php": {
        String missing = missing(q, "app", "country_code");
        if (missing != null) return error(400, "missing parameter: " + missing);
        JSONArray items = new JSONArray();
        for (String id : strings(cat.getJSONArray("trending"))) items.put(videoResource(videos.get(id), all));
        return json(200, new JSONObject().put("items", items));
      }
      case "top-charts/top-charts.php": {
        String missing = missing(q, "country_code");
        if (missing != null) return error(400, "missing parameter: " + missing);
        JSONArray list = new JSONArray();
        for (String id : strings(cat.getJSONArray("topCharts"))) {
          JSONObject v = videos.get(id);
          JSONObject t = thumbnails(id);
          list.put(new JSONObject()
              .put("id", id)
              .put("title", v.getString("title"))
              .put("channel_id", v.getString("channelId"))
              .put("channel_title", channelTitle(v.getString("channelId")))
              .put("published_at", v.getString("publishedAt"))
              .put("duration", v.getString("duration"))
              .put("views", v.getLong("viewCount"))
              .put("thumbnails", new JSONObject()
                  .put("small", t.getJSONObject("default"))
                  .put("medium", t.getJSONObject("medium"))));
        }
        return json(200, new JSONObject().put("videos", list));
      }
      case "category-videos/index.php": {
        String missing = missing(q, "app", "country_code", "category");
        if (missing != null) return error(400, "missing parameter: " + missing);
        // The category is named by its id ("10") or its name ("music").
        JSONObject category = categories.get(q.get("category"));
        for (JSONObject c : categories.values()) {
          if (c.getString("name").equalsIgnoreCase(q.get("category"))) category = c;
        }
        if (category == null) return error(404, "unknown category: " + q.get("category"));
        JSONArray items = new JSONArray();
        for (JSONObject v : videos.values()) {
          if (v.getString("categoryId").equals(category.getString("id"))) items.put(videoResource(v, all));
        }
        return json(200, new JSONObject().put("items", items));
      }
      default:
        return error(404, "not found: " + endpoint);
    }
  }

  // ---------------------------------------------------------------- playlists service, auth

  private Reply playlistsService(String method, Map<String, String> q, String body) throws Exception {
    if (method.equals("GET")) {
      String missing = missing(q, "id_token", "app");
      if (missing != null || q.get("id_token").isEmpty()) return error(400, "missing parameter: " + (missing == null ? "id_token" : missing));
      String stored = playlistsByToken.get(q.get("id_token"));
      if (stored == null) return error(404, "no playlists stored for this account");
      return json(200, new JSONObject().put("playlists", new JSONArray(stored)));
    }
    if (method.equals("POST")) {
      JSONObject payload;
      try {
        payload = new JSONObject(body);
      } catch (JSONException e) {
        return error(400, "body is not a JSON object");
      }
      String idToken = payload.optString("id_token", "");
      JSONArray lists = payload.optJSONArray("playlists");
      if (idToken.isEmpty() || lists == null) return error(400, "id_token and playlists are required");
      playlistsByToken.put(idToken, lists.toString());
      return json(200, new JSONObject().put("status", "ok").put("count", lists.length()));
    }
    return error(405, "method not allowed");
  }

  private Reply auth(Map<String, String> form) throws Exception {
    String code = form.get("auth_code");
    String user = form.get("user_id");
    if (code == null || code.isEmpty() || user == null || user.isEmpty()) {
      return json(400, new JSONObject().put("error", "invalid_request")
          .put("error_description", "user_id and auth_code are required"));
    }
    if (code.startsWith("invalid")) {
      return json(400, new JSONObject().put("error", "invalid_grant").put("error_description", "Bad Request"));
    }
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8));
    StringBuilder hex = new StringBuilder("ya29.stub-");
    for (int i = 0; i < 16; i++) hex.append(String.format("%02x", digest[i]));
    accessTokens.put(hex.toString(), user);
    return json(200, new JSONObject().put("access_token", hex.toString()).put("expires_in", 3599)
        .put("token_type", "Bearer").put("scope", "https://www.googleapis.com/auth/youtube"));
  }

  // ---------------------------------------------------------------- www.player-host.example

  private Reply usageReport(String body) throws Exception {
    try {
      if (new JSONObject(body).optString("uid", "").isEmpty()) return error(400, "uid is required");
    } catch (JSONException e) {
      return error(400, "body is not a JSON object");
    }
    usageReports.add(body);
    return json(200, new JSONObject().put("status", "ok"));
  }

  private Reply config() throws Exception {
    JSONObject c = cat.getJSONObject("appConfig");
    int[] override;
    synchronized (StubServer.class) {
      override = appConfig;
    }
    return json(200, new JSONObject()
        .put("min_supported_apk", override != null ? override[0] : c.getInt("min_supported_apk"))
        .put("min_recommended_apk", override != null ? override[1] : c.getInt("min_recommended_apk")));
  }

  /** A solid-colour PNG; "<id>/<size>.png" takes its size from thumbnailSizes, its colour from id. */
  private byte[] thumbnail(String name) {
    return pngs.computeIfAbsent(name, n -> {
      int slash = n.lastIndexOf('/');
      String file = n.substring(slash + 1);
      String size = file.contains(".") ? file.substring(0, file.indexOf('.')) : file;
      JSONArray wh = cat.optJSONObject("thumbnailSizes").optJSONArray(size);
      int w = wh != null ? wh.optInt(0, 120) : 120;
      int h = wh != null ? wh.optInt(1, 90) : 90;
      return png(w, h, colour(slash > 0 ? n.substring(0, slash) : n));
    });
  }

  static int colour(String key) {
    int h = key.hashCode() * 0x9E3779B1;
    h ^= h >>> 15;
    return ((48 + (h & 0xFF) % 176) << 16) | ((48 + ((h >>> 8) & 0xFF) % 176) << 8)
        | (48 + ((h >>> 16) & 0xFF) % 176);
  }

  static byte[] png(int w, int h, int rgb) {
    byte[] raw = new byte[h * (1 + 3 * w)];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int o = y * (1 + 3 * w) + 1 + 3 * x;
        raw[o] = (byte) (rgb >> 16);
        raw[o + 1] = (byte) (rgb >> 8);
        raw[o + 2] = (byte) rgb;
      }
    }
    Deflater deflater = new Deflater();
    deflater.setInput(raw);
    deflater.finish();
    ByteArrayOutputStream idat = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
    deflater.end();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
    ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(ihdr);
    try {
      d.writeInt(w);
      d.writeInt(h);
      d.write(new byte[] {8, 2, 0, 0, 0}); // 8-bit RGB
      chunk(out, "IHDR", ihdr.toByteArray());
      chunk(out, "IDAT", idat.toByteArray());
      chunk(out, "IEND", new byte[0]);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return out.toByteArray();
  }

  private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
    DataOutputStream d = new DataOutputStream(out);
    byte[] t = type.getBytes(StandardCharsets.US_ASCII);
    CRC32 crc = new CRC32();
    crc.update(t);
    crc.update(data);
    d.writeInt(data.length);
    d.write(t);
    d.write(data);
    d.writeInt((int) crc.getValue());
  }

  /** A plain player page for WebPlayerView: it loads, plays, pauses and counts time. */
  private static byte[] playerPage(String controls) {
    String page = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
        + "<title>player</title></head><body style=\"margin:0;background:#000;color:#fff;font:14px sans-serif\">"
        + "<div id=\"v\" style=\"padding:8px\">no video</div><script>\n"
        + "var app = window.AndroidJavaScriptInterface, controls = " + "true".equals(controls) + ";\n"
        + "var videoId = null, timeMs = 0, timer = null;\n"
        + "function state(s) { if (app) app.onPlayerStateChange(s); }\n"
        + "function halt() { if (timer) { clearInterval(timer); timer = null; } }\n"
        + "function setVideoId(id, ms, playNow) { halt(); videoId = id; timeMs = ms;"
        + " document.getElementById('v').textContent = id; state(5); if (playNow) play(); }\n"
        + "function play() { if (!videoId || timer) return; state(1);"
        + " timer = setInterval(function () { timeMs += 500; if (app) app.onPlayerPosition(timeMs); }, 500); }\n"
        + "function pause() { halt(); state(2); }\n"
        + "function stop() { halt(); timeMs = 0; state(5); }\n"
        + "window.onload = function () { if (app) app.onPlayerReady(); };\n"
        + "</script></body></html>";
    return page.getBytes(StandardCharsets.UTF_8);
  }

  // ---------------------------------------------------------------- helpers

  private static Reply json(int status, Object body) {
    return new Reply(status, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static Reply error(int status, String message) throws JSONException {
    return json(status, new JSONObject().put("error", message));
  }

  private static String missing(Map<String, String> q, String... names) {
    for (String n : names) {
      if (!q.containsKey(n)) return n;
    }
    return null;
  }

  private static Map<String, String> parseForm(String raw) {
    Map<String, String> map = new LinkedHashMap<>();
    if (raw == null || raw.isEmpty()) return map;
    for (String pair : raw.split("&")) {
      if (pair.isEmpty()) continue;
      int eq = pair.indexOf('=');
      String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
      map.putIfAbsent(k, v);
    }
    return map;
  }

  private static List<String> split(String s) {
    List<String> out = new ArrayList<>();
    for (String p : s.split(",")) {
      if (!p.trim().isEmpty()) out.add(p.trim());
    }
    return out;
  }

  private static String html(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }

  private static List<JSONObject> objects(JSONArray a) throws JSONException {
    List<JSONObject> out = new ArrayList<>();
    for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
    return out;
  }

  private static List<String> strings(JSONArray a) throws JSONException {
    List<String> out = new ArrayList<>();
    for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
    return out;
  }
}
