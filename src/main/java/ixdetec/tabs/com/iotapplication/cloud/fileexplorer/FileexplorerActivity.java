/*
 * Lets the user pick an XML file path and then either export the packages the device policy
 * reports as not enabled, or import such a file and disable each package it lists. The mode comes
 * from the "importexport" extra and is matched with contains; initViews uses it to choose labels
 * and the click handler uses it to choose the action. The path field is prefilled from the "path"
 * default preference, which any click with a non-empty path overwrites. Export runs in an
 * AsyncTask, while import runs on the main thread and posts its result one second later. Both then
 * open ExportResultDialogActivity with the file name, a count string and the mode, and this
 * activity finishes right after starting the work.
 */
package ixdetec.tabs.com.iotapplication.cloud.fileexplorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.safetytools.plugin.R;

import app.device.policy.DeviceStatus;
import app.filechooser.FileChooser;
import app.filechooser.FileSelectedListener;

import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.startup.KnoxPolicyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class FileexplorerActivity extends Activity {

    Context context;
    /**
     * Posts the import result dialog to the main thread after a delay.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    Button exportImportButton;
    Button fileSelectButton;
    private EditText pathEditText;

    /**
     * Mode string from the "importexport" extra, tested with contains("export") and
     * contains("import").
     */
    private String exportImportType;

    /**
     * Deserializes the file into a PackageList with Simple XML and asks DeviceStatus to disable
     * each listed name in order. A missing file does nothing. Any exception while reading or
     * disabling ends the import without a result dialog, and packages already disabled before it
     * stay disabled.
     */
    private void importConfig(String filename) {

        File configFile = new File(filename);
        if (configFile.exists()) {
            Serializer serializer = new Persister();
            // This preference is set before the file is read, so it stays set even when parsing
            // fails.
            AppController.setPrefBoolean(context, "disable_tost", true);
            try {
                PackageList packageList = serializer.read(PackageList.class, configFile);
                List<String> apps_list = packageList.getPackages();

                Log.e("TAG", "doInBackground: Import App Size : " + apps_list.size());
                int apps_count;
                for (apps_count = 0; apps_count < apps_list.size(); apps_count++) {
                    String packageName = apps_list.get(apps_count);
                    if (packageName != null && !packageName.isEmpty()) {
                        Log.e("TAG", "importConfig: Import App Name : " + packageName);
                        DeviceStatus.getInstance().disablePackage(packageName, FileexplorerActivity.this);
                    }
                }

                // After the loop apps_count equals the list size, so null or empty entries are
                // counted too: entries ["a", "", "b"] disable two packages and report 3.
                int finalApps_count = apps_count;
                // importConfig returns before this runs, so the click handler's finish() happens
                // first and the dialog opens a second later from the main thread.
                mainHandler.postDelayed(() -> openResultDialog(filename, finalApps_count), 1000);

            } catch (Exception e) {
            }
        }

    }

    /**
     * Import counterpart of the launch in ExportTask. The count travels as a string because the
     * dialog reads it with getString.
     */
    private void openResultDialog(String filename, int apps_count) {
        Intent intent = new Intent(context.getApplicationContext(), ExportResultDialogActivity.class);
        intent.putExtra("filename", filename);
        intent.putExtra("totalPackages", apps_count + "");
        intent.putExtra("exportimporttype", "import");
        startActivity(intent);
    }

    /**
     * Runs on a background thread. It lists every installed application, keeps those
     * KnoxPolicyManager reports as not enabled, writes them to the given path and launches the
     * result dialog from that thread. A write failure is logged and shows no dialog, and the task
     * returns "Executed" in either case.
     */
    private class ExportTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            String filename = params[0];
            final PackageManager pm = getPackageManager();
            // Flag 0 returns installed apps with no extra metadata, and each name is checked
            // against the policy manager one at a time.
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);
            List<String> apps_list = new ArrayList<>();
            for (ApplicationInfo appInfo : packages) {
                if (appInfo.packageName != null && !KnoxPolicyManager.getInstance(context).isAppEnabled(appInfo.packageName)) {
                    apps_list.add(appInfo.packageName);

                    Log.e("TAG", "doInBackground: Exported App : " + appInfo.packageName);
                }
            }

            PackageList packageList = new PackageList();
            packageList.setPackages(apps_list);

            Log.e("TAG", "doInBackground: Exported App Size : " + apps_list.size());

            File file = new File(filename);
            Serializer serializer = new Persister();
            try {
                // Persister writes the PackageList as XML; the dialog launches only after the
                // write completes without an exception.
                serializer.write(packageList, file);
                Intent intent = new Intent(context.getApplicationContext(), ExportResultDialogActivity.class);
                intent.putExtra("filename", filename);
                intent.putExtra("totalPackages", apps_list.size() + "");
                intent.putExtra("exportimporttype", "export");
                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("PD", "error");
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) { // result is returned by doInBackground

            Log.e("TAG", "onPostExecute: Exported App : " + result);

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Does nothing for an empty path. Otherwise it saves the path as the next default, starts the
     * export task or runs the import, and finishes the activity. The export task and the import's
     * delayed dialog carry on after finish(), and a mode containing neither word just finishes.
     */
    private void onExportImportClicked(View view) {
        String path = pathEditText.getText().toString();
        if (path.isEmpty())
            return;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("path", path);
        // commit() writes synchronously, so the saved path is stored before the work starts.
        editor.commit();

        try {
            if (exportImportType.contains("export")) {
                new ExportTask().execute(path);
            } else if (exportImportType.contains("import")) {
                importConfig(path);
            }
            finish();
        } catch (Exception e) {
        }
    }

    /**
     * Opens the file chooser at the external storage root showing all files. The chosen path only
     * fills the text field, so nothing runs until the button is pressed.
     */
    private void openFileChooser(View view) {
        FileChooser fileChooser = FileChooser.create(context);
        fileChooser.setFileListener(new FileSelectedListener() {
            @Override
            public void onFileSelected(File file, String path) {
                pathEditText.setText(path);

            }
        });

        fileChooser.setStartDirectory(Environment.getExternalStorageDirectory().getPath());
        fileChooser.setFileType(FileChooser.FileType.ALL_FILES);
        fileChooser.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fileexplorer);
        context = this;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            exportImportType = extras.getString("importexport");
        }

        exportImportButton = (Button) findViewById(R.id.button_export_import);
        fileSelectButton = (Button) findViewById(R.id.buttonFileSelect);

        exportImportButton.setOnClickListener(view -> onExportImportClicked(view));
        fileSelectButton.setOnClickListener(view -> openFileChooser(view));

        initViews();
    }

    private void initViews() {
        pathEditText = (EditText) findViewById(R.id.editText);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to disabledpackages.xml at the external storage root when no path has been
        // saved.
        pathEditText.setText(settings.getString("path", Environment.getExternalStorageDirectory().getPath() + "/disabledpackages.xml"));

        Button button_import_export = (Button) findViewById(R.id.button_export_import);
        TextView textview_heading = (TextView) findViewById(R.id.textview_heading);
        // Labels follow the mode; with neither word, the layout's own texts remain.
        if (exportImportType.contains("import")) {
            button_import_export.setText(R.string.file_import);
            textview_heading.setText(R.string.file_import_from);
        } else if (exportImportType.contains("export")) {
            button_import_export.setText(R.string.file_export);
            textview_heading.setText(R.string.file_export_to);
        }
    }

    /**
     * Public View-taking twin of openFileChooser with the same start directory, file type and
     * listener.
     */
    public void getfile(View v) {

        FileChooser fileChooser = FileChooser.create(context);
        fileChooser.setFileListener(new FileSelectedListener() {
            @Override
            public void onFileSelected(File file, String path) {
                pathEditText.setText(path);

            }
        });

        fileChooser.setStartDirectory(Environment.getExternalStorageDirectory().getPath());
        fileChooser.setFileType(FileChooser.FileType.ALL_FILES);
        fileChooser.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 with RESULT_OK carries a directory in "GetPath" and a name in
        // "GetFileName", joined with a slash: "/sdcard" and "list.xml" give "/sdcard/list.xml".
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String filename = data.getStringExtra("GetFileName");


            final String final_path = data.getStringExtra("GetPath") + "/" + filename;
            pathEditText.setText(final_path);
        }
    }

    /**
     * Same steps as onExportImportClicked, except that preferences are read through this activity
     * rather than the context field.
     */
    public void onClickExport(View v) {
        String path = pathEditText.getText().toString();
        if (path.isEmpty())
            return;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("path", path);
        editor.commit();

        try {
            if (exportImportType.contains("export")) {
                new ExportTask().execute(path);
            } else if (exportImportType.contains("import")) {
                importConfig(path);
            }
            finish();
        } catch (Exception e) {
        }
    }
}
