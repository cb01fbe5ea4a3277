/*
 * Hosts the native YouTube player in a fragment added to the enclosing Activity, with a web player
 * as fallback. The constructor reads the id used for initialization from the first styled
 * attribute, adds the fragment and starts initialization. loadVideo records the requested video,
 * start position and play flag, so onInitializationSuccess can apply them if the player was not
 * yet ready. When the native player reports NOT_PLAYABLE, its view is hidden and a WebPlayerView
 * plays the same video. From then on, the native view's visibility decides which player answers
 * the time, playing and play/pause calls. Events from both players go to one PlayerListener.
 */
package com.ralladex.handsfreeyoutube.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.StyleableAttrs;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.android.youtube.player.YouTubePlayerView;

public class YTPlayerView extends FrameLayout implements YouTubePlayer.OnInitializedListener {
    /**
     * Passed to every initialize call, including each re-initialization.
     */
    private String sourceId;
    /**
     * videoId, playWhenReady and startPositionMs keep the last request, so a player that becomes
     * ready later, or the web fallback, starts that same video at that position.
     */
    private String videoId;
    private boolean playWhenReady = false;
    private int startPositionMs = 0;
    /**
     * Non-null only after the native player reported NOT_PLAYABLE; the next loadVideo destroys it.
     */
    private WebPlayerView fallbackView;
    private View playerView;
    private YouTubePlayerFragment playerFragment;
    private YouTubePlayer player;
    /**
     * Kept so that a player initialized later gets the style chosen before it was ready.
     */
    private YouTubePlayer.PlayerStyle controlsMode = YouTubePlayer.PlayerStyle.DEFAULT;

    private PlayerListener listener;

