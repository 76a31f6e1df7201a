/*
 * Holds shared license values: a support address and the content URI of the browserkiosk table
 * exposed by the kiosk provider authority.
 */
package ixdetec.tabs.com.iotapplication.cloud.license;

import android.net.Uri;

public class LicenseConstants {
    public static String supportEmail = "support@vendor.example";

    /**
     * URI of browserkiosk table
     */
    public static final Uri browserKioskUri = Uri.parse("content://" + "com.safetytools.plugin" + ".kiosk/browserkiosk");

    static {
        Uri.parse("content://" + "com.safetytools.plugin" + ".kiosk/singlekiosk");
        Uri.parse("content://" + "com.safetytools.plugin" + ".kiosk/application_password");
    }
}
