/*
 * Posts a JSON usage report with an install id, a push token, locale, time-zone offset and
 * optional topics to a URL from a string resource. init must run first: it loads or creates a
 * random UUID kept in the "uid" prefs file and asks Firebase for the instance-id token, sending
 * the first report when the token arrives. All state lives in static fields shared by every
 * caller, and report calls do nothing until both uid and pushToken are set. Each report runs on
 * its own new thread with the shared OkHttp client, and the response is discarded.
 */
package com.ralladex.handsfreeyoutube;

import android.content.Context;
import android.util.Log;

import com.ralladex.handsfreemusic.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsageReporter {

    private static String reportUrl;
    private static String uid;
    private static String pushToken;
    /**
     * One client shared by all reports, so its connection pool and threads are reused.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    public static void init(Context context) {
        reportUrl = context.getString(R.string.UsageReportUrl);
        uid = context.getSharedPreferences("uid", Context.MODE_PRIVATE).getString("uid", null);
        if(uid == null) {
            // Created once and stored, so the same id is sent on every launch until the app's data
            // is cleared.
            uid = UUID.randomUUID().toString();
            context.getSharedPreferences("uid", Context.MODE_PRIVATE).edit().putString("uid", uid).apply();
        }
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if(task.isSuccessful() && task.getResult()!=null) {
                    pushToken = task.getResult().getToken();
                    // If the token task fails, pushToken stays null and later report calls return
                    // without sending.
                    sendReport();
                }
            }
        });
    }

    public static void sendReport() {
        sendReportWithTopics(null);
    }

    public static void sendReportWithTopics(final ArrayList<String> topics) {
        if(uid == null || pushToken == null) {
            return;
        }
        final JSONObject obj = new JSONObject();
        try {
            obj.put("uid", uid)
                    .put("token", pushToken)
                    .put("app", "com.ralladex.handsfreemusic")
                    .put("language", Locale.getDefault().getLanguage())
                    .put("country", Locale.getDefault().getCountry())
                    .put("timezone_offset_seconds", TimeZone.getDefault().getRawOffset() / 1000);
            if(topics != null) {
                obj.put("freebase_topics", new JSONArray(topics));
            }
        } catch(JSONException ignored) {
            return;
        }
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), obj.toString());
        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(reportUrl);
        requestBuilder.post(body);
        final Request request = requestBuilder.build();

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // execute() blocks, which is why it runs on a separate thread; close() frees
                    // the response, whose status is not checked.
                    httpClient.newCall(request).execute().close();
                } catch(IOException e) {
                    Log.d("UsageReporter", "Could not send report. " + e.getMessage());
                }
            }

        }).start();
    }

}
