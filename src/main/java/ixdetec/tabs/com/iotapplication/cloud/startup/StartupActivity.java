/*
 * Picks the first screen at launch. If Knox did not initialise, it shows an error dialog. If this
 * app is not an active device admin, it opens the admin request screen. Otherwise it opens the
 * license screen or the password screen, depending on whether a Knox restriction call succeeds.
 * Each forward step starts the next activity in a cleared new task.
 */
package ixdetec.tabs.com.iotapplication.cloud.startup;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.safetytools.plugin.R;
import com.samsung.android.knox.EnterpriseDeviceManager;

import ixdetec.tabs.com.iotapplication.cloud.app.AppController;

public class StartupActivity extends Activity {

	Context context;
	private final DialogHelper dialogHelper = new DialogHelper();

	/*
	call to check if we can enable status bar expansion
	 */
	public boolean tryAllowStatusBarExpansion() {
		try {
			EnterpriseDeviceManager.getInstance(this).getRestrictionPolicy().allowStatusBarExpansion(true);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		KnoxPolicyManager knoxPolicyManager = KnoxPolicyManager.getInstance(this);

		if ((knoxPolicyManager==null) || (knoxPolicyManager.isReady()==false)) {
			// The dialog's OK button finishes this activity.
			dialogHelper.showDialog(this,
					getString(R.string.error_unknown),
					getString(R.string.error_unknown_message),
					false);
			return;
		}

		Log.d("PDP", "Getting admin permissions");
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

		// Admin status is checked against AdminReceiver. Without it, the later Knox call is never
		// attempted.
		if (!devicePolicyManager.isAdminActive(new ComponentName(this, AdminReceiver.class))) {
			Log.d("PDP", "We need admin");
			Intent intent;
			intent = new Intent(getApplicationContext(),
					GetAdminActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			this.finish();
			return;
		}
		Log.d("PDP","We have admin");

		Intent intent;

		if (!tryAllowStatusBarExpansion()) {
			intent = new Intent(context, LicenseManagerActivity.class);
		} else {
			// Recorded only when the restriction call succeeded.
			AppController.setPrefString(context,"oem_license_activated","OK");
			intent = new Intent(this, PasswordActivity.class);
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);

	}
}
