package app.sync;

import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import ixdetec.tabs.com.iotapplication.cloud.worker.NotificationWorker;

/**
 * Started by MyFirebaseMessagingService for a sync message while the app is on screen. It runs
 * NotificationWorker's sync (profile apps disabled or enabled, PIN and restrictions set), as the
 * background branch does.
 */
public class DeviceSyncThread extends Thread {

    private final Context context;

    public DeviceSyncThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(NotificationWorker.class).build());
    }
}
