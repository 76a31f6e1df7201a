/*
 * Shows a warning screen with three buttons and a checkbox for not showing it again. If the
 * "dont_show_lge_warning" preference is already true, the activity closes before any view is
 * wired. OK just closes. The info button opens a web page in the browser and closes. The third
 * button opens DownloadApkActivity and closes. The checkbox writes its state to that same
 * preference as soon as it changes, so the choice applies the next time this activity is created.
 */
package ixdetec.tabs.com.iotapplication.cloud.lge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.safetytools.plugin.R;

import ixdetec.tabs.com.iotapplication.cloud.app.AppController;

public class DialogLGESupportActivity extends Activity {
	private Button okButton;
	private Button moreInfoButton;
	private Button tryPdpEngineButton;
	private CheckBox skipMessageCheckBox;
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView; calling it afterwards makes
		// Android throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_lge_support);
		// Kept so that the anonymous checkbox listener can pass the activity to AppController.
		context = this;

		// This check runs after setContentView, so the layout is inflated even when the activity
		// closes at once.
		if(AppController.getPrefBoolean(DialogLGESupportActivity.this, "dont_show_lge_warning")){
            finish();
			return;
        }

		okButton = (Button) findViewById(R.id.lge_warning_ok);
		okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

		moreInfoButton = (Button) findViewById(R.id.lge_warning_more_info);
		moreInfoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/"));
				startActivity(intent);
				finish();
			}
		});

		tryPdpEngineButton = findViewById(R.id.lge_warning_trypdpengine);
		tryPdpEngineButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any exception from starting the download activity is swallowed, and finish is
				// then skipped, so the warning stays on screen.
				try {
					Intent intent = new Intent(getApplicationContext(), DownloadApkActivity.class);
					startActivity(intent);
					finish();
				} catch (Exception ex) { }
			}
		});

		skipMessageCheckBox = findViewById(R.id.lge_warning_skip_message);
		skipMessageCheckBox.setTextColor(Color.BLACK);
		skipMessageCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The preference is written on every toggle, so unticking the box clears the skip
				// again before the activity closes.
				AppController.setPrefBoolean(context, "dont_show_lge_warning", isChecked);
			}
		});
	}
}
