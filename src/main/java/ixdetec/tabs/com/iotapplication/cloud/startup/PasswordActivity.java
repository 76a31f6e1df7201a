/*
 * Guards the way to the login screen with a password read from the default shared preferences.
 * onCreate counts runs and wires the login button to checkPassword, while onClickOk and
 * onClickCancel serve as view click handlers. A correct entry either opens LoginActivity in a
 * fresh task or, when this screen sits over another, just closes it.
 */
package ixdetec.tabs.com.iotapplication.cloud.startup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.safetytools.plugin.R;

import ixdetec.tabs.com.iotapplication.cloud.activity.LoginActivity;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;

public class PasswordActivity extends Activity {
	
	Button loginButton;
	private Context context;
	
	
	/**
	 * Returns "0000" when the enable flag is false or no password is stored; the flag itself
	 * defaults to true. For example, with the flag false and "1234" stored, the result is still
	 * "0000".
	 */
	private String getStoredPassword() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean enablePassword = sp.getBoolean(getString(R.string.key_enable_disable_password),true);
		if (enablePassword) {
			return sp.getString(getString(R.string.key_password_name),
					"0000");
		} 
		return "0000";
	}
	
	private void checkPassword(View v) {
		String enteredPassword = ((EditText)findViewById(R.id.info_permission)).getText().toString();
		if (getStoredPassword().equals(enteredPassword) ) {
			// Opened at start-up as the task's only screen, it goes on to the login screen; opened
			// over the main screen, closing it unlocks that screen.
			if (isTaskRoot()) {
				goToLogin();
			} else {
				finish();
			}
		} else {
			Toast.makeText(context, "Wrong password", Toast.LENGTH_LONG).show();
		}
	}
	
	private void goToLogin() {
		Intent intent;
		intent = new Intent(getApplicationContext(),
				LoginActivity.class);
		// NEW_TASK together with CLEAR_TASK removes every activity in the task, so back cannot
		// return here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();		
	}
	

	/**
	 * Left empty so the back key cannot dismiss the password screen.
	 */
	@Override
	public void onBackPressed() {

	}
	
	/** Called when the user clicks the Cancel button */
	public void onClickCancel(View v) {
	    finish();
	}

	/** Called when the user clicks the OK button */
	public void onClickOk(View v) {

		final String pwd = ((EditText) findViewById(R.id.info_permission)).getText()
				.toString();
	    // Unlike checkPassword, a match here always goes to login, whether or not this activity is
	    // the task root.
	    if (getStoredPassword().contentEquals(pwd)) {
	    	goToLogin();
	    	finish();
	    } else {
			Toast.makeText(PasswordActivity.this, "Wrong password",
					Toast.LENGTH_LONG).show();	    	
	    }
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		
		setContentView(R.layout.activity_password);

		// A failure to read or write the run counter is ignored, so the screen still opens.
		try {
			AppController.setPrefInt(this,"app_run_count", 
					AppController.getPrefInt(this,"app_run_count") + 1);
		} catch (Exception e) {
		}
		
		loginButton = findViewById(R.id.button_password_login);
		loginButton.setOnClickListener(v -> checkPassword(v));
		
		String code = getStoredPassword();
	    if (code==null || code.isEmpty()) {
	    	// password not set
	    } else {
		    if (code.contentEquals("0000")) {
		    	// default password.
		    }
	    }

	}

}
