/*
 * Opens the system screen that asks to activate AdminReceiver as device administrator, then checks
 * the grant when that screen returns. The check asks DevicePolicyManager directly rather than
 * relying on the result code. On success it restarts StartupActivity in a fresh task; otherwise it
 * leaves the user with DialogHelper's message.
 */
package ixdetec.tabs.com.iotapplication.cloud.startup;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks the user to make the app a device administrator (AdminReceiver). Once granted, the start-up
 * checks run again from StartupActivity; if refused, a dialog says so and closes the screen.
 */
public class GetAdminActivity extends Activity {

	private static final int REQUEST_DEVICE_ADMIN = 1;
	private final DialogHelper dialogHelper = new DialogHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs only on the first creation, so a recreated activity, e.g. after rotation, does not
		// open the request a second time.
		if (savedInstanceState == null) {
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, AdminReceiver.class));
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
					"The app needs device administrator rights to manage the packages and restrictions of this device.");
			startActivityForResult(intent, REQUEST_DEVICE_ADMIN);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of any other request are ignored.
		if (requestCode != REQUEST_DEVICE_ADMIN) {
			return;
		}
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		// The admin state is read from the system because the result code alone is not used to
		// decide.
		if (devicePolicyManager.isAdminActive(new ComponentName(this, AdminReceiver.class))) {
			Intent intent = new Intent(getApplicationContext(), StartupActivity.class);
			// Clearing the task drops this screen and anything under it, so the start-up checks
			// begin afresh and Back does not return here.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		} else {
			dialogHelper.showDialog(this, "Device administrator",
					"The app cannot work without device administrator rights.", false);
		}
	}
}
