// Stand-in for the YouTube Android Player API (not served by any registry): a plain player with no video
// behind it. It loads, cues, plays and pauses, counts time on SystemClock.uptimeMillis() while playing, posts
// every callback to the main looper, and ends only when a caller (a test) calls endVideo().
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.LinkedHashSet;
import java.util.Set;

public final class StandInYouTubePlayer implements YouTubePlayer {
    private static StandInYouTubePlayer lastCreated;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<OnInitializedListener> pendingInitListeners = new LinkedHashSet<>();
    private Provider pendingProvider;

    private PlayerStateChangeListener stateListener;
    private PlaybackEventListener playbackListener;
    private PlayerStyle playerStyle = PlayerStyle.DEFAULT;

    private String videoId;
    private boolean started;
    private boolean playing;
    private boolean ended;
    /** Position when paused, or at the moment playback (re)started. */
    private int positionMillis;
    private long playStartUptime;

    StandInYouTubePlayer() {
        lastCreated = this;
    }

    /** For tests only: the player most recently made by a YouTubePlayerFragment. */
    public static StandInYouTubePlayer getLastCreated() {
        return lastCreated;
    }

    /** For tests only: ends the current video as if it had played to its end (onVideoEnded, then onStopped). */
    public void endVideo() {
        if (videoId == null || ended) {
            return;
        }
        positionMillis = getCurrentTimeMillis();
        playing = false;
        ended = true;
        post(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) {
                    stateListener.onVideoEnded();
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                if (playbackListener != null) {
                    playbackListener.onStopped();
                }
            }
        });
    }

    /** Answers every listener that asked before the post runs, once each, with this player. */
    void initialize(Provider provider, OnInitializedListener listener) {
        pendingProvider = provider;
        if (!pendingInitListeners.add(listener) || pendingInitListeners.size() > 1) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                OnInitializedListener[] listeners = pendingInitListeners.toArray(new OnInitializedListener[0]);
                pendingInitListeners.clear();
                for (OnInitializedListener l : listeners) {
                    // wasRestored is always false here, while the library passes true for a player
                    // brought back from saved state.
                    l.onInitializationSuccess(pendingProvider, StandInYouTubePlayer.this, false);
                }
            }
        });
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        stateListener = listener;
    }

    @Override
    public void setPlaybackEventListener(PlaybackEventListener listener) {
        playbackListener = listener;
    }

    @Override
    public void setPlayerStyle(PlayerStyle style) {
        playerStyle = style;
    }

    @Override
    public void loadVideo(String videoId) {
        loadVideo(videoId, 0);
    }

    @Override
    public void loadVideo(String videoId, int timeMillis) {
        if (setVideo(videoId, timeMillis)) {
            startPlaying();
        }
    }

    @Override
    public void cueVideo(String videoId) {
        cueVideo(videoId, 0);
    }

    @Override
    public void cueVideo(String videoId, int timeMillis) {
        setVideo(videoId, timeMillis);
    }

    @Override
    public void play() {
        if (videoId == null || playing) {
            return;
        }
        if (ended) {
            ended = false;
            started = false;
            positionMillis = 0;
        }
        startPlaying();
    }

    @Override
    public void pause() {
        if (!playing) {
            return;
        }
        positionMillis = getCurrentTimeMillis();
        playing = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (playbackListener != null) {
                    playbackListener.onPaused();
                }
            }
        });
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public int getCurrentTimeMillis() {
        if (!playing) {
            return positionMillis;
        }
        // Nothing caps this at a video length, so while playing the position grows for as long as
        // play lasts.
        return positionMillis + (int) (SystemClock.uptimeMillis() - playStartUptime);
    }

    /** Makes id the current video at timeMillis, not playing; reports onLoading and onLoaded, or onError. */
    private boolean setVideo(final String id, int timeMillis) {
        playing = false;
        started = false;
        ended = false;
        positionMillis = Math.max(0, timeMillis);
        if (id == null || id.isEmpty()) {
            videoId = null;
            post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null) {
                        stateListener.onError(ErrorReason.INTERNAL_ERROR);
                    }
                }
            });
            return false;
        }
        videoId = id;
        post(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) {
                    stateListener.onLoading();
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) {
                    stateListener.onLoaded(id);
                }
            }
        });
        return true;
    }

    /**
     * onVideoStarted goes out once per loaded video and onPlaying on every start. Nothing here
     * ever sends onBuffering, onSeekTo or onAdStarted, which the library's player reports as it
     * buffers, seeks or shows ads.
     */
    private void startPlaying() {
        playing = true;
        playStartUptime = SystemClock.uptimeMillis();
        if (!started) {
            started = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null) {
                        stateListener.onVideoStarted();
                    }
                }
            });
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (playbackListener != null) {
                    playbackListener.onPlaying();
                }
            }
        });
    }

    private void post(Runnable r) {
        handler.post(r);
    }
}
