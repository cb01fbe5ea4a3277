package com.ralladex.handsfreeyoutube;

import android.content.Context;
import android.util.Log;

import com.ralladex.handsfreemusic.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.p;

import e.a0;
import e.u;
import e.w;
import e.z;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a JSON usage report once both a stable per-install uid and a push token are known.
 */
public class UsageReporter {

    private static String reportUrl;
    private static String uid;
    private static String pushToken;
    private static final w httpClient = new w();

    public static void init(Context context) {
        reportUrl = context.getString(R.string.UsageReportUrl);
        // The uid is generated once and kept in its own preferences file, so it survives across
        // launches.
        uid = context.getSharedPreferences("uid", Context.MODE_PRIVATE).getString("uid", null);
        if(uid == null) {
            uid = UUID.randomUUID().toString();
            context.getSharedPreferences("uid", Context.MODE_PRIVATE).edit().putString("uid", uid).apply();
        }
        // The first report goes out when the token task completes; with no token, sendReport calls
        // do nothing.
        FirebaseInstanceId.i().j().b(new c.b.b.b.i.d_2<p>() {
            @Override
            public void a(c.b.b.b.i.i<p> task) {
                if(task.o() && task.k()!=null) {
                    pushToken = task.k().a();
                    sendReport();
                }
            }
        });
    }

    public static void sendReport() {
        sendReportWithTopics(null);
    }

    /**
     * topics is optional; null omits the "freebase_topics" field.
     */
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
        final a0 formBody = a0.d(u.d("application/json; charset=utf-8"), obj.toString());
        final z.a_2 requestBuilder = new z.a_2();
        requestBuilder.i(reportUrl);
        requestBuilder.g(formBody);
        final z request = requestBuilder.a();

        // The request is run on a new thread because it blocks; on failure the report is dropped
        // without a retry.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    httpClient.y(request).e();
                } catch(IOException e) {
                    Log.d("UsageReporter", "Could not send report. " + e.getMessage());
                }
            }

        }).start();
    }

}
