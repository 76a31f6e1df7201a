/*
 * Stand-in for the licence state of a device with the Knox enterprise policy API (not an SDK class):
 * a real device refuses every policy call with SecurityException while its enterprise licence is not
 * active. The licence starts inactive, and the stand-in policy classes call enforce() first in every
 * policy call. Nothing in the app activates it.
 *
 * Only test code makes it active: the flag is package-private, and the one class that sets it lies
 * among the tests (src/test/java/com/samsung/android/knox/license/DeviceLicenseForTests.java).
 */
package com.samsung.android.knox.license;

public final class DeviceLicense {

    static volatile boolean active = false;

    private DeviceLicense() {
    }

    /** Refuses the policy call, as the device does, while the licence is not active. */
    public static void enforce() {
        if (!active) {
            throw new SecurityException("Enterprise licence is not active on this device");
        }
    }
}
