/*
 * Fetches a remote JSON config and keeps two minimum version numbers from it. fetchConfig reads
 * the config URL from a string resource and starts a ConfigFetchTask with this object as its
 * callback. onResult then parses the body, stores min_recommended_apk and min_supported_apk, and
 * notifies the listener; both getters return 0 until a response has loaded.
 */
package com.ralladex.handsfreeyoutube.config;

import android.content.Context;
import android.util.Log;

import com.ralladex.handsfreemusic.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfigChecker implements ConfigFetchTask.ResultCallback {

    private int minRecommendedVersion = 0;
    private int minSupportedVersion = 0;
    private Context context;
    private AppConfigChecker.ConfigListener listener;

    public interface ConfigListener {
        void onConfigLoaded();
    }

    public AppConfigChecker(Context context, ConfigListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onResult(String response) {
        Log.d("AppConfig", "Response: "+response);
        // A failed fetch arrives as null, and both that and unparseable JSON return before the
        // listener is called, so the stored versions keep their previous values.
        if(response == null) return;
        JSONObject json;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            Log.e("AppConfig", "Could not parse JSON response");
            return;
        }
        // optInt gives 0 for a missing or non-numeric key, so an absent field reads as version 0.
        minRecommendedVersion = json.optInt("min_recommended_apk");
        minSupportedVersion = json.optInt("min_supported_apk");
        if(listener != null) listener.onConfigLoaded();
    }

    public void fetchConfig() {
        String configUrl = context.getString(R.string.AppConfigUrl);
        new ConfigFetchTask(this).execute(configUrl);
    }

    public int getMinRecommendedVersion() {
        return minRecommendedVersion;
    }

    public int getMinSupportedVersion() {
        return minSupportedVersion;
    }
}
