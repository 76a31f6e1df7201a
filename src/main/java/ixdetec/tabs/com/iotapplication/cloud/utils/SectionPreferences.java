/*
 * Reads the on/off switch for each section of the package detail from the default shared
 * preferences. Each of the six public methods maps one section to its key and delegates to the
 * single private lookup, so all sections share the same store and the same default.
 */
package ixdetec.tabs.com.iotapplication.cloud.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Which sections the package detail shows, as set in the app settings (default shared
 * preferences; every section is shown until it is switched off).
 */
public class SectionPreferences {

    public static final String KEY_SHOW_PERMISSIONS = "show_permissions";
    public static final String KEY_SHOW_ACTIVITIES = "show_activities";
    public static final String KEY_SHOW_SERVICES = "show_services";
    public static final String KEY_SHOW_RECEIVERS = "show_receivers";
    public static final String KEY_SHOW_LIBRARIES = "show_libraries";
    public static final String KEY_SHOW_PROVIDERS = "show_providers";

    @SuppressWarnings("deprecation")
    private static boolean isShown(Context context, String key) {
        // A key that was never written reads as true, so a section stays visible until a false is
        // stored for it.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
    }

    public static boolean showPermissions(Context context) {
        return isShown(context, KEY_SHOW_PERMISSIONS);
    }

    public static boolean showActivities(Context context) {
        return isShown(context, KEY_SHOW_ACTIVITIES);
    }

    public static boolean showServices(Context context) {
        return isShown(context, KEY_SHOW_SERVICES);
    }

    public static boolean showReceivers(Context context) {
        return isShown(context, KEY_SHOW_RECEIVERS);
    }

    public static boolean showLibraries(Context context) {
        return isShown(context, KEY_SHOW_LIBRARIES);
    }

    public static boolean showProviders(Context context) {
        return isShown(context, KEY_SHOW_PROVIDERS);
    }
}
