/*
 * Reads the version name of an installed package by name, giving "" when the package is not
 * installed.
 */
package ixdetec.tabs.com.iotapplication.cloud.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Version of an installed package.
 */
public class AppVersionUtils {

    public static String getVersionName(Context context, String packageName) {
        try {
            // versionName can itself be null when the package declares none.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
