/*
 * Posts one local notification per call whose tap opens the given activity; on Android O and later
 * it first registers a default-importance channel and builds against it, and on older versions it
 * builds without one.
 */
package com.welsatix.lib.notifier;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Posts a local notification whose tap opens the given activity.
 */
public class Notifier {
    private static final String CHANNEL_ID = "local_notification";

    public static void TriggerNotify(Class activityClass, Context context, int id, String title, String message, int iconId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The id serves as both the request code here and the notification id below, so each id
        // gets its own pending intent; FLAG_UPDATE_CURRENT refreshes the one already held for that
        // id.
        PendingIntent pi = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(iconId).setContentTitle(title).setContentText(message)
                .setContentIntent(pi).setAutoCancel(true);
        // Posting again with an id already shown replaces that notification.
        nm.notify(id, builder.build());
    }
}
