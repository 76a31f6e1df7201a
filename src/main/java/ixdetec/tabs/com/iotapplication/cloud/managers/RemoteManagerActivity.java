/*
 * Looks, on every resume, for an installed PDP Engine package from a comma-separated list kept in
 * preferences. If one is found it launches it, counting attempts in "retry_count". Once three
 * attempts are used it shows an error dialog and resets the count. If no package is installed it
 * shows an install prompt with a skip checkbox, unless skipping was stored earlier. Ok opens the
 * stored service path and Cancel returns to LoginActivity.
 */
package ixdetec.tabs.com.iotapplication.cloud.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.safetytools.plugin.R;

import ixdetec.tabs.com.iotapplication.cloud.activity.LoginActivity;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.utils.AppStateUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.AppVersionUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.DeviceUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.DialogUtils;

public class RemoteManagerActivity extends Activity {
    private Context context;

    /**
     * Reassigned each time a prompt is built, and read by both button handlers.
     */
    private CheckBox skipCheckBox;

    /**
     * Open PDP Engine, or prompt to install it if it does not exist
     */
    private void checkPdpEngine() {
        String packageNames = AppController.getPrefString(RemoteManagerActivity.this, "PDP_ENGINE_PACKAGES");
        String servicePath = AppController.getPrefString(RemoteManagerActivity.this, "PDP_SERVICE_PATH");
        String prefferedPackageName = AppController.getPrefString(RemoteManagerActivity.this, "PDP_PREFERRED_PACKAGE");

        // The stored list must be non-null. Names are not trimmed, so spaces around commas become
        // part of the package names.
        String[] pdpEngineNames = packageNames.split(",");

        // Only the first installed package in list order is handled. Both of its branches return,
        // so later entries are never checked.
        for (int i = 0; i < pdpEngineNames.length; i++)
            if (DeviceUtils.isPackageInstalled(pdpEngineNames[i], RemoteManagerActivity.this)) {
                int retryCount = getRetryCount();

                // Trace: stored counts 0, 1 and 2 each launch the engine and store 1, 2 and 3. On
                // the next resume the stored 3 fails this test, the error dialog appears, and the
                // count resets to 0, so the cycle starts over.
                if (retryCount < 3) {
                    retryCount++;
                    setRetryCount(retryCount);

                    DeviceUtils.launchApp(pdpEngineNames[i], RemoteManagerActivity.this);

                    return;
                } else {
                    DialogUtils.showErrorDialog(context, "Engine not activated", "Please start PDP Engine first" + "\nIf problem persist please uninstall and re install the app" + AppStateUtils.getPlayStoreLabel() + "\n- Version : " + AppVersionUtils.getVersionName(AppController.getInstance(), AppController.getInstance().getPackageName()));

                    setRetryCount(0);
                }
                return;
            }

        // Reached only when no listed package is installed.
        showInstallPrompt("PDP Engine not installed", "To support package disabling you must to install PDP Engine (PDP Engine needs Device Administrator permission.\n(android.permission.BIND_DEVICE_ADMIN)\n", servicePath, prefferedPackageName);
    }

    private int getRetryCount() {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("retry_count", 0);
    }

    private void setRetryCount(int retryCount) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("retry_count", retryCount);
        ed.commit();
    }

    private void showInstallPrompt(String title, String message, final String urlPath, final String prefferedPackageName) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Inflating with a null parent leaves the view unattached until setView places it in the
        // dialog.
        View checkBoxView = LayoutInflater.from(this).inflate(R.layout.dialog_playstore_prompt, null);

        skipCheckBox = (CheckBox) checkBoxView.findViewById(R.id.skip_pdp_engine);
        builder.setView(checkBoxView);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (skipCheckBox.isChecked()) {
                    AppController.setPrefBoolean(context, "dont_check_pdp_engine", true);
                }

                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(urlPath));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (skipCheckBox.isChecked()) {
                    AppController.setPrefBoolean(context, "dont_check_pdp_engine", true);
                }

                Intent i = new Intent(context, LoginActivity.class);
                // Sends the exit_me extra to LoginActivity. Finishing afterwards keeps Back from
                // returning to this activity.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("exit_me", true);

                startActivity(i);

                RemoteManagerActivity.this.finish();
            }
        });

        // When the skip flag is set, the prompt is built but never shown, and the activity just
        // keeps showing its own layout.
        if (!AppController.getPrefBoolean(context, "dont_check_pdp_engine")) {
            builder.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_manager);

        context = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The check runs on every resume, not once in onCreate. This repetition is what advances
        // the retry count each time the user comes back.
        checkPdpEngine();
    }
}