    public YTPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);

        // Only index 0 of ytPlayerViewAttrs is read; an attribute that is not set gives null.
        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableAttrs.ytPlayerViewAttrs);
        sourceId = ta.getString(0);
        ta.recycle();
        View.inflate(getContext(), R.layout.yt_player_view, this);
        playerView = findViewById(R.id.AndroidPlayerView);

        // The context must be an Activity, because the fragment is added through its fragment
        // manager into the AndroidPlayerView container. The commit is asynchronous, and
        // initialization starts right after it.
        playerFragment = new YouTubePlayerFragment();
        ((Activity) getContext()).getFragmentManager().beginTransaction()
                .add(R.id.AndroidPlayerView, playerFragment)
                .commit();
        initPlayer();
    }

    /**
     * Also called after an IllegalStateException from the player, so a player that has become
     * unusable is replaced by a fresh one with the same listener.
     */
    private void initPlayer() {
        playerFragment.initialize(sourceId, this);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {

    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        // Listeners and the stored style are applied before any video is loaded, so the first
        // load's events already reach this view.
        player = youTubePlayer;
        player.setPlayerStateChangeListener(new PlayerStateListener());
        player.setPlaybackEventListener(new PlayerEventListener());
        player.setPlayerStyle(controlsMode);
        // With no request yet, the player stays idle until loadVideo.
        if (videoId == null) {
            return;
        }

        // A video requested before readiness starts at its requested position.
        if (playWhenReady) {
            player.loadVideo(videoId, startPositionMs);
        } else {
            player.cueVideo(videoId, startPositionMs);
        }
    }

    /**
     * Returns 0 when the native player is absent or in an invalid state. The fallback is asked
     * only while it exists; loadVideo drops it before the native view shows again.
     */
    public int getCurrentTimeMillis() {
        if(playerView.getVisibility() == View.VISIBLE || fallbackView == null) {
            try {
                return player == null ? 0 : player.getCurrentTimeMillis();
            } catch (IllegalStateException e) {
                return 0;
            }
        } else {
            return fallbackView.getCurrentTimeMillis();
        }
    }

    /**
     * Assumes the fragment's root view is a YouTubePlayerView; its first ImageView is treated
     * as the thumbnail.
     */
    public ImageView getThumbnail() {
        return findImageView((YouTubePlayerView) playerFragment.getView());

    }

    /**
     * Searches depth-first in child order: a direct ImageView child is returned before any nested
     * group is searched, and the first match at any depth wins. A null parent or no match gives
     * null.
     */
    public ImageView findImageView(ViewGroup parent) {
        if(parent == null)
            return null;

        int N = parent.getChildCount();
        for (int i = 0; i < N; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ImageView)
                return (ImageView) child;

            if (child instanceof ViewGroup) {
                ImageView imageView = findImageView((ViewGroup) child);
                if(imageView != null)
                    return imageView;
            }
        }

        return null;
    }

    /**
     * The style is stored first, so it also applies after a later initialization; any exception
     * from the live player is ignored.
     */
    public void setChromeless() {
        controlsMode = YouTubePlayer.PlayerStyle.CHROMELESS;
        if(player != null) {
            try {
                player.setPlayerStyle(controlsMode);
            } catch (Exception e) {

            }
        }
    }

    public void hideThumbnail() {
        ImageView thumbnail = getThumbnail();
        if (thumbnail != null)
            thumbnail.setVisibility(View.GONE);
    }

    /**
     * Unlike getCurrentTimeMillis, a hidden native view with no fallback reports false instead of
     * asking the native player.
     */
    public boolean isPlaying() {
        if(playerView.getVisibility() == View.VISIBLE) {
            try {
                return player != null && player.isPlaying();
            } catch (IllegalStateException e) {
                return false;
            }
        } else {
            return fallbackView != null && fallbackView.isPlaying();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);

        // With an exact width and an AT_MOST height, the height is forced to 16:9
        // plus 3 px. For example, width 1080 gives 1080/16*9+3 = 610; the integer division
        // truncates first.
        if (wMode == MeasureSpec.EXACTLY && hMode == MeasureSpec.AT_MOST) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((wSize / 16 * 9) + 3, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Records the request and drops any web fallback. If the fallback had hidden the native view,
     * that view is shown again 200 ms later. With no player yet, the request waits for
     * onInitializationSuccess; an IllegalStateException from a stale player also starts a new
     * initialization, which then loads the stored request.
     */
    public void loadVideo(String id, int startPositionMs, boolean playWhenReady) {
        videoId = id;
        this.playWhenReady = playWhenReady;
        this.startPositionMs = startPositionMs;

        // The progress bar is only shown while the web fallback loads, so it is hidden for every
        // new request.
        findViewById(R.id.ProgressBar).setVisibility(GONE);

        if(fallbackView != null) {
            removeView(fallbackView);
            fallbackView.destroy();
            fallbackView = null;
        }

        if(playerView.getVisibility() == INVISIBLE) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    playerView.setVisibility(VISIBLE);
                }
            }, 200);
        }

        if(player == null) {
            initPlayer();
        } else {
            try {
                if (playWhenReady) {
                    player.loadVideo(id, startPositionMs);
                } else {
                    player.cueVideo(id, startPositionMs);
                }
            } catch (IllegalStateException e) {
                initPlayer();
            }
        }
    }

    public void loadVideoFromStart(String id, boolean playWhenReady) {
        loadVideo(id, 0, playWhenReady);
    }

    public void setDefaultControls() {
        controlsMode = YouTubePlayer.PlayerStyle.DEFAULT;
        if(player != null) {
            try {
                player.setPlayerStyle(controlsMode);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Also resets the thumbnail's alpha to 1.
     */
    public void showThumbnail() {
        ImageView thumbnail = getThumbnail();
        if (thumbnail != null) {
            thumbnail.setVisibility(View.VISIBLE);
            thumbnail.setAlpha(1.0f);
        }
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * The value is stored for later loads. When the native view is not visible, a fallback must
     * exist, because that branch calls it directly.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if(playerView.getVisibility() == View.VISIBLE) {
            try {
                if (player != null) {
                    if (playWhenReady) {
                        player.play();
                    } else {
                        player.pause();
                    }
                }
            } catch (IllegalStateException e) {
                initPlayer();
            }
        } else {
            fallbackView.setPlayWhenReady(playWhenReady);
        }
    }

    private class PlayerStateListener implements YouTubePlayer.PlayerStateChangeListener {

        /**
         * An ad start is reported as onReady, the same as onLoaded.
         */
        @Override
        public void onAdStarted() {
            if(listener != null) {
                listener.onReady();
            }
        }

        @Override
        public void onLoading() {
            if (listener != null) {
                listener.onLoading();
            }
        }

        @Override
        public void onVideoEnded() {

        }

        @Override
        public void onVideoStarted() {
            hideThumbnail();
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {
            // Only NOT_PLAYABLE is handled; other reasons are ignored. The web player gets the
            // stored video id, start position and play flag, and its listener hides the progress
            // bar once it is ready.
            switch (errorReason) {
                case NOT_PLAYABLE:
                    // switch to the web player when the native player cannot play the video
                    playerView.setVisibility(View.INVISIBLE);
                    WebPlayerView.PlayerOptions options = new WebPlayerView.PlayerOptions();
                    options.controls = true;
                    fallbackView = new WebPlayerView(getContext(), options);
                    // The fallback is added last, so it draws above the hidden native view; the
                    // progress bar is then raised above the fallback.
                    addView(fallbackView);
                    fallbackView.setListener(new ProgressStateListener());
                    fallbackView.setVideo(videoId, startPositionMs, playWhenReady);
                    findViewById(R.id.ProgressBar).setVisibility(VISIBLE);
                    findViewById(R.id.ProgressBar).bringToFront();
                    break;
            }
        }

        @Override
        public void onLoaded(String s) {
            if (listener != null) {
                listener.onReady();
            }
        }

    }

    /**
     * Connects the web fallback to this view's progress bar and to the PlayerListener.
     */
    private class ProgressStateListener implements WebPlayerView.PlayerListener {

        @Override
        public void onReady() {
            findViewById(R.id.ProgressBar).setVisibility(GONE);
        }

        /**
         * Web state 0 is forwarded as ended, 1 as play and 2 as pause; any other state is
         * ignored.
         */
        @Override
        public void onStateChange(int state) {
            switch (state) {
                case 0:
                    if(listener != null) {
                        listener.onEnded();
                    }
                    break;
                case 1:
                    if (listener != null) {
                        listener.onPlay();
                    }
                    break;

                case 2:
                    if (listener != null) {
                        listener.onPause();
                    }
                    break;
            }
        }
    }

    private class PlayerEventListener implements YouTubePlayer.PlaybackEventListener {

        @Override
        public void onBuffering(boolean b) {

        }

        @Override
        public void onPaused() {
            if (listener != null) {
                listener.onPause();
            }
        }

        @Override
        public void onPlaying() {
            if (listener != null) {
                listener.onPlay();
            }
        }

        @Override
        public void onSeekTo(int i) {

        }

        /**
         * A stop hides the thumbnail and is reported as ended; onVideoEnded itself forwards
         * nothing.
         */
        @Override
        public void onStopped() {
            hideThumbnail();
            if (listener != null) {
                listener.onEnded();
            }
        }
    }

    /**
     * onLoading and onReady come only from the native player, and onReady also fires when an ad
     * starts; onPlay, onPause and onEnded come from either player.
     */
    public interface PlayerListener {
        public void onReady();
        public void onLoading();
        public void onEnded();
        public void onError(String error);
        public void onPlay();
        public void onPause();
    }
}
