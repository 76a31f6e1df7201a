package ixdetec.tabs.com.iotapplication.cloud.startup;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device-administrator component: StartupActivity, GetAdminActivity, LoginActivity and
 * MainActivity name it when they check, ask for or remove the device-admin grant.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
