/*
 * Stand-in for the Knox SDK's CustomDeviceManager: the app only obtains the instance, to see that the
 * enterprise policy API is present on the device.
 */
package com.samsung.android.knox.custom;

public class CustomDeviceManager {

    private static final CustomDeviceManager instance = new CustomDeviceManager();

    private CustomDeviceManager() {
    }

    public static CustomDeviceManager getInstance() {
        return instance;
    }
}
