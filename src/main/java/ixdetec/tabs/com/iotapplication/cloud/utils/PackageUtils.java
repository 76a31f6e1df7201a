package ixdetec.tabs.com.iotapplication.cloud.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.Date;

/**
 * The facts about an installed package that the inventory stores and the lists filter on.
 */
public class PackageUtils {

    /** Package type stored as appType: a system package. */
    public static final int FLAG_SYSTEM = 1;
    /** Package type stored as appType: installed by the user from the Play Store. */
    public static final int FLAG_PLAY_STORE = 2;
    /** Package type stored as appType: installed by the user from outside the Play Store. */
    public static final int FLAG_OUTSIDE_PLAY = 3;

    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    @SuppressWarnings("deprecation")
    public static int getPackageFlag(PackageManager packageManager, String packageName)
            throws PackageManager.NameNotFoundException {
        ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
        if ((info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
            return FLAG_SYSTEM;
        }
        if (PLAY_STORE_PACKAGE.equals(packageManager.getInstallerPackageName(packageName))) {
            return FLAG_PLAY_STORE;
        }
        return FLAG_OUTSIDE_PLAY;
    }

    public static Date getInstallDate(Context context, String packageName)
            throws PackageManager.NameNotFoundException {
        return new Date(context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime);
    }

    /** 1 while the package is enabled, 0 while it is disabled. */
    public static int getPackageStatus(PackageManager packageManager, String packageName)
            throws PackageManager.NameNotFoundException {
        return isPackageEnabled(packageName, packageManager) ? 1 : 0;
    }

    public static boolean isPackageEnabled(String packageName, PackageManager packageManager) {
        try {
            switch (packageManager.getApplicationEnabledSetting(packageName)) {
                case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                    return true;
                case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
                    return packageManager.getApplicationInfo(packageName, 0).enabled;
                default:
                    return false;
            }
        } catch (IllegalArgumentException | PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** SHA-256 of the package's first signing certificate, as hex; "" when it cannot be read. */
    @SuppressWarnings("deprecation")
    public static String getPackageCertificate(String packageName, Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
