package app.device.policy;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;

import ixdetec.tabs.com.iotapplication.cloud.startup.KnoxPolicyManager;

/**
 * Package state and package actions of this device, applied through the enterprise policy API
 * (KnoxPolicyManager), and the kind of licence the device can carry.
 */
public class DeviceStatus {

    private static DeviceStatus instance;
    private static String deviceType;

    public static void init() {
        if (instance == null) {
            instance = new DeviceStatus();
        }
        try {
            deviceType = "KNOX " + EnterpriseDeviceManager.getAPILevel();
        } catch (Throwable e) {
            // no enterprise policy API on this device
            deviceType = "STANDARD";
        }
    }

    public static DeviceStatus getInstance() {
        if (instance == null) {
            init();
        }
        return instance;
    }

    public static String getDeviceType() {
        if (deviceType == null) {
            init();
        }
        return deviceType;
    }

    public boolean disablePackage(String packageName, Context context) {
        return KnoxPolicyManager.getInstance(context).disableApp(packageName);
    }

    public boolean enablePackage(String packageName, Context context) {
        return KnoxPolicyManager.getInstance(context).enableApp(packageName);
    }

    public boolean isPackageEnabled(String packageName, Context context) {
        return KnoxPolicyManager.getInstance(context).isAppEnabled(packageName);
    }

    /** Uninstalls the package; returns 1 when done, 0 otherwise. */
    public int uninstallPackage(String packageName, boolean keepData, Context context) {
        return "OK".equals(KnoxPolicyManager.getInstance(context).uninstallApp(packageName, keepData)) ? 1 : 0;
    }

    /** Wipes the package's data; returns 1 when done, 0 otherwise. */
    public int wipePackageData(String packageName, Context context) {
        return "OK".equals(KnoxPolicyManager.getInstance(context).wipeAppData(packageName)) ? 1 : 0;
    }
}
