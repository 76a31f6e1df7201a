/*
 * Static helpers about the app's own state: whether its process is in the foreground, whether the
 * installer was the Play Store, the screen size class, a JSON key check, and starting
 * ApiManager.ResetTask. getPlayStoreLabel reads the application context through AppController, so
 * it needs the application's onCreate to have run.
 */
package ixdetec.tabs.com.iotapplication.cloud.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;

import org.json.JSONObject;

import java.util.List;

import app.net.ApiManager;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;

/**
 * State of the app: whether it is on screen, where it was installed from, the screen class, and
 * the reset task.
 */
public class AppStateUtils {

    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        // This may be null, which counts as not in the foreground.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Matches the process named after the package, which is the default name of the main
            // process; that process must be at foreground importance.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && packageName.equals(process.processName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasJsonKey(JSONObject jsonObject, String key) {
        // True even when the value is JSON null, unlike DeviceUtils.hasJsonValue.
        return jsonObject != null && jsonObject.has(key);
    }

    /** Starts the reset of the local state (logout). */
    public static void startAsyncTask(Context context) {
        new ApiManager.ResetTask(context).execute();
    }

    /** A line telling whether this build was installed from the Play Store. */
    public static String getPlayStoreLabel() {
        Context context = AppController.getInstance();
        String installer = null;
        try {
            // A failure is logged and leaves installer null, which counts as not installed from
            // the Play Store.
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each label starts with a newline so it can be appended as a new line of a list.
        return PLAY_STORE_PACKAGE.equals(installer) ? "\n- Installed from Play Store" : "\n- Not installed from Play Store";
    }

    public static boolean isTablet(Context context) {
        // Masks the size bits; LARGE and XLARGE count as a tablet, while a NORMAL screen is below
        // LARGE and gives false.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
