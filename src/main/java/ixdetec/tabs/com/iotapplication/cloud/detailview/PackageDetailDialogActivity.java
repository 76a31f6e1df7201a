/*
 * Shows a dialog-style screen of details for one installed package, chosen by the "packagename"
 * and "name" extras, and offers actions on that package. onCreate reads the extras, loads the
 * package's PackageInfo, looks up its stored PageEntryRow and PageEntryCopy rows in Realm, wires
 * the buttons and check boxes, and then calls populateDetails to fill the views. The button
 * listeners start system screens or intents, call DeviceStatus to uninstall the package or wipe
 * its data, or open a report or confirmation dialog. The favorite and widget boxes save a
 * PageEntryCopy through saveSettings, which may also ask the launcher to pin a widget. The screen
 * finishes when it is stopped without window focus.
 */
package ixdetec.tabs.com.iotapplication.cloud.detailview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.safetytools.plugin.R;

import allowlist.TrustedAppAllowlist;
import app.data.PageEntryCopy;
import app.data.PageEntryRow;
import app.device.policy.DeviceStatus;

import io.realm.Realm;
import io.realm.RealmQuery;

import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.license.LoginServiceBloatware;
import ixdetec.tabs.com.iotapplication.cloud.startup.KnoxPolicyManager;
import ixdetec.tabs.com.iotapplication.cloud.utils.DeviceUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.PackageUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.SectionPreferences;
import ixdetec.tabs.com.iotapplication.cloud.widget.SimpleWidgetProvider;

import org.json.JSONObject;

/**
 * Holds the package being shown and its Realm rows as fields. onCreate, populateDetails,
 * saveSettings and the click listeners all share these fields, so those methods depend on onCreate
 * having set them first.
 */
public class PackageDetailDialogActivity extends FragmentActivity {

    /**
     * onCreate replaces this with the "packagename" extra. If the extra is missing or empty, the
     * screen finishes before the value is used.
     */
    private String packageName = "com.google.android.youtube";
    private String appName = "";

    /**
     * This is the same-package PackageInfo type, not the platform one. It stays null until
     * onCreate loads it, and populateDetails returns early while it is null.
     */
    private PackageInfo packageInfo = null;
    /**
     * Holds the matching PageEntryRow, or null when no row has this package name. saveSettings
     * copies it, and populateDetails reads its app type.
     */
    private PageEntryRow appRecord = null;
    /**
     * Holds the saved favorite and widget settings for the package, or null when there are none.
     * onCreate sets it, and saveSettings replaces it or deletes it.
     */
    private PageEntryCopy appSettings = null;
    private Realm realm = null;

    private CheckBox widgetCheckBox, favoriteCheckBox, disableCheckBox;
    private Button runButton, uninstallButton, clearDataButton, reportButton;
    private Context context;

    /**
     * populateDetails shows these values only briefly, then overwrites both views with sizes
     * queried from KnoxPolicyManager.
     */
    private long apkSize, dataSize;
    /**
     * Holds the last value reported to onWindowFocusChanged; onStop finishes the screen when it is
     * false.
     */
    private boolean windowFocused = false;

