/*
 * Keeps one process-wide access token in a static field, with a counter that getInstance raises
 * and release lowers. saveToken stores the token and records its creation time in the default
 * shared preferences. clearExpiredToken empties the token once more than ten minutes have passed
 * since that time.
 */
package ixdetec.tabs.com.iotapplication.cloud.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TokenManager {
    private static TokenManager instance;
    private static int refCount = 0;

    private static String token = "";

    public static synchronized TokenManager getInstance() {
        if (instance == null) {
            instance = new TokenManager();
        }

        refCount++;

        return instance;
    }

    public String getToken() {
        return token;
    }

    public synchronized void release() {
        refCount--;
    }

    public void clearExpiredToken(Context c) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        long time = pref.getLong("TOKEN_CREATE_TIME", 0);

        long currentTime = System.currentTimeMillis();
        // The limit is 600000 ms, which is ten minutes. When no time is stored the default is 0,
        // so the elapsed time always exceeds the limit and the token is cleared.
        if (currentTime - time > 10 * 60 * 1000) {
            token = "";
        }
    }

    public synchronized void saveToken(String t, Context c) {
        token = t;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        pref.edit().putLong("TOKEN_CREATE_TIME", System.currentTimeMillis()).commit();
    }
}
