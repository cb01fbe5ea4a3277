/*
 * Posts notification id 1 on the "permissions" channel, telling the user about nonstop playback;
 * tapping it opens MainActivity with the action "notification_device_admin_permission_required".
 */
package com.ralladex.handsfreeyoutube;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.activities.MainActivity;

public class PermissionNotifier {

    public static void showPermissionNotification(Context context){
        Intent appIntent = new Intent(context, MainActivity.class);
        appIntent.setAction("notification_device_admin_permission_required");
        // With SINGLE_TOP, a MainActivity already on top receives the intent in onNewIntent
        // instead of starting a new instance.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int flags = 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, appIntent, flags);


        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // Notification channels exist only from API 26; creating one that already exists only
        // updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("permissions", context.getString(R.string.Notifications_ChannelPermissions_Title), importance);
            channel.setDescription(context.getString(R.string.Notifications_ChannelPermissions_Description));

            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "permissions");
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setColor(ContextCompat.getColor(context, R.color.orange));
        builder.setContentTitle(context.getString(R.string.Notification_PlaybackNonstop_Title));

        builder.setContentText(context.getString(R.string.Notification_PlaybackNonstop_Text));

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(context.getString(R.string.Notification_PlaybackNonstop_Text));
        builder.setStyle(bigStyle);

        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

        // Because the id is fixed, each call replaces the earlier notification instead of adding
        // another, and auto-cancel removes it when tapped.
        notificationManager.notify(1, builder.build());
    }
}