    /**
     * Must run after onCreate has found the three boxes. Each listener routes to a handler that
     * ignores changes not made by a press.
     */
    private void bindCheckBoxListeners() {
        widgetCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onWidgetCheckChanged(buttonView, isChecked));
        favoriteCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onFavoriteCheckChanged(buttonView, isChecked));
        disableCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onDisableCheckChanged(buttonView, isChecked));
    }

    /**
     * Converts HTML text to a Spanned, using legacy mode on API 24 and later and the one-argument
     * call below that. Returns null for null or empty input, or if parsing throws; callers treat
     * null as a section to hide.
     */
    private static Spanned toSpanned(String html) {
        Spanned result = null;
        if (html != null && !html.isEmpty()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
                else
                    result = Html.fromHtml(html);
            } catch (Exception e) {
                // not needed
            }
        }
        return result;
    }

    /**
     * Resolves the class name of the package's launcher activity through the PackageManager.
     * Returns an empty string when the package has no launch intent, and populateDetails then
     * disables the run button.
     */
    private String getLaunchActivityName() {
        String name = ""; // activity name to launch the app
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null && intent.getComponent() != null)
            name = intent.getComponent().getClassName();

        return name;
    }


    /**
     * Opens the system App info screen; the "package:" URI tells that screen which package to
     * show. Failures, such as no matching activity, are ignored.
     */
    final private View.OnClickListener openSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                Intent intent_settings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent_settings.addCategory(Intent.CATEGORY_DEFAULT);
                intent_settings.setData(Uri.parse("package:" + packageName));
                startActivity(intent_settings);
            } catch (Exception e) {
                // not needed
            }

        }
    };

    /**
     * Starts a web search for the app. For appName "Maps" and package "com.example.maps", the
     * query is "What is Maps com.example.maps Android".
     */
    final private View.OnClickListener webSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, "What is " + appName + " " + packageName + " Android");
                startActivity(intent);
            } catch (Exception e) {
                // not needed
            }
        }
    };

    /**
     * Starts the package's launcher activity as a new task. With an empty class name the start
     * throws and the exception is ignored; populateDetails disables the button in that case.
     */
    final private View.OnClickListener launchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                Intent intent_launch = new Intent(Intent.ACTION_MAIN);
                intent_launch.addCategory(Intent.CATEGORY_LAUNCHER);
                intent_launch.setComponent(new ComponentName(packageName, getLaunchActivityName()));
                intent_launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent_launch);
            } catch (Exception e) {
                // not needed
            }
        }
    };

    /**
     * Asks DeviceStatus to uninstall the package. A result of 1 closes this screen; any other
     * result shows a toast.
     */
    final private View.OnClickListener uninstallListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {

                int result = DeviceStatus.getInstance().uninstallPackage(packageName, false, context);
                if (result == 1) {
                    finish();
                } else {
                    Toast toast = Toast.makeText(context, "Not supported", Toast.LENGTH_LONG);
                    toast.show();
                }

            } catch (Exception e) {
                // not needed
            }
        }
    };

    /**
     * Wipes the package's data through DeviceStatus. A result of 1 sets the shown data size to "0"
     * without querying it again; any other result shows a toast.
     */
    final private View.OnClickListener clearDataListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {

                int result = DeviceStatus.getInstance().wipePackageData(packageName, context);

                if (result == 1) {
                    TextView textViewDataSize =  (TextView)findViewById(R.id.text_datasize);
                    textViewDataSize.setText("0");
                } else {
                    Toast toast = Toast.makeText(context, "Not supported", Toast.LENGTH_LONG);
                    toast.show();
                }

            } catch (Exception e) {
                // not needed
            }
        }
    };

    /**
     * Builds the first part of the report message, for example "Please help us to identify
     * bloatwares\nWhy the app\nMaps(com.example.maps)\n". showReportDialog then appends the
     * question.
     */
    final private View.OnClickListener reportListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String message = "Please help us to identify bloatwares\nWhy the app\n" +
                        appName +
                        "(" +
                        packageName +
                        ")\n";
                showReportDialog(context, "Report bloatware", message);
            } catch (Exception e) {
                // not needed
            }
        }
    };

    /**
     * Shares the text of packageInfo.getDetails() through the system chooser. A null packageInfo
     * or a missing target throws, and the exception is ignored.
     */
    final private View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Package Details");
                sendIntent.putExtra(Intent.EXTRA_TEXT, packageInfo.getDetails().toString());
                startActivity(Intent.createChooser(sendIntent, "Share package info"));
            } catch (Exception e) {
                // not needed
            }

        }
    };

    /**
     * Shows the explanation dialog until the user ticks its skip box. Once the "notshow_signature"
     * preference is true, it goes straight to sendCertificateBroadcast, which also closes this
     * screen.
     */
    final private View.OnClickListener signatureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            boolean showDialog = !AppController.getPrefBoolean(context, "notshow_signature");

            if (showDialog) {
                String message = "List apps, sharing signature of this app (i.e. List of apps signed with same key)";
                showDontAskDialog(message, "notshow_signature");
            } else {
                sendCertificateBroadcast();
            }

        }
    };

    /**
     * The isPressed check skips changes made by setChecked in populateDetails, so only a user tap
     * saves settings.
     */
    private void onWidgetCheckChanged(CompoundButton buttonView, boolean isChecked) {
        if (!widgetCheckBox.isPressed()) return;
        saveSettings();
    }

    /**
     * Uses the same press guard as the widget box; a tap rewrites both flags through saveSettings.
     */
    private void onFavoriteCheckChanged(CompoundButton buttonView, boolean isChecked) {
        if (!favoriteCheckBox.isPressed()) return;
        saveSettings();
    }

    /**
     * A checked box disables the package and an unchecked one enables it, both through
     * DeviceStatus. The press guard stops populateDetails, which sets this box from the package's
     * enabled state, from toggling the package.
     */
    private void onDisableCheckChanged(CompoundButton buttonView, boolean isChecked) {

        if (!disableCheckBox.isPressed()) return;

        DeviceStatus deviceStatus = DeviceStatus.getInstance();

        if (isChecked) {
            deviceStatus.disablePackage(packageName, context);
        } else {
            deviceStatus.enablePackage(packageName, context);
        }

    }

    /**
     * Uses its own Realm instance and transaction, separate from the realm field. Any open
     * transaction is either committed or cancelled in the catch, and finally closes the instance.
     */
    private void saveSettings() {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.beginTransaction();

            // A record is kept only while at least one of the two boxes is ticked. If both are
            // cleared, the saved settings object is removed instead.
            if (favoriteCheckBox.isChecked() || widgetCheckBox.isChecked()) {
                // Built from appRecord, so this throws if onCreate found no matching row. The
                // catch below then drops the save and cancels the transaction begun above.
                PageEntryCopy item = new PageEntryCopy(appRecord);
                item.setFavorite(favoriteCheckBox.isChecked());
                item.setWidget(widgetCheckBox.isChecked());
                // copyToRealmOrUpdate overwrites a stored copy that has the same primary key, so
                // repeated taps replace the saved settings rather than add another row.
                appSettings = realm.copyToRealmOrUpdate(item);

                if (widgetCheckBox.isChecked()) {

                    // getSystemService(Class) needs API 23, and requestPinAppWidget needs API 26
                    // plus launcher support. On older devices or launchers without support, the
                    // settings are still saved but no widget is pinned.
                    int sdk = Build.VERSION.SDK_INT;

                    if (sdk >= Build.VERSION_CODES.M) {

                        AppWidgetManager appWidgetManager = context.getSystemService(AppWidgetManager.class);
                        ComponentName myProvider = new ComponentName(context, SimpleWidgetProvider.class);

                        if (sdk >= Build.VERSION_CODES.O && appWidgetManager.isRequestPinAppWidgetSupported()) {

                            Intent pinnedWidgetCallbackIntent = new Intent();
                            pinnedWidgetCallbackIntent.putExtra("package_name", appRecord.getPackageName());

                            // These extras go to the launcher with the pin request; the package
                            // name and icon come from appRecord.
                            Bundle b = new Bundle();
                            b.putString("package_name", appRecord.getPackageName());
                            b.putString("application_icon", appRecord.getApplicationIcon());

                            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
                            // every package, and replaces its extras with the latest package name.
                            PendingIntent successCallback = PendingIntent.getBroadcast(context, 0,
                                    pinnedWidgetCallbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            // Finally, request creation of pinned widget:
                            appWidgetManager.requestPinAppWidget(myProvider, b, successCallback);
                        }


                    }

                }

            } else {
                // user does not want item saved, did we have it saved earlier?
                if (appSettings != null) {
                    appSettings.deleteFromRealm(); // remove the saved item
                }
            }

            realm.commitTransaction();

        } catch (Exception e) {
            // the save is dropped; ending its transaction lets later saves begin their own
            if (realm != null && realm.isInTransaction()) realm.cancelTransaction();
        } finally {
            if (realm != null) realm.close();
        }

    }


    private void applyDefaults() {
        // apply Defaults if any
    }

    /**
     * Sends the certificate returned by PackageUtils.getPackageCertificate in an in-process
     * broadcast with action "show_certificate_match", then finishes this screen.
     */
    private void sendCertificateBroadcast () {


        Intent intent = new Intent("show_certificate_match");
        intent.putExtra("package_certificate", PackageUtils.getPackageCertificate(packageName, this));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    /**
     * Shows a dialog with the message and a skip box. Its button stores the box state under key,
     * so signatureListener stops showing the dialog once the box was ticked. For
     * "notshow_signature" it then continues to the certificate broadcast.
     */
    private void showDontAskDialog(String message, final String key) // key to access value of preference
    {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.activity_dont_ask_again);
        TextView text = (TextView) dialog.findViewById(R.id.textView_ask_message);
        text.setText(message);

        Button doneButton = (Button) dialog.findViewById(R.id.button_dontask);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.checkbox_skip);
                boolean noAskAgain = checkBox.isChecked();
                AppController.setPrefBoolean(context, key, noAskAgain);
                if (key.contentEquals("notshow_signature")) {
                    sendCertificateBroadcast();
                }

            }
        });
        dialog.show();
    }


    /**
     * Fills the views from packageInfo and the Realm rows, then sets the button and box states.
     * The whole body is in one try, so an exception stops filling at that point and leaves later
     * views as laid out. A section turned off in SectionPreferences, or with too little text, is
     * hidden together with its heading.
     */
    private void populateDetails() {

        try {

            if (packageInfo == null) return;


            TextView textViewApkSize = ((TextView) findViewById(R.id.apk_size));
            TextView textViewDataSize = ((TextView) findViewById(R.id.text_datasize));
            TextView textViewInstalledon = ((TextView) findViewById(R.id.app_details_installedon));
            TextView textViewUpdatedon = ((TextView) findViewById(R.id.app_details_updatedon));
            TextView textViewVerisonName = ((TextView) findViewById(R.id.app_details_version_name));
            TextView textViewVerisonCode = ((TextView) findViewById(R.id.app_details_version_code));
            TextView textViewTargetSDKVer = ((TextView) findViewById(R.id.app_details_targetsdk));
            TextView textViewAppSource = ((TextView) findViewById(R.id.app_details_playstore_app));

            TextView textViewApkPackge = ((TextView) findViewById(R.id.app_details_package));
            TextView textViewApkPackagePath = ((TextView) findViewById(R.id.app_details_package_path));

        textViewApkSize.setText(DeviceUtils.formatBytes(apkSize));
        textViewDataSize.setText(DeviceUtils.formatBytes(dataSize));

            textViewInstalledon.setText(packageInfo.getInstalledOn());
            textViewUpdatedon.setText(packageInfo.getUpdatedOn());

            textViewVerisonName.setText(packageInfo.getVersionName() + "\n");
            textViewVerisonCode.setText(packageInfo.getVersionCode() + "");

            textViewTargetSDKVer.setText(packageInfo.getTargetSdk() + "");
            textViewAppSource.setText(packageInfo.getInstallSource() + "");

            textViewApkPackge.setText(packageInfo.getPackageName());
            textViewApkPackagePath.setText(packageInfo.getPackagePath());

            // update apk size and datasize
            textViewApkSize.setText(DeviceUtils.formatBytes(KnoxPolicyManager.getInstance(context).getAppCodeSize(packageName)));
            textViewDataSize.setText(DeviceUtils.formatBytes(KnoxPolicyManager.getInstance(context).getAppDataSize(packageName)));

            // show values for permissions, activities, services, receivers, libraries and providers
            if (SectionPreferences.showPermissions(context)) {
                // Permission text of one character or less, or text toSpanned could not parse,
                // hides the list and its heading. The list still gets a tap handler that opens
                // PermissionDetailsActivity with no extras.
                TextView textView = ((TextView) findViewById(R.id.permission_list));
                Spanned spanned = PackageDetailDialogActivity.toSpanned(packageInfo.getPermissions());
                if (spanned != null && spanned.toString().length() > 1) {
                    textView.setText(spanned);
                } else {
                    hideSection(findViewById(R.id.permission_list), findViewById(R.id.heading_permissions));
                }

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, PermissionDetailsActivity.class);
                        startActivity(intent);
                    }
                });
            } else {
                hideSection(findViewById(R.id.permission_list), findViewById(R.id.heading_permissions));
            }


            if (SectionPreferences.showActivities(context)) {
                TextView textView = ((TextView) findViewById(R.id.activity_list));
                Spanned spanned = PackageDetailDialogActivity.toSpanned(packageInfo.getActivities());
                if (spanned != null && spanned.toString().length() > 1) {
                    textView.setText(spanned);
                } else {
                    hideSection(findViewById(R.id.activity_list), findViewById(R.id.heading_activitys));
                }
            } else {
                hideSection(findViewById(R.id.activity_list), findViewById(R.id.heading_activitys));
            }


            if (SectionPreferences.showServices(context)) {
                TextView textView = ((TextView) findViewById(R.id.serverce_list));
                Spanned spanned = PackageDetailDialogActivity.toSpanned(packageInfo.getServices());
                if (spanned != null && spanned.toString().length() > 1) {
                    textView.setText(spanned);
                } else {
                    hideSection(findViewById(R.id.serverce_list), findViewById(R.id.heading_services));
                }
            } else {
                hideSection(findViewById(R.id.serverce_list), findViewById(R.id.heading_services));
            }


            if (SectionPreferences.showReceivers(context)) {
                TextView textView = ((TextView) findViewById(R.id.recever_list));
                Spanned spanned = PackageDetailDialogActivity.toSpanned(packageInfo.getReceivers());
                if (spanned != null && spanned.toString().length() > 1) {
                    textView.setText(spanned);
                } else {
                    hideSection(findViewById(R.id.recever_list), findViewById(R.id.heading_receivers));
                }
            } else {
                hideSection(findViewById(R.id.recever_list), findViewById(R.id.heading_receivers));
            }


            if (SectionPreferences.showLibraries(context)) {
                TextView textView = ((TextView) findViewById(R.id.shared_libraries_list));
                // Joins the two library lists as plain text, without HTML parsing. The combined
                // string is shown unless it has one character or less.
                String sharedlibs = packageInfo.getSharedLibraries() + packageInfo.getOtherLibraries();
                if (sharedlibs != null && sharedlibs.length() > 1) {
                    textView.setText(sharedlibs);
                } else {
                    hideSection(findViewById(R.id.shared_libraries_list), findViewById(R.id.heading_libraries));
                }
            } else {
                hideSection(findViewById(R.id.shared_libraries_list), findViewById(R.id.heading_libraries));
            }


            if (SectionPreferences.showProviders(context)) {
                TextView textView = ((TextView) findViewById(R.id.shared_content_provider_list));
                Spanned spanned = PackageDetailDialogActivity.toSpanned(packageInfo.getProviders());
                if (spanned != null && spanned.toString().length() > 1) {
                    textView.setText(spanned);
                } else {
                    hideSection(findViewById(R.id.shared_content_provider_list), findViewById(R.id.heading_provider));
                }
            } else {
                hideSection(findViewById(R.id.shared_content_provider_list), findViewById(R.id.heading_provider));
            }


            // Unlike the sections above, an empty certificate leaves the view as laid out instead
            // of hiding it.
            Spanned spannedCertificate = PackageDetailDialogActivity.toSpanned(packageInfo.getCertificate());
            if (spannedCertificate != null && spannedCertificate.length() > 0)
                ((TextView) findViewById(R.id.application_certificate)).setText(spannedCertificate);


            // Enables Run only when the package resolves to a launcher activity, which is what
            // launchListener needs.
            if (!getLaunchActivityName().isEmpty()) {
                runButton.setEnabled(true);
            } else {
                runButton.setEnabled(false);
            }

            // A system package disables uninstall; a package with no stored row keeps it enabled.
            if (appRecord == null || appRecord.getAppType() != PackageUtils.FLAG_SYSTEM) {
                uninstallButton.setEnabled(true);
            } else {
                uninstallButton.setEnabled(false);
            }

            // Without saved settings, both boxes keep their layout state. These setChecked calls
            // do not save anything, because the listeners require a press.
            if (appSettings != null) {
                widgetCheckBox.setChecked(appSettings.isWidget());
                favoriteCheckBox.setChecked(appSettings.isFavorite());
            }


            // Shows the inverse of the package's enabled state, so a ticked box means the package
            // is disabled.
            disableCheckBox.setChecked(!PackageUtils.isPackageEnabled(packageName, context.getPackageManager()));


        } catch (Exception e) {
            // not needed
        }

    }

    /**
     * Sets both views to GONE, so neither a section's list nor its heading takes space.
     */
    void hideSection(View view, View view2)
    {
        view.setVisibility(View.GONE);
        view2.setVisibility(View.GONE);
    }

    /**
     * Builds the report dialog. The question appended to message and the report type depend on
     * whether TrustedAppAllowlist lists the package; a listed package gets "is not a bloatware ?"
     * and type "Not Bloatware".
     */
    void showReportDialog(Context context, final String title, String message)
    {

        //Here you create your AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(context);

        // Using null as a parent view because it's going in the dialog
        // layout
        View view = inflater.inflate(R.layout.dialog_report_bloatware, null);

        final EditText reason_edittext = (EditText) view.findViewById(R.id.editText_reason_bloatware);

        final String typeitem;

        if (!TrustedAppAllowlist.isAllowlisted(packageName)) {
            message+= "is a bloatware ?";
            typeitem = "Yes Bloatware";
        } else {
            message+= "is not a bloatware ?";
            typeitem = "Not Bloatware";
        }

        builder.setView(view);

        //Set the dialog title
        builder.setTitle(title);

        //Display the message
        builder.setMessage(message);

        // This will set a button Negative
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // This will set a button Positive
        builder.setPositiveButton("Report Bloatware", new DialogInterface.OnClickListener() {
            // Stores the report as JSON under the "KEY_JSON_BLOATWARE" preference, then starts
            // LoginServiceBloatware with an intent that has no extras. For a package that is not
            // listed and an empty reason, the JSON is
            // {"bloatpackagename":"com.example.maps","bloattype":"Yes
            // Bloatware","bloatreason":"None"}.
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("bloatpackagename", packageName);
                    jsonObject.put("bloattype", typeitem);

                    String reasonbloat = reason_edittext.getText().toString();

                    if (reasonbloat.isEmpty()) reasonbloat = "None";

                    jsonObject.put("bloatreason", reasonbloat);

                    AppController.setPrefString(PackageDetailDialogActivity.this.context, "KEY_JSON_BLOATWARE", jsonObject.toString());
                    startService(new Intent(PackageDetailDialogActivity.this.context, LoginServiceBloatware.class));

                    Toast.makeText(PackageDetailDialogActivity.this.context, "Thanks for reporting", Toast.LENGTH_LONG).show();

                } catch (Exception e) {
                    // not needed
                }
            }
        });

        builder.show();
    }


    /**
     * Finishes early when the extras, the package name or the app name are missing, or when
     * PackageInfo.load throws. Otherwise it reads the Realm rows before binding the listeners and
     * calling populateDetails, which depends on both. The outer catch swallows any Throwable, so a
     * failure leaves the screen partly filled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_package_detail_dialog);

        // Kept in a field for the listeners and dialogs that need a Context after onCreate.
        context = this;


        TextView title = (TextView) findViewById(R.id.title);
        ImageView header = (ImageView) findViewById(R.id.header);


        // find all views
        widgetCheckBox = (CheckBox) findViewById(R.id.package_checkbox_widget);
        favoriteCheckBox = (CheckBox) findViewById(R.id.package_checkbox_favorite);
        disableCheckBox = (CheckBox) findViewById(R.id.package_checkbox_disable);

        Bundle extras = null;

        try {
            Intent intent = getIntent();
            extras = intent.getExtras();

            if (extras != null) {
                packageName = extras.getString("packagename");

                if (packageName == null || packageName.isEmpty()) {
                    finish();
                    return;
                }

                appName = extras.getString("name");

                if (appName == null || appName.isEmpty()) {
                    finish();
                    return;
                }

                title.setText(appName);
                try {
                    // A failed icon lookup, such as for an unknown package, only leaves the header
                    // image unset.
                    Drawable i = getPackageManager().getApplicationIcon(packageName);
                    if (i != null) {
                        header.setImageDrawable(i);
                    }
                } catch (Exception ign) {
                    //
                }


            } else {
                finish();
                return;
            }

            // load package details
            try {
                // A package that cannot be loaded closes the screen, so later code can rely on
                // packageInfo being non-null.
                packageInfo = PackageInfo.load(this, packageName);
            } catch (Exception e) {
                finish();
                return;
            }

            // use realm to get settings
            Realm.init(context);
            realm = Realm.getDefaultInstance();

            RealmQuery<PageEntryRow> query = realm.where(PageEntryRow.class);
            query.equalTo("packageName", packageName);
            // findFirst yields null when no row matches, which leaves appRecord or appSettings
            // null.
            appRecord = query.findFirst();

            RealmQuery<PageEntryCopy> query2 = realm.where(PageEntryCopy.class);
            query2.equalTo("packageName", packageName);
            appSettings = query2.findFirst();


            // bind buttons/views
            Button buttonOpenSettings = (Button) findViewById(R.id.app_details_button_disable);
            buttonOpenSettings.setOnClickListener(openSettingsListener);

            Button buttonSearchGoogle = (Button) findViewById(R.id.app_details_button_googleit);
            buttonSearchGoogle.setOnClickListener(webSearchListener);

            runButton = (Button) findViewById(R.id.app_details_button_run);
            runButton.setOnClickListener(launchListener);

            uninstallButton = (Button) findViewById(R.id.app_details_button_uninstall);
            uninstallButton.setOnClickListener(uninstallListener);

            Button btnshare = (Button) findViewById(R.id.app_details_button_share_details);
            btnshare.setOnClickListener(shareListener);

            Button btnCertificate = (Button) findViewById(R.id.app_details_signature);
            btnCertificate.setOnClickListener(signatureListener);

            clearDataButton = (Button) findViewById(R.id.app_details_button_clear_data);
            clearDataButton.setOnClickListener(clearDataListener);

            reportButton = (Button) findViewById(R.id.app_details_button_reportas);
            reportButton.setOnClickListener(reportListener);

            // Binds the boxes after the Realm reads and before populateDetails. The setChecked
            // calls in populateDetails then reach the listeners but are ignored by their press
            // checks.
            bindCheckBoxListeners();

            populateDetails();


            applyDefaults();

        } catch (Throwable ex) {
            // not needed
        }

    }


    /**
     * Finishes only when the last reported focus was false; if the window still had focus when
     * stopped, the screen stays alive.
     */
    @Override
    public void onStop() {
        super.onStop();

        // close the dialog when it is stopped without window focus
        if (!windowFocused) {
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // appRecord and appSettings come from this instance, so it stays open until here
        if (realm != null) realm.close();
    }

    @Override
    public void onWindowFocusChanged(boolean windowFocused) {
        super.onWindowFocusChanged(windowFocused);
        this.windowFocused = windowFocused;
    }

}
