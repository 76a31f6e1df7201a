/*
 * Stand-in for the licence state of a device with the Knox enterprise policy API (not an SDK class):
 * a real device refuses every policy call with SecurityException while its enterprise licence is not
 * active. The licence starts inactive, and the stand-in policy classes call enforce() first in every
 * policy call. Nothing in the app activates it.
 *
 * TEST-ONLY: setActiveForTest(boolean) is for test code alone (src/test/java). No app code and no other
 * stand-in calls it; it is the only way to make the licence active.
 */
package com.samsung.android.knox.license;

public final class DeviceLicense {

    private static volatile boolean active = false;

    private DeviceLicense() {
    }

    /** Refuses the policy call, as the device does, while the licence is not active. */
    public static void enforce() {
        if (!active) {
            throw new SecurityException("Enterprise licence is not active on this device");
        }
    }

    /** TEST-ONLY: called by test code alone, never by the app. */
    public static void setActiveForTest(boolean isActive) {
        active = isActive;
    }
}
