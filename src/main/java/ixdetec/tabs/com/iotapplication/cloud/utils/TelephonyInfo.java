/*
 * Gets the TelephonyManager once in the constructor and reads device, SIM and network identifiers
 * from it. The three reads that catch SecurityException (IMEI, SIM serial, line number) return an
 * empty string when the permission is missing; the other reads return the manager's result as it
 * is.
 */
package ixdetec.tabs.com.iotapplication.cloud.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Telephony facts of the device. Values the app may not read (no permission) come back as "".
 */
@SuppressLint({"MissingPermission", "HardwareIds"})
public class TelephonyInfo {

    private final TelephonyManager telephonyManager;

    public TelephonyInfo(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @SuppressWarnings("deprecation")
    public String getImei() {
        try {
            // From Android O on, the IMEI has its own call; older releases offer only getDeviceId,
            // hence the deprecation suppression.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? telephonyManager.getImei() : telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            return "";
        }
    }

    public String getOperator() {
        return telephonyManager.getNetworkOperatorName();
    }

    public String getCountryCode() {
        return telephonyManager.getNetworkCountryIso();
    }

    public String getSimCountryCode() {
        return telephonyManager.getSimCountryIso();
    }

    public String getSimSerialNumber() {
        try {
            return telephonyManager.getSimSerialNumber();
        } catch (SecurityException e) {
            return "";
        }
    }

    public String getMccMnc() {
        // getNetworkOperator returns the MCC followed by the MNC as one numeric string.
        return telephonyManager.getNetworkOperator();
    }

    public String getPhoneNumber() {
        try {
            return telephonyManager.getLine1Number();
        } catch (SecurityException e) {
            return "";
        }
    }
}
