/*
 * Stand-in for the Knox SDK's EnterpriseDeviceManager (a device with the enterprise policy API cannot be
 * had here): hands out the policy objects the app calls. The device state they read and change lives in
 * memory, in static fields of each policy class (one device per process). Every policy call is refused
 * with SecurityException while the device licence is not active (see license/DeviceLicense).
 */
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.restriction.RestrictionPolicy;

public class EnterpriseDeviceManager {

    // API level of the enterprise policy API this device carries
    private static final int API_LEVEL = 33;

    private final Context context;

    private EnterpriseDeviceManager(Context context) {
        this.context = context;
    }

    public static EnterpriseDeviceManager getInstance(Context context) {
        return new EnterpriseDeviceManager(context);
    }

    public static int getAPILevel() {
        return API_LEVEL;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy(context);
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return new RestrictionPolicy();
    }

    public KioskMode getKioskMode() {
        return new KioskMode();
    }

    public DeviceInventory getDeviceInventory() {
        return new DeviceInventory();
    }
}
