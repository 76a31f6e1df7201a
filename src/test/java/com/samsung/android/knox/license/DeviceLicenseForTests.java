package com.samsung.android.knox.license;

/** Test code alone turns the stand-in device's enterprise licence on or off. */
public final class DeviceLicenseForTests {
    public static void setActive(boolean active) {
        DeviceLicense.active = active;
    }
}
