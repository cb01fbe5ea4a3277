package com.ralladex.handsfreeyoutube.network;

import android.content.Context;

import com.ralladex.handsfreeyoutube.data.VideoSummary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds category entries from a bundled asset, skipping any entry that lacks a required field.
 */
public class CategoryLoader {
    /**
     * Reads the video categories from a JSON asset file and returns them as {@link VideoSummary} instances.
     *
     * @param context The application context.
     * @return An {@link ArrayList} of {@link VideoSummary} instances.
     * @throws IOException   If the JSON file has I/O-related issues.
     * @throws JSONException If the JSON file could not be parsed as JSON.
     */
    public static ArrayList<VideoSummary> loadCategories(Context context) throws IOException, JSONException {
        InputStream fileInputStream = context.getAssets().open("video_categories.json");
        BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
        String line;
        StringBuilder content = new StringBuilder();
        // Lines are joined without separators, which JSON tolerates between tokens but not inside
        // a string that spans lines.
        try {
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
        } finally {
            reader.close();
        }

        JSONArray categoryArr = new JSONArray(content.toString());
        ArrayList<VideoSummary> result = new ArrayList<>();

        for (int i = 0; i < categoryArr.length(); i++) {
            // Entries missing name or id are skipped silently instead of failing the whole load.
            String name = categoryArr.getJSONObject(i).optString("name", null);
            if (name == null) continue;

            String id = categoryArr.getJSONObject(i).optString("id", null);
            if (id == null) continue;

            // The thumbnail is optional and may be passed on as null.
            String thumb = categoryArr.getJSONObject(i).optString("thumb", null);

            JSONObject titleObject = categoryArr.optJSONObject(i).optJSONObject("title");
            if (titleObject == null) continue;

            // Prefers the device language's title and falls back to "default"; with neither the
            // entry is dropped.
            String title = titleObject.optString(Locale.getDefault().getLanguage(), titleObject.optString("default", null));
            if (title == null) continue;

            VideoSummary videoCategory = new VideoSummary(name, id, title, thumb);

            JSONObject altTitle = categoryArr.optJSONObject(i).optJSONObject("alt_title");
            if (altTitle != null) {
                // The alternate title uses the same language fallback and may set altTitle to
                // null.
                videoCategory.setAltTitle(altTitle.optString(Locale.getDefault().getLanguage(), altTitle.optString("default", null)));
            }

            // A missing position defaults to 0.
            videoCategory.setPosition(categoryArr.optJSONObject(i).optInt("position"));

            // Result order follows the file order, not the position field.
            result.add(videoCategory);
        }

        return result;
    }
}
