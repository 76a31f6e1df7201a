/*
 * Stand-in for the Knox SDK's ApplicationPolicy: disables, enables, uninstalls and wipes the data of
 * packages of the one device. The packages come from the PackageManager; which are disabled,
 * uninstalled or wiped is kept in memory (a wiped package reports no data), and a disable or enable
 * is also set on the PackageManager, as on a device. Every call is refused with SecurityException
 * while the device licence is not active.
 */
package com.samsung.android.knox.application;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.samsung.android.knox.license.DeviceLicense;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationPolicy {

    private static final Set<String> disabledPackages = ConcurrentHashMap.newKeySet();
    private static final Set<String> uninstalledPackages = ConcurrentHashMap.newKeySet();
    private static final Set<String> wipedPackages = ConcurrentHashMap.newKeySet();

    private final Context context;

    public ApplicationPolicy(Context context) {
        this.context = context;
    }

    public boolean setDisableApplication(String packageName) {
        DeviceLicense.enforce();
        if (getInstalledInfo(packageName) == null) {
            return false;
        }
        disabledPackages.add(packageName);
        context.getPackageManager().setApplicationEnabledSetting(packageName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        return true;
    }

    public boolean setEnableApplication(String packageName) {
        DeviceLicense.enforce();
        if (getInstalledInfo(packageName) == null) {
            return false;
        }
        disabledPackages.remove(packageName);
        context.getPackageManager().setApplicationEnabledSetting(packageName,
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
        return true;
    }

    public boolean getApplicationStateEnabled(String packageName) {
        DeviceLicense.enforce();
        return getInstalledInfo(packageName) != null && !disabledPackages.contains(packageName);
    }

    public boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
        DeviceLicense.enforce();
        ApplicationInfo info = getInstalledInfo(packageName);
        if (info == null) {
            return false;
        }
        if (!keepDataAndCache) {
            wipedPackages.add(packageName);
        }
        disabledPackages.remove(packageName);
        // Unlike Knox, which removes the app from the device, this only marks the package. The
        // PackageManager still lists it, and only this class's calls treat it as gone.
        uninstalledPackages.add(packageName);
        return true;
    }

    public boolean wipeApplicationData(String packageName) {
        DeviceLicense.enforce();
        ApplicationInfo info = getInstalledInfo(packageName);
        if (info == null) {
            return false;
        }
        // No files are deleted here, unlike Knox, which clears the app's data. The only effect is
        // that getApplicationDataSize then reports 0.
        wipedPackages.add(packageName);
        return true;
    }

    public long getApplicationCodeSize(String packageName) {
        DeviceLicense.enforce();
        ApplicationInfo info = getInstalledInfo(packageName);
        if (info == null || info.sourceDir == null) {
            return 0;
        }
        return new File(info.sourceDir).length();
    }

    public long getApplicationDataSize(String packageName) {
        DeviceLicense.enforce();
        ApplicationInfo info = getInstalledInfo(packageName);
        if (info == null || info.dataDir == null || wipedPackages.contains(packageName)) {
            return 0;
        }
        return sizeOf(new File(info.dataDir));
    }

    private ApplicationInfo getInstalledInfo(String packageName) {
        if (packageName == null || uninstalledPackages.contains(packageName)) {
            return null;
        }
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }
}
