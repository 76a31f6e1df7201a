/*
 * Stand-in for the Knox SDK's DeviceInventory: the app only obtains it from
 * EnterpriseDeviceManager.getDeviceInventory() and calls none of its members.
 */
package com.samsung.android.knox.deviceinfo;

public class DeviceInventory {
}
