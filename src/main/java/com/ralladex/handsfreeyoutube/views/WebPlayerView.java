/*
 * Hosts a web-page video player inside a WebView and drives it with javascript: URLs, while the
 * page reports back through the methods exposed under the AndroidJavaScriptInterface name. The
 * first setVideo call loads the player page. When the page calls onPlayerReady, the stored video
 * id, start position and play flag are sent into it. After that, setVideo, setPlayWhenReady and
 * stop call page functions directly. Position and state callbacks update the fields read by the
 * getters, and ready and state events reach the PlayerListener on the UI thread.
 */
package com.ralladex.handsfreeyoutube.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

@SuppressLint("SetJavaScriptEnabled")
public class WebPlayerView extends CompatWebView {

    /**
     * Last known playback position, set by setVideo and then overwritten by each onPlayerPosition
     * report, stored exactly as the page sends it.
     */
    private int currentPosition;
    private boolean playerReady = false;
    private boolean loading = false;
    private boolean controls = false;
    /**
     * Last state code reported by the page. It is -1 until the first report, and only 1 counts as
     * playing in isPlaying.
     */
    private int playerState = -1;
    private boolean playWhenReady = false;
    /**
     * Kept apart from currentPosition so that the onPlayerReady replay uses the time given to
     * setVideo rather than the latest reported position.
     */
    private int startPosition;
    private String videoId;

    private PlayerListener listener;

    public WebPlayerView(Context context) {
        super(context);
        setupWebView();
    }

    public WebPlayerView(Context context, PlayerOptions options) {
        super(context);

        // A null options object leaves controls off.
        controls = options != null && options.controls;

        setupWebView();
    }

    @SuppressWarnings("deprecation")
    private void setupWebView() {
        setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = getSettings();
        // Lifting the user-gesture requirement lets play() sent through a javascript: URL start
        // media without a tap. The setter exists only from API 17, which is why the version check
        // is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setWebChromeClient(new PlayerChromeClient());
        setWebViewClient(new PlayerWebViewClient());
        // Exposes this view's @JavascriptInterface methods to page script under this name, and
        // every page callback depends on it.
        addJavascriptInterface(this, "AndroidJavaScriptInterface");
    }

    private void loadPlayer() {
        // The loading flag stops repeated setVideo calls during the first load from reloading the
        // page, and once playerReady is set the page is never loaded again here.
        if (!loading && !playerReady) {
            loading = true;
            // controls is appended as the text true or false, so the page's control mode is fixed
            // at load time.
            String url = "https://www.player-host.example/app-licensing/handsfree-player/player/v2/index.php?controls=" + controls;
            loadUrl(url);
        }
    }

    private boolean startsWithAny(String line, String... items) {
        for (String item : items) {
            if (line.startsWith(item)) {
                return true;
            }
        }
        return false;
    }

    public int getCurrentTimeMillis() {
        return currentPosition;
    }

    public boolean isPlayWhenReady() {
        return playWhenReady;
    }

    public boolean isPlaying() {
        return playerState == 1;
    }

    /**
     * Example: setVideo("abc", 30000, true) before the page is ready only stores the values and
     * starts loading. onPlayerReady then sends javascript:setVideoId('abc', 30000, true). Once the
     * page is ready, the same string is sent at once.
     */
    public void setVideo(String id, int timeMillis, boolean playWhenReady) {
        videoId = id;
        currentPosition = timeMillis;
        startPosition = timeMillis;
        this.playWhenReady = playWhenReady;
        if (playerReady) {
            String url = String.format(Locale.US, "javascript:setVideoId('%s', %d, %b)", videoId, timeMillis, playWhenReady);
            loadUrl(url);
        } else {
            loadPlayer();
        }
    }

    public void stop() {
        // Clearing the flag first means an onPlayerReady replay still pending will not autostart
        // playback.
        playWhenReady = false;
        loadUrl("javascript:stop();");
    }

    @JavascriptInterface
    public void onPlayerError(int errorType) {
        Log.d("WebPlayerView", "onPlayerError. Code: " + errorType);
    }

    @JavascriptInterface
    public void onPlayerPosition(int time) {
        currentPosition = time;
    }

    @JavascriptInterface
    public void onPlayerReady() {
        // WebView calls interface methods on a background thread, so the ready handling is posted
        // to the UI thread, where loadUrl and the listener are used.
        post(new Runnable() {
            @Override
            public void run() {
                // Setting these switches setVideo and setPlayWhenReady from deferring to calling
                // page functions directly.
                loading = false;
                playerReady = true;

                if (listener != null) {
                    listener.onReady();
                }

                if (videoId != null) {
                    String url = String.format(Locale.US, "javascript:setVideoId('%s', %d, %b)", videoId, startPosition, playWhenReady);
                    loadUrl(url);
                }
            }
        });

    }

    @JavascriptInterface
    public void onPlayerStateChange(final int state) {
        Log.d("WebPlayerView", "onPlayerStateChange: " + state);
        // State and play flag are written on the bridge thread before the post. States 0 and 2
        // clear playWhenReady, so a later ready replay sends false.
        playerState = state;
        if (state == 0 || state == 2) {
            playWhenReady = false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStateChange(state);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without controls the event is left unconsumed, so the page gets no taps and the touch
        // passes back to parent views.
        if (!controls) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        Log.d("WebPlayerView", "setPlayWhenReady: " + playWhenReady);
        this.playWhenReady = playWhenReady;
        // Before the page is ready only the flag is stored, and the onPlayerReady replay later
        // passes it to setVideoId.
        if (playerReady) {
            String js = playWhenReady ? "javascript:play();" : "javascript:pause();";
            loadUrl(js);
        }
    }

    /**
     * Changes touch handling at once but reaches the page only on its next load through
     * loadPlayer.
     */
    public void setup(boolean controls) {
        this.controls = controls;
    }

    private class PlayerChromeClient extends WebChromeClient {
        @Override
        public Bitmap getDefaultVideoPoster() {
            // A blank 50x50 bitmap replaces the WebView's default video poster, so nothing visible
            // is drawn before playback.
            return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }
    }

    private class PlayerWebViewClient extends WebViewClient {

        // Stops navigation to external pages (sign-in, watch page, social links) opened from the player
        @Override
        public void onLoadResource(WebView view, String url) {
            Log.d("WebPlayerView", url);
            if (startsWithAny(url, "https://www.youtube.com/signin", "http://www.youtube.com/watch", "https://youtu.be", "https://twitter.com", "http://www.facebook.com")) {
                // stopLoading halts the view's current load, so the player page stays in place
                // instead of following the link.
                view.stopLoading();
            }
            super.onLoadResource(view, url);
        }

        /**
         * Both overloads only log. This one serves older API levels, and the second, from API 23,
         * receives request details.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d("WebPlayerView", "onReceivedError. " + description);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Log.d("WebPlayerView", "onReceivedError. " + error);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d("WebPlayerView", "onReceivedSslError. " + error.toString());
        }
    }

    /**
     * Both callbacks always arrive on the UI thread, because they are invoked only from posted
     * Runnables.
     */
    public interface PlayerListener {
        void onReady();
        void onStateChange(int playerState);
    }

    public static class PlayerOptions {
        public boolean controls = false;
    }
}
