/*
 * Shows the package permissions layout in a window without a title; onCreate only sets that layout
 * and reads no intent extras or data.
 */
package ixdetec.tabs.com.iotapplication.cloud.detailview;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.safetytools.plugin.R;

public class PermissionDetailsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_package_permissions);


    }
}
