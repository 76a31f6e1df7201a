/*
 * Shows a non-cancelable result dialog for a package export or import. The dialog is built from
 * three intent extras: the file name, the package count as a string, and the type "export" or
 * "import". Default texts are used only when the intent carries no extras at all. The OK button
 * closes the dialog and the activity, and after an import it also sends a local "refresh_database"
 * broadcast. The email button shares the file through a chooser, and the activity finishes itself
 * on pause, stop or back.
 */
package ixdetec.tabs.com.iotapplication.cloud.fileexplorer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.safetytools.plugin.R;

import java.io.File;

public class ExportResultDialogActivity extends Activity {

    Button okButton;
    Context activityContext;
    AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityContext = this;
        showResultDialog();
    }

    /**
     * Reads the extras, fills the header and message according to the type, and wires both
     * buttons. Any type other than "export" is shown as an import, so type "import" with count
     * "12" and file "/sdcard/a.xml" reads "12 Packages imported from /sdcard/a.xml".
     */
    void showResultDialog() {

        Bundle extras = getIntent().getExtras();

        String filename = "Export";
        String totalPackage = "Total package exported";
        String exportImportType = "export";


        if (extras != null) {
            filename = extras.getString("filename");
            totalPackage = extras.getString("totalPackages");
            exportImportType = extras.getString("exportimporttype");
        }

        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.custom_dialog_export, null);

        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setView(promptsView);
        // setCancelable(false) keeps back presses and outside taps from dismissing the dialog, so
        // the OK button is what closes it.
        alertDialog.setCancelable(false);

        TextView heading_view = (TextView) promptsView.findViewById(R.id.textView_header);
        TextView message_view = (TextView) promptsView.findViewById(R.id.TextView_error_msg);

        if (exportImportType.contentEquals("export")) {
            heading_view.setText("Export packages");
            message_view.setText(totalPackage + " Packages exported to " + filename);
        } else {
            heading_view.setText("Import packages");
            message_view.setText(totalPackage + " Packages imported from " + filename);
        }

        Button emailButton = (Button) promptsView.findViewById(R.id.button_email);

        // Lambdas need an effectively final copy because exportImportType is reassigned above.
        String finalExportImportType = exportImportType;
        okButton = (Button) promptsView.findViewById(R.id.button_OK);
        okButton.setOnClickListener(v -> {

            alertDialog.dismiss();
            finish();

            // After an import, a local "refresh_database" broadcast goes out so receivers
            // registered in this process can reload. An export sends nothing.
            if (!finalExportImportType.contentEquals("export")) {
                Intent refresh_intent = new Intent("refresh_database");
                LocalBroadcastManager.getInstance(activityContext).sendBroadcast(refresh_intent);
            }
        });

        // The dialog is shown only inside this branch, so a null or empty filename leaves the
        // activity open with no dialog and no email listener.
        if (filename != null && !filename.isEmpty()) {
            String finalFilename = filename;
            emailButton.setOnClickListener(v -> {
                Uri uri = Uri.fromFile(new File(finalFilename));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "My Disabled Packages");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Attached my disabled list, get the app from play  \n" +
                        "https://play.google.com/store/apps/details?id=ixdetec.tabs.com.iotapplication\n\n" +
                        "Will improve battery life and performance");
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(sendIntent, "Email:"));
            });
            alertDialog.show();
        }

    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        finish();
        super.onStop();
    }

    /**
     * Opening the email chooser pauses this activity, so launching the share also closes the
     * result screen.
     */
    @Override
    protected void onPause() {
        finish();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause and onStop finish the activity, so its dialog goes with it here
        if (alertDialog != null) alertDialog.dismiss();
    }
}
