/*
 * Stateless helpers that report device facts: serial number, free and total storage, Android
 * release, a root check, package presence and launch, an MD5 hex digest and a timestamp. Storage
 * figures go through formatBytes, which scales each value to the largest fitting binary unit.
 */
package ixdetec.tabs.com.iotapplication.cloud.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Facts about the device: serial number, storage, Android version, root, installed packages.
 */
public class DeviceUtils {

    @SuppressWarnings("deprecation")
    public static String getSerialNumber() {
        try {
            // Needs phone-state permission; on SecurityException it falls back to the deprecated
            // Build.SERIAL field.
            return Build.getSerial();
        } catch (SecurityException e) {
            return Build.SERIAL;
        }
    }

    public static String getRootStorageInfo() {
        // Reads the internal data partition; getStorageInfo() reads external storage instead.
        return getStorageInfo(Environment.getDataDirectory());
    }

    public static String getStorageInfo() {
        return getStorageInfo(Environment.getExternalStorageDirectory());
    }

    private static String getStorageInfo(File path) {
        StatFs stat = new StatFs(path.getPath());
        // The result reads like "1.5 GB free of 32.0 GB".
        return formatBytes(stat.getAvailableBytes()) + " free of " + formatBytes(stat.getTotalBytes());
    }

    public static String getAndroidVersionInfo() {
        return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static boolean isDeviceRooted() {
        // test-keys means the build was signed with test keys rather than release keys.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su"};
        // Any one of these su or Superuser files existing counts as rooted.
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        // Finds the unit index with a base-1024 logarithm. For example, 1536 gives 1.058, so exp
        // is 1 and the text is "1.5 KB"; 5368709120 gives exp 3 and "5.0 GB".
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        // charAt(exp - 1) maps 1 to K through 6 to E; Locale.US keeps the decimal point as a dot.
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }

    /** True when the key is there and its value is not JSON null. */
    public static boolean hasJsonValue(JSONObject jsonObject, String key) {
        return jsonObject != null && jsonObject.has(key) && !jsonObject.isNull(key);
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchApp(String packageName, Context context) {
        // Null when the package is not installed or has no launcher activity; in that case nothing
        // starts.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // Needed when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes());
            // Signum 1 reads the hash as unsigned, and %032x pads the leading zeros that
            // BigInteger drops, so the result always has 32 hex digits.
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static String getCurrentDateTime() {
        // Uses underscores and hyphens with no colons or spaces, so the result fits in a file
        // name.
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
    }
}
