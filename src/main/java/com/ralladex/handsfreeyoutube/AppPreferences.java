/*
 * Reads and writes the app's settings in the private SharedPreferences file "prefs": the selected
 * and ordered video categories, kept as JSON array strings, the autoplay and start-screen flags,
 * the last played video with its position, and counters and timestamps for premium prompts, the
 * unlock button and a voice-search lock. Static methods take a Context on each call, while
 * instance methods use the Context given to the constructor, and both reach the same file. Every
 * write uses apply(), which updates the in-memory values at once and saves to disk in the
 * background, so a read right after a write sees the new value.
 */
package com.ralladex.handsfreeyoutube;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.model.Video;
import com.ralladex.handsfreeyoutube.network.AppUtils;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class AppPreferences {

    private Context context;

    public AppPreferences(Context context) {
        this.context = context;
    }

    /**
     * Milliseconds written by saveCurrentTimestamp under the key "a"; 0 when nothing was saved.
     */
    public static long getLastTimestamp(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong("a", 0);
    }

    private SharedPreferences getPrefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Tries the JSON list key first and falls back to the string-set key only when the list key is
     * absent. Returns null when neither exists, and an empty list only when an empty array or set
     * was stored; for example the stored string ["music","news"] gives [music, news] in that
     * order.
     */
    public static ArrayList<String> getSelectedVideoCategories(Context context) {
        ArrayList<String> v = new ArrayList<>();
        String json = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getString("selected_video_categories_list", null);
        if(json != null) {
            try {
                JSONArray arr = new JSONArray(json);
                for(int i = 0; i < arr.length(); i++) {
                    v.add(arr.getString(i));
                }
            } catch(JSONException e) {
                // An unreadable JSON string gives null, the same as no saved selection, and the
                // set key is not tried.
                return null;
            }
            return v;
        }
        // A set has no defined order, so categories read from here may come back in any order.
        Set<String> set = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getStringSet("selected_video_categories", null);
        if(set != null) {
            v.addAll(set);
            return v;
        }
        return null;
    }

    /**
     * Writes only the list key; since reads prefer it, any value under the set key is no longer
     * read.
     */
    public static void setSelectedVideoCategories(Context context, ArrayList<String> categories) {
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("selected_video_categories_list", new JSONArray(categories).toString())
                .apply();
    }

    public static void saveCurrentTimestamp(Context context) {
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putLong("a", System.currentTimeMillis())
                .apply();
    }

    public int getPremiumShownCount() {
        return getPrefs("prefs").getInt("number_of_app_launches_premium_activity_was_shown", 0);
    }

    public long getUnlockButtonLastDisplayedMillis() {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getLong("unlock_app_button_last_displayed_millis", 0);
    }

    public int getUnlockButtonLastDisplayedLaunchCount() {
        return getPrefs("prefs").getInt("unlock_app_button_last_displayed_app_launch_count", 0);
    }

    /**
     * Returns an empty list when no order was saved or the saved string cannot be parsed, so
     * callers never get null.
     */
    public ArrayList<String> getVideoCategoriesOrder() {
        ArrayList<String> order = new ArrayList<>();
        if(getPrefs("prefs").contains("video_categories_order")) {
            try {
                JSONArray arr = new JSONArray(getPrefs("prefs").getString("video_categories_order", "[]"));
                for(int i = 0; i < arr.length(); i++) {
                    order.add(arr.getString(i));
                }
            } catch(JSONException e) {

            }
        }
        return order;
    }

    public int getVoiceSearchNonPremiumUsageCounter() {
        return getPrefs("prefs").getInt("voice_search_non_premium_usage_counter", 0);
    }

    /**
     * Stores the current value plus one, so 2 becomes 3; resetVoiceSearchNonPremiumUsageCounter
     * sets it back to 0.
     */
    public void incrementVoiceSearchNonPremiumUsageCounter() {
        int count = getVoiceSearchNonPremiumUsageCounter();
        getPrefs("prefs").edit()
                .putInt("voice_search_non_premium_usage_counter", count + 1)
                .apply();
    }

    public boolean isAutoplay() {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("autoplay", false);
    }

    public boolean isSwipePlayerDownAccepted() {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("swipe_player_down_accepted", false);
    }

    /**
     * Until setStartScreenEnabled stores a value, the default comes from the ShowStartScreen
     * boolean resource.
     */
    public boolean isStartScreenEnabled() {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("enable_start_screen", context.getResources().getBoolean(R.bool.ShowStartScreen));
    }

    public boolean isVoiceSearchNonPremiumLocked() {
        // Locked while the saved start plus the period, both in seconds, is still later than now:
        // a lock set at 1000 with a period of 600 lasts until 1600. With no saved start the sum
        // begins at 0.
        return getPrefs("prefs").getLong("voice_search_non_premium_locked_at_seconds", 0) + context.getResources().getInteger(R.integer.VoiceSearchNonPremiumLockPeriodSeconds) > AppUtils.getCurrentTimeSeconds();
    }

    public void resetVoiceSearchNonPremiumUsageCounter() {
        getPrefs("prefs").edit()
                .putInt("voice_search_non_premium_usage_counter", 0)
                .apply();
    }

    /**
     * The position goes under the millis key that getCurrentVideoMillis reads, and the four
     * strings are what getCurrentVideo rebuilds the Video from.
     */
    public void saveCurrentVideo(Video video, int position) {
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("current_video_id", video.getId())
                .putString("current_video_title", video.getTitle())
                .putString("current_video_channel_id", video.getChannelId())
                .putString("current_video_channel_title", video.getChannelTitle())
                .putInt("current_video_millis", position)
                .apply();
    }

    /**
     * The video saveCurrentVideo kept, or null when none was saved.
     */
    public Video getCurrentVideo() {
        SharedPreferences prefs = getPrefs("prefs");
        String id = prefs.getString("current_video_id", null);
        if (id == null) {
            return null;
        }
        // Only the id and the title and channel fields come back; the last argument is null, so
        // any other data the saved Video held is not restored.
        return new Video(id, prefs.getString("current_video_title", null), prefs.getString("current_video_channel_id", null),
                prefs.getString("current_video_channel_title", null), null);
    }

    public int getCurrentVideoMillis() {
        return getPrefs("prefs").getInt("current_video_millis", 0);
    }

    /**
     * An empty list stores "[]", which getVideoCategoriesOrder reads back as an empty list, the
     * same as when nothing is saved.
     */
    public void setVideoCategoriesOrder(ArrayList<String> categoriesOrder) {
        JSONArray arr = new JSONArray();
        for(String e: categoriesOrder) {
            arr.put(e);
        }
        getPrefs("prefs").edit().putString("video_categories_order", arr.toString()).apply();
    }

    public void setAutoplay(boolean autoplay) {
        getPrefs("prefs").edit().putBoolean("autoplay", autoplay).apply();
    }

    public void acceptSwipePlayerDown() {
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("swipe_player_down_accepted", true).apply();
    }

    public void setStartScreenEnabled(boolean enabled) {
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("enable_start_screen", enabled).apply();
    }

    public void setPremiumShownCount(int count) {
        getPrefs("prefs").edit()
                .putInt("number_of_app_launches_premium_activity_was_shown", count)
                .apply();
    }

    public void setUnlockButtonLastDisplayedMillis(long millis) {
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putLong("unlock_app_button_last_displayed_millis", millis)
                .apply();
    }

    public void setUnlockButtonLastDisplayedLaunchCount(int count) {
        getPrefs("prefs").edit()
                .putInt("unlock_app_button_last_displayed_app_launch_count", count)
                .apply();
    }

    /**
     * Starts the lock window that isVoiceSearchNonPremiumLocked checks, using the same seconds
     * clock from AppUtils.
     */
    public void saveVoiceSearchNonPremiumLockedAt() {
        getPrefs("prefs").edit()
                .putLong("voice_search_non_premium_locked_at_seconds", AppUtils.getCurrentTimeSeconds())
                .apply();
    }
}
