// Stand-in for the YouTube Android Player API (not served by any registry): the initialization result enum.
// The stand-in player always initializes, so only SUCCESS exists.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS
}
