/*
 * Posts simple title-and-text notifications on one channel, each under a new ID so they appear
 * side by side instead of replacing each other. The two convenience methods only fill in a fixed
 * title or text.
 */
package ixdetec.tabs.com.iotapplication.cloud.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.safetytools.plugin.R;

/**
 * Status notifications of the app (licence activation, device type, results of bulk actions).
 */
public class NotificationHelper {

    private static final String CHANNEL_ID = "app_status";
    /**
     * Counter for notification IDs, starting at 1. It is kept in memory only, so after a process
     * restart the IDs start again at 1 and can replace notifications still shown.
     */
    private static int nextId = 1;

    public static void showNotification(Context context, String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Needed from Android 8 on, where a notification without an existing channel is not
            // shown; creating an existing channel again leaves it in place.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        // The lock makes the read and increment of nextId one step, so concurrent callers never
        // share an ID.
        synchronized (NotificationHelper.class) {
            manager.notify(nextId++, builder.build());
        }
    }

    public static void showDeviceType(Context context, String deviceType) {
        showNotification(context, "Device type", deviceType);
    }

    public static void showActivatedNotification(Context context) {
        showNotification(context, context.getString(R.string.app_name), "Licence activated");
    }
}
