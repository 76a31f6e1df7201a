/*
 * Stand-in for the Knox SDK's RestrictionPolicy: the restrictions of the one device, kept in memory
 * (all allowed at first). Every call is refused with SecurityException while the device licence is not
 * active. The home key and power-off states are the kiosk's blocked home and power keys, and USB
 * debugging is on only while developer mode is allowed, as it lives in the developer options.
 */
package com.samsung.android.knox.restriction;

import android.view.KeyEvent;

import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.license.DeviceLicense;

public class RestrictionPolicy {

    private static volatile boolean bluetoothAllowed = true;
    private static volatile boolean wifiAllowed = true;
    private static volatile boolean factoryResetAllowed = true;
    private static volatile boolean firmwareRecoveryAllowed = true;
    private static volatile boolean otaUpgradeAllowed = true;
    private static volatile boolean statusBarExpansionAllowed = true;
    private static volatile boolean developerModeAllowed = true;
    private static volatile boolean nonMarketAppsAllowed = true;
    private static volatile boolean sVoiceAllowed = true;

    /**
     * Each setter here always returns true and changes only a flag in this process, unlike Knox,
     * which returns false when the device does not apply the policy.
     */
    public boolean allowBluetooth(boolean allow) {
        DeviceLicense.enforce();
        bluetoothAllowed = allow;
        return true;
    }

    /**
     * showMsg is ignored here. Knox shows the user a notice of the restriction when it is true.
     */
    public boolean isBluetoothEnabled(boolean showMsg) {
        DeviceLicense.enforce();
        return bluetoothAllowed;
    }

    public boolean allowWiFi(boolean allow) {
        DeviceLicense.enforce();
        wifiAllowed = allow;
        return true;
    }

    /**
     * showMsg is ignored here as well.
     */
    public boolean isWiFiEnabled(boolean showMsg) {
        DeviceLicense.enforce();
        return wifiAllowed;
    }

    public boolean allowFactoryReset(boolean allow) {
        DeviceLicense.enforce();
        factoryResetAllowed = allow;
        return true;
    }

    public boolean isFactoryResetAllowed() {
        DeviceLicense.enforce();
        return factoryResetAllowed;
    }

    public boolean allowFirmwareRecovery(boolean allow) {
        DeviceLicense.enforce();
        firmwareRecoveryAllowed = allow;
        return true;
    }

    /**
     * showMsg is ignored here as well.
     */
    public boolean isFirmwareRecoveryAllowed(boolean showMsg) {
        DeviceLicense.enforce();
        return firmwareRecoveryAllowed;
    }

    public boolean allowOTAUpgrade(boolean allow) {
        DeviceLicense.enforce();
        otaUpgradeAllowed = allow;
        return true;
    }

    public boolean isOTAUpgradeAllowed() {
        DeviceLicense.enforce();
        return otaUpgradeAllowed;
    }

    public boolean allowStatusBarExpansion(boolean allow) {
        DeviceLicense.enforce();
        statusBarExpansionAllowed = allow;
        return true;
    }

    public boolean isStatusBarExpansionAllowed() {
        DeviceLicense.enforce();
        return statusBarExpansionAllowed;
    }

    public boolean allowDeveloperMode(boolean allow) {
        DeviceLicense.enforce();
        developerModeAllowed = allow;
        return true;
    }

    public boolean isUsbDebuggingEnabled() {
        DeviceLicense.enforce();
        return developerModeAllowed;
    }

    public boolean setAllowNonMarketApps(boolean allow) {
        DeviceLicense.enforce();
        nonMarketAppsAllowed = allow;
        return true;
    }

    public boolean isNonMarketAppAllowed() {
        DeviceLicense.enforce();
        return nonMarketAppsAllowed;
    }

    public boolean allowSVoice(boolean allow) {
        DeviceLicense.enforce();
        sVoiceAllowed = allow;
        return true;
    }

    public boolean isSVoiceAllowed() {
        DeviceLicense.enforce();
        return sVoiceAllowed;
    }

    public boolean isHomeKeyEnabled() {
        DeviceLicense.enforce();
        return new KioskMode().isHardwareKeyAllowed(KeyEvent.KEYCODE_HOME);
    }

    public boolean isPowerOffAllowed() {
        DeviceLicense.enforce();
        return new KioskMode().isHardwareKeyAllowed(KeyEvent.KEYCODE_POWER);
    }
}
