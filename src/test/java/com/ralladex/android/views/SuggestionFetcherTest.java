/*
 * Checks that search suggestions still decode when the reply's Content-Type names an empty
 * charset. A ResponseCache set as the process default answers requests to the suggest host with a
 * canned 200 reply, so the app's URL connection reads that body instead of going to the network;
 * other hosts get no cached entry. The test opens search, types a prefix and polls until the first
 * suggestion row shows the accented title. That title comes out right only when the UTF-8 body is
 * decoded as UTF-8.
 */
package com.ralladex.android.views;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.AppTest;
import com.ralladex.handsfreeyoutube.activities.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.SecureCacheResponse;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SuggestionFetcherTest extends AppTest {
    /** Answers the suggest host's GETs in place of the network, with the given Content-Type. */
    private static ResponseCache replyWith(String contentType, String body) {
        return new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                // Returning null means no cached entry, so requests to any other host go ahead as
                // normal.
                if (!"suggestqueries.google.com".equals(uri.getHost())) {
                    return null;
                }
                return new SecureCacheResponse() {
                    @Override public Map<String, List<String>> getHeaders() {
                        Map<String, List<String>> h = new HashMap<>();
                        // The null key carries the status line, which is where a URL connection's
                        // header map keeps it and where the response code is read from.
                        h.put(null, List.of("HTTP/1.1 200 OK"));
                        h.put("Content-Type", List.of(contentType));
                        return h;
                    }
                    @Override public InputStream getBody() {
                        // Each call wraps a fresh stream over the same bytes, so the body can be
                        // read more than once.
                        return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
                    }
                    @Override public String getCipherSuite() { return null; }
                    @Override public List<Certificate> getLocalCertificateChain() { return null; }
                    @Override public List<Certificate> getServerCertificateChain() { return null; }
                    @Override public Principal getPeerPrincipal() { return null; }
                    @Override public Principal getLocalPrincipal() { return null; }
                };
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                // Returning null stores nothing, so real responses never enter this cache.
                return null;
            }
        };
    }

    @Test
    public void emptyCharsetFallsBackToUtf8() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The charset parameter is present but empty, which is the case under test; the é in the
        // body is two bytes in UTF-8.
        ResponseCache.setDefault(replyWith("text/javascript; charset=", "[\"caf\",[[\"café jazz\",0]]]"));
        try {
            shadowOf(a).clickMenuItem(R.id.action_search);
            ((EditText) a.findViewById(R.id.searchInput)).setText("caf");
            RecyclerView list = a.findViewById(R.id.suggestionList);
            // The fetch answers from a background thread, so waitFor runs the main looper until
            // the row is bound rather than asserting once.
            waitFor(() -> list.getChildCount() > 0 && "café jazz".equals(
                    ((TextView) list.getChildAt(0).findViewById(R.id.suggestionText)).getText().toString()));
        } finally {
            // Resetting the default in finally keeps the canned replies out of later tests, even
            // when waitFor fails.
            ResponseCache.setDefault(null);
        }
    }
}
