/*
 * Presents a non-cancelable error dialog titled from the launching intent's extras, with three
 * choices. Retry restarts at LoginActivity through an alarm and then exits the process. More Info
 * opens a help page. Email opens a chooser for a support message with device and app details. The
 * message lists install steps and adds AppStateUtils.getPlayStoreLabel and the running app's
 * version name.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.safetytools.plugin.R;
import com.scottyab.rootbeer.RootBeer;

import app.device.policy.DeviceStatus;

import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.startup.KnoxPolicyManager;
import ixdetec.tabs.com.iotapplication.cloud.utils.AppVersionUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.AppStateUtils;

public class LicenseErrorActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept only when there are no extras; if extras exist but lack "title", getString returns
        // null and the title is null.
        String title = "Error";

        Bundle dataBundle = getIntent().getExtras();
        if (dataBundle != null) {
            title = dataBundle.getString("title");
            dataBundle.getString("message");
        }

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View dialogView = inflater.inflate(R.layout.activity_license_error, null);

        alertDialog.setView(dialogView);

        TextView textViewLink = dialogView.findViewById(R.id.tv_app_link);
        TextView tvMessage = dialogView.findViewById(R.id.tv_error_message);

        // fromHtml renders <u> as an underline so the text looks like a link; the tap itself is
        // handled by the click listener set below.
        textViewLink.setText(Html.fromHtml("- Please install version checker app  <u>http://appcontrol.example/kc3.apk</u>"));
        String msg = "- Then restart appcontrol\n" +
                "- then uninstall version checker" + AppStateUtils.getPlayStoreLabel() +
                "\n- Version : " +
                AppVersionUtils.getVersionName(AppController.getInstance(), AppController.getInstance().getPackageName());
        tvMessage.setText(msg);
        textViewLink.setOnClickListener(this::openVersionCheckerLink);

        // Copied into an effectively final local because the Email lambda captures it and title is
        // reassigned above.
        final String finalTitle = title;
        alertDialog.setTitle(title);
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Retry",
                (dialog, which) -> onRetryClicked(dialog, which));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "More Info",
                (dialog, which) -> onMoreInfoClicked(dialog, which));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Email",
                (dialog, which) -> onEmailClicked(finalTitle, dialog, which));

        alertDialog.show();
    }

    private void openVersionCheckerLink(View view) {
        // Any failure, such as no app handling the URI, is swallowed and the tap does nothing.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://appcontrol.example/kc3.apk"));
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    // Schedules the login screen to be launched again, then ends the process
    private void onRetryClicked(DialogInterface dialog, int which) {
        finish();
        Context context = AppController.getInstance().getBaseContext();
        Intent mStartActivity = new Intent(context, LoginActivity.class);
        // Built on AppController's base context with FLAG_ONE_SHOT, so the pending intent can be
        // sent once.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 192837, mStartActivity, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME makes 15000 a point on the time-since-boot clock in milliseconds, not a
        // delay counted from now.
        mgr.set(AlarmManager.ELAPSED_REALTIME, 15000, mPendingIntent);
        // Ends the process with status 2; the alarm, held by AlarmManager, stays set after exit.
        System.exit(2);
    }

    private void onMoreInfoClicked(DialogInterface dialog, int which) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appcontrol.example/fixes/"));
            startActivity(i);

        } catch (Exception e) {
        }
    }

    private void onEmailClicked(String title, DialogInterface dialog, int which) {
        sendErrorEmail(this, title);
    }

    private static void sendErrorEmail(Context context, String errorMessage) {
        // Holds the version name first and is then replaced by the full report. If anything throws
        // before that, the email body is whatever details held at that point: null, or only the
        // version name.
        String details = null;
        try {
            RootBeer rootBeer = new RootBeer(context);
            details = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            StringBuilder builder = new StringBuilder();
            builder.append("\n\n");
            builder.append("-----------------------------\n");
            builder.append("Please don't remove this information\n ");
            builder.append("Device OS: Android \n Device OS version: ");
            builder.append(Build.VERSION.RELEASE);
            builder.append("\n App Version: ");
            builder.append(details);
            builder.append("\n Device Brand: ");
            builder.append(Build.BRAND);
            builder.append("\n Device Model: ");
            builder.append(Build.MODEL);
            builder.append("\n Device Manufacturer: ");
            builder.append(Build.MANUFACTURER);
            builder.append("\n Device License type : ");
            DeviceStatus deviceStatus = DeviceStatus.getInstance();
            builder.append(deviceStatus.getDeviceType());
            builder.append("\n Device rooted : ");
            builder.append(rootBeer.isRooted() ? "Yes" : "No");
            builder.append("\n Error Message : ");
            builder.append(errorMessage);
            builder.append("\n Device License Activated : ");
            builder.append(!KnoxPolicyManager.getInstance(context).resetStatusBarExpansion() ? "No" : "Yes");
            details = builder.toString();
        } catch (Exception e) {

        }
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        String[] recipients = new String[1];
        recipients[0] = "support@appcontrol.example";
        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Query from android app");
        emailIntent.putExtra(Intent.EXTRA_TEXT, details);
        // The chooser lets the user pick among apps that accept message/rfc822.
        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.choose_email_client)));
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
