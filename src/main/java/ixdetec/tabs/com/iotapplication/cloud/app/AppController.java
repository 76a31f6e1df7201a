/*
 * Application subclass that, at process start, records itself as the shared instance and
 * initialises Realm and Firebase before any screen or service uses them. It lazily builds one
 * Volley request queue whose HTTP stack passes each request URL through LocalBackend.rewrite. It
 * also wraps one private SharedPreferences file with typed getters and setters. The Samsung checks
 * combine the manufacturer, the Knox API level and the stored "is_knox_support" value.
 */
package ixdetec.tabs.com.iotapplication.cloud.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;
import com.samsung.android.knox.EnterpriseDeviceManager;

import app.net.LocalBackend;
import io.realm.Realm;

/**
 * The application: starts the object store and Firebase, holds the Volley request queue and the
 * app's own preferences, and answers the device checks.
 */
public class AppController extends Application {

    private static final String PREFS_NAME = "app_controller_prefs";

    /**
     * Plain static flags held in memory only, so they return to false when the process restarts.
     */
    public static boolean isForeground = false;
    public static boolean refreshListAfterSync = false;

    private static AppController instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else runs, so getInstance returns null only before the application's
        // onCreate.
        instance = this;
        Realm.init(this);
        FirebaseApp.initializeApp(this);
    }

    public static synchronized AppController getInstance() {
        return instance;
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Created on first use; the rewriter is applied to every URL before its connection is
            // opened.
            requestQueue = Volley.newRequestQueue(getApplicationContext(),
                    new HurlStack(url -> LocalBackend.rewrite(url)));
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    private static SharedPreferences getPreferences(Context context) {
        // Uses the application context, so the lookup does not depend on the caller's lifetime;
        // every accessor below reads this same file.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getPrefString(Context context, String key) {
        // Missing keys read as "", false and 0 in these getters, so an unset value cannot be told
        // apart from a stored default.
        return getPreferences(context).getString(key, "");
    }

    public static void setPrefString(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes them to disk in the background.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getPrefBoolean(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void setPrefBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getPrefInt(Context context, String key) {
        return getPreferences(context).getInt(key, 0);
    }

    public static void setPrefInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static void clearPreferences(Context context) {
        getPreferences(context).edit().clear().apply();
    }

    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** A Samsung device that carries the enterprise policy API. */
    public static boolean isKnoxSupported() {
        if (!isSamsungDevice()) {
            return false;
        }
        try {
            // Catches Throwable so that an Error thrown by this call, such as a class missing on
            // the device, also yields false.
            return EnterpriseDeviceManager.getAPILevel() > 0;
        } catch (Throwable e) {
            return false;
        }
    }

    /** The policy features are used once the login found the device licence active ("is_knox_support" 1). */
    public static boolean isSamsungFeatureEnabled(Context context) {
        // Both conditions must hold. For example, a Samsung device with an API level above zero
        // gives false if the stored value is 0 or the key was never set.
        return isKnoxSupported() && getPrefInt(context, "is_knox_support") == 1;
    }
}
