/*
 * Shows a warning window with an OK button, a button that opens a web page, a hidden extra button
 * and a skip checkbox. It does not show the window if the user ticked that checkbox on an earlier
 * visit. The checkbox writes the preference flag "dont_show_samsung_warning" on every change.
 * onCreate reads the same flag on the next launch and finishes before any view is wired.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.safetytools.plugin.R;

import ixdetec.tabs.com.iotapplication.cloud.app.AppController;

public class DialogSamsungSupportActivity extends Activity {
    Context context;
    private Button okButton, moreInfoButton, tryPdpEngineButton;
    private CheckBox skipMessageCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is added, so it comes ahead of
        // setContentView; calling it later makes the framework throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_samsung_support);
        context = this;

        // The check runs after setContentView, so the layout is inflated even when the activity
        // closes at once; the return stops the listener wiring below.
        if (AppController.getPrefBoolean(this, "dont_show_samsung_warning")) {
            finish();
            return;
        }

        okButton = (Button) findViewById(R.id.samsung_warning_ok);
        okButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogSamsungSupportActivity.this.finish();
            }
        });

        moreInfoButton = (Button) findViewById(R.id.samsung_warning_more_info);
        moreInfoButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page opens in whichever app handles ACTION_VIEW for this URI, with this
                // window left behind it.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appcontrol.example/"));
                DialogSamsungSupportActivity.this.startActivity(i);
            }
        });

        tryPdpEngineButton = (Button) findViewById(R.id.samsung_warning_trypdpengine);
        // GONE views take no layout space and get no taps.
        tryPdpEngineButton.setVisibility(View.GONE);
        tryPdpEngineButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        skipMessageCheckBox = (CheckBox) findViewById(R.id.samsung_warning_skip_message);
        skipMessageCheckBox.setTextColor(Color.BLACK);
        skipMessageCheckBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both branches store the checkbox's own state, so unticking it before leaving
                // brings the warning back on later launches.
                if (isChecked) {
                    AppController.setPrefBoolean(DialogSamsungSupportActivity.this.context, "dont_show_samsung_warning", true);
                } else {
                    AppController.setPrefBoolean(DialogSamsungSupportActivity.this.context, "dont_show_samsung_warning", false);

                }
            }
        });
    }

}
