package ixdetec.tabs.com.iotapplication.cloud.startup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ixdetec.tabs.com.iotapplication.cloud.license.LoginService;

/*
 * The licence step: the device licence is not active, so the licence activation request
 * (LoginService) is started; its answer decides the next screen.
 */
public class LicenseManagerActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(getApplicationContext(), LoginService.class));
		finish();
	}
}
