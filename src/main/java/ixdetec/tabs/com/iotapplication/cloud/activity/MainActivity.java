/*
 * Main screen that lists installed packages from a local Realm table and runs bulk actions on
 * them. The drawer, the bottom navigation, the options menu and a local broadcast receiver all
 * pass a numeric code to showListForItem, which swaps a list fragment into container_body or
 * starts another screen. PackageSyncTask rebuilds the PageEntryRow table and then broadcasts
 * update_database_complete, which makes the receiver reload the all-packages list. The bulk enable
 * and disable threads broadcast refresh_database, which starts another sync. Shared preferences
 * such as is_logged_in and database_initialised_v1 gate startup, the workers and the server calls,
 * and billing callbacks record subscription state.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.google.gson.JsonObject;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.safetytools.plugin.R;

import allowlist.EmergencyPackageAllowlist;
import allowlist.TrustedAppAllowlist;
import app.data.PageEntryRow;
import app.device.policy.DeviceStatus;
import app.net.ApiClient;
import app.net.ApiManager;
import app.net.ApiService;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import ixdetec.tabs.com.iotapplication.cloud.activity.fragments.DisabledListFragment;
import ixdetec.tabs.com.iotapplication.cloud.activity.fragments.FavouritePackageListFragment;
import ixdetec.tabs.com.iotapplication.cloud.activity.fragments.GeneralPackagesFragment;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.detailview.SystemInfoDialogActivity;
import ixdetec.tabs.com.iotapplication.cloud.lge.DialogLGESupportActivity;
import ixdetec.tabs.com.iotapplication.cloud.fileexplorer.FileexplorerActivity;
import ixdetec.tabs.com.iotapplication.cloud.settings.SettingsActivity;
import ixdetec.tabs.com.iotapplication.cloud.startup.AdminReceiver;
import ixdetec.tabs.com.iotapplication.cloud.startup.KnoxPolicyManager;
import ixdetec.tabs.com.iotapplication.cloud.startup.PasswordActivity;
import ixdetec.tabs.com.iotapplication.cloud.service.NotificationHelper;
import ixdetec.tabs.com.iotapplication.cloud.utils.AppStateUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.AppVersionUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.DialogUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.NetworkUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.PackageUtils;
import ixdetec.tabs.com.iotapplication.cloud.worker.NotificationWorker;
import ixdetec.tabs.com.iotapplication.cloud.worker.UploadDataWorker;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity that receives drawer clicks through onItemClick and billing results through
 * onPurchasesUpdated, and routes both into the list, sync and subscription logic below.
 */
public class MainActivity extends AppCompatActivity implements FragmentDrawer.OnDrawerItemClickListener, PurchasesUpdatedListener {
    private static String TAG = MainActivity.class.getSimpleName();
    /**
     * Holds the logout confirmation dialog so the logout and cancel button handlers can dismiss
     * it; set each time showLogoutDialog runs.
     */
    AlertDialog alertDialog;
    /**
     * Shared by the sync task and logoutUser. Each caller creates a fresh dialog before starting a
     * sync, so onPreExecute shows it and onPostExecute dismisses it; if it is null the sync runs
     * with no dialog.
     */
    private ProgressDialog progressDialog;
    private PackageManager packageManager;

    /**
     * Written by the bulk enable and disable worker threads and read later on the main thread to
     * build the notification text.
     */
    private int changedPackageCount = 0;
    /**
     * Set to the activity itself in onCreate; used as the context for sync tasks, preferences and
     * launching the file explorer.
     */
    private Context appContext;

    /**
     * Bound to the main looper so the bulk-action worker threads can post their completion work
     * back to the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True only for refreshes that should upload (the refresh menu item and the refresh_database
     * broadcast); onPostExecute reads it to choose between UploadDataWorker and
     * NotificationWorker, then resets it.
     */
    private boolean needsUpload = false;

    /**
     * Used by handlePurchase to acknowledge and consume purchases; onPurchasesUpdated ends its
     * connection and clears it on every non-success result.
     */
    BillingClient billingClient;

    @Override
    public void onItemClick(View view, int position) {
        // Drawer positions use the small codes 0 to 14 that showListForItem handles, so the
        // position is passed straight through.
        showListForItem(position);
    }

    @Override
    public void onBackPressed() {
        Log.e(TAG, "onBackPressed: ");
        super.onBackPressed();
    }


    /**
     * Rebuilds the PageEntryRow table from the installed packages on a background thread, then on
     * the main thread picks a worker, marks the database initialised and signals that the list
     * should reload.
     */
    private class PackageSyncTask extends AsyncTask<Void, Void, Void> {
        Context context;
        public PackageSyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Realm instances are bound to the thread that opened them, so this one is opened and
            // closed within doInBackground.
            Realm realm = null;
            try {
                realm = Realm.getDefaultInstance();
                RealmQuery<PageEntryRow> query = realm.where(PageEntryRow.class);
                RealmResults<PageEntryRow> results = query.findAll();
                // The old rows are deleted in their own committed transaction before the new list
                // is built. Packages uninstalled since the last sync disappear, and if the run
                // fails later the table stays empty rather than stale.
                realm.beginTransaction();
                results.deleteAllFromRealm();
                realm.commitTransaction();
                List<ApplicationInfo> allApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                // Unmanaged list that collects the new rows in memory; nothing is written to Realm
                // until the loop ends.
                RealmList<PageEntryRow> items = new RealmList<>();
                Log.e(TAG, "doInBackground: Package List : " + allApps.size());
                for (ApplicationInfo appInfo : allApps) {
                    if (null != appInfo) {
                        Log.e(TAG, "doInBackground: Package Name : " + appInfo.packageName);
                        // Each package has its own try block, so a package that throws during
                        // lookup (for example one removed after the list was taken) is skipped and
                        // the rest are still collected.
                        try {
                            // Skip packages on the exclusion list
                            if (EmergencyPackageAllowlist.isAllowlisted(appInfo.packageName)) {
                                continue;
                            }
                            // System packages are dropped only when the hide-system preference is
                            // on; with the preference off every non-allowlisted package gets a
                            // row.
                            int packageFlag = PackageUtils.getPackageFlag(packageManager, appInfo.packageName);
                            boolean skipSystemPackages = shouldHideSystemPackages(context);
                            if (packageFlag == PackageUtils.FLAG_SYSTEM && skipSystemPackages) {
                                continue;
                            }

                            PageEntryRow pageObj = new PageEntryRow();
                            pageObj.setPackageName(appInfo.packageName);
                            // Looks the package up again with flags 0 to load its display label.
                            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(appInfo.packageName, 0);
                            pageObj.setPackageLabel(applicationInfo.loadLabel(packageManager).toString());

                            Drawable packageIcon = packageManager.getApplicationIcon(appInfo.packageName);
                            // Icons are stored as PNG bytes so the list can show them without
                            // asking PackageManager again.
                            pageObj.setAppIcon(drawableToBytes(packageIcon));
                            pageObj.setInstallDate(PackageUtils.getInstallDate(context, appInfo.packageName));
                            pageObj.setAppType(packageFlag);
                            pageObj.setVersionCode(AppVersionUtils.getVersionName(context, appInfo.packageName));
                            pageObj.setAppStatus(PackageUtils.getPackageStatus(packageManager, appInfo.packageName));

                            // Category 100 marks the package as bloatware
                            if (TrustedAppAllowlist.isAllowlisted(appInfo.packageName)) {
                                pageObj.setAppCategory(100);
                            } else {
                                pageObj.setAppCategory(0);
                            }
                            // The disabled flag comes from the policy manager singleton's
                            // isAppEnabled result, so it reflects that policy's view of the
                            // package.
                            boolean enabled = KnoxPolicyManager.getInstance(MainActivity.this).isAppEnabled(appInfo.packageName);
                            if (!enabled) {
                                pageObj.setDisabled(true);

                            } else {
                                pageObj.setDisabled(false);
                            }

                            items.add(pageObj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Rows are stored only while logged in. When logged out, the earlier delete has
                // already emptied the table, so the list shows nothing.
                if (AppController.getPrefBoolean(getApplicationContext(), "is_logged_in")) {
                    realm.beginTransaction();
                    realm.insertOrUpdate(items);
                    realm.commitTransaction();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (realm != null) {
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    realm.close();
                }
            }
            return null;
        }

        /**
         * The fast path casts to BitmapDrawable. Any other drawable type throws
         * ClassCastException, and the catch block draws it at its intrinsic size onto an ARGB_8888
         * bitmap instead. PNG is lossless, so the quality value 100 has no effect.
         */
        byte[] drawableToBytes(Drawable drawable) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            } catch (Exception e) {
                // createBitmap throws when the intrinsic width or height is zero or less. That
                // exception escapes to the per-package catch in doInBackground, so the package is
                // left out.
                Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            return stream.toByteArray();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.e(TAG, "onPostExecute: Is FIRST INSTALLED " + AppController.getPrefInt(MainActivity.this.getApplicationContext(), "is_first_install"));
            Log.e(TAG, "onPostExecute: Is DATABASE INITIALIZE " + AppController.getPrefBoolean(MainActivity.this.appContext, "database_initialised_v1"));
            // onPreExecute cleared database_initialised_v1, so unless something sets it in the
            // meantime this condition holds here. Whether NotificationWorker is enqueued then
            // depends on needsUpload being false and the user being logged in; the enqueue also
            // sets AppController.refreshListAfterSync.
            if (AppController.getPrefInt(MainActivity.this.getApplicationContext(), "is_first_install") == 1 || !AppController.getPrefBoolean(MainActivity.this.appContext, "database_initialised_v1")) {
                if (!needsUpload) {
                    if (AppController.getPrefBoolean(MainActivity.this.getApplicationContext(), "is_logged_in")) {
                        AppController.refreshListAfterSync = true;
                        WorkRequest workRequest = new OneTimeWorkRequest.Builder(NotificationWorker.class).build();
                        WorkManager.getInstance(MainActivity.this.getApplicationContext()).enqueue(workRequest);
                    }
                }
            }

            // A user-requested refresh enqueues UploadDataWorker instead of NotificationWorker,
            // and only while logged in.
            if (needsUpload) {
                if (AppController.getPrefBoolean(MainActivity.this.getApplicationContext(), "is_logged_in")) {
                    WorkRequest workRequest = new OneTimeWorkRequest.Builder(UploadDataWorker.class).build();
                    WorkManager.getInstance(MainActivity.this.getApplicationContext()).enqueue(workRequest);
                }
            }

            // Reset so the next sync defaults to the non-upload path unless its caller sets the
            // flag again.
            needsUpload = false;
            // Marks the table as built, so onCreate skips the startup sync on later launches.
            AppController.setPrefBoolean(context, "database_initialised_v1", true);

            // packageListReceiver handles this action by calling showListForItem(100), which
            // reloads the all-packages list from the new rows.
            final Intent intent = new Intent("update_database_complete");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            try {
                // The notify broadcast is sent only when a dialog was created and shown for this
                // run.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    Intent intentnotify = new Intent();
                    intentnotify.setAction("com.ospolice.packagedisablerpro.notify");
                    MainActivity.this.sendBroadcast(intentnotify);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            try {
                // Clearing the flag before the work starts means a sync that never finishes leaves
                // it false, and onCreate starts the sync again on the next launch.
                AppController.setPrefBoolean(context, "database_initialised_v1", false);
                if (null != progressDialog) {
                    progressDialog.setMessage(getResources().getString(R.string.please_wait));
                    progressDialog.show();
                }
            } catch (Exception e) {
            }
            super.onPreExecute();
        }
    }

    /**
     * Shows the progress dialog and sends a GET to the logout endpoint, with the stored access
     * token appended as the last path segment. Only an HTTP 200 reply that has a body runs
     * ApiManager.ResetTask; any other reply or a failure only dismisses the dialog.
     */
    private void logoutUser() {
        try {
            if (progressDialog != null) {
                progressDialog.setMessage("Please wait");
                progressDialog.show();
            }
            String logoutBaseUrl = "https://cloud.service-backend.example/api/v1/userAuthLogout/";
            String token = AppController.getPrefString(getApplicationContext(), "active_access_token");
            String logoutUrl = logoutBaseUrl + token;
            // The raw URL is fetched through the shared ApiClient and ApiService, so it uses the
            // same client setup as the other server calls.
            Call<JsonObject> logoutCall = ApiClient.createClient().create(ApiService.class).fetchRawUrl(logoutUrl);
            Log.e("url", logoutBaseUrl);

            // Retrofit delivers these callbacks on the Android main thread, so the dialog can be
            // dismissed directly.
            logoutCall.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (response.body() != null && response.code() == 200) {
                        try {
                            new ApiManager.ResetTask(MainActivity.this).execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    t.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the same ResetTask that follows a successful logout; used by the offline-launch
     * threshold in onCreate and by the FCM token check.
     */
    private void syncDataWithServer() {
        new ApiManager.ResetTask(this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_dropdown, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true. Any id not listed falls through to the superclass at the end.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
                return true;
            case R.id.allpackages_refresh:
                // Sets needsUpload before starting, so the finished sync enqueues
                // UploadDataWorker. The new ProgressDialog gives onPreExecute a dialog to show.
                try {
                    needsUpload = true;
                    progressDialog = new ProgressDialog(MainActivity.this);
                    new PackageSyncTask(appContext).execute();
                } catch (Exception e) {
                }
                return true;
            case R.id.force_sync_server:
                // Clears needsUpload and the initialised flag, so the finished sync takes the
                // NotificationWorker path instead of uploading.
                try {
                    progressDialog = new ProgressDialog(MainActivity.this);
                    needsUpload = false;
                    AppController.setPrefBoolean(appContext, "database_initialised_v1", false);
                    new PackageSyncTask(appContext).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case R.id.enableall:
                // Sets disable_tost before the bulk action; enableAllPackages sets it again on its
                // own.
                AppController.setPrefBoolean(MainActivity.this, "disable_tost", true);
                enableAllPackages(MainActivity.this);
                return true;
            case R.id.bloatware:
                // Bloatware disabling goes through a confirmation dialog first; only the positive
                // button reaches disableAllBloatware.
                AppController.setPrefBoolean(appContext, "disable_tost", true);
                confirmDisableBloatware(getString(R.string.menu_disableall_bloat), getString(R.string.menu_bloat_disable_conformation), MainActivity.this);
                return true;
            case R.id.showsuspicious:
                // Menu list views reuse the 100-range codes of showListForItem, for example 106
                // for suspicious apps and 108 for apps with native libraries.
                showListForItem(106);
                return true;
            case R.id.menu_show_apps_native_libs:
                showListForItem(108);
                return true;
            case R.id.menu_show_largheap:
                showListForItem(107);
                return true;
            case R.id.menu_show_showdangerous:
                showListForItem(105);
                return true;
            case R.id.menu_show_startonboot:
                showListForItem(103);
                return true;
            case R.id.menu_show_startonboot_installed:
                showListForItem(104);
                return true;

            case R.id.uninstall:
                uninstallSelf();
                return true;
            case R.id.importxml:

                // Import and export both ask for storage read and write permission. Only onGranted
                // is handled here; it opens the file explorer with the importexport extra set to
                // import or export.
                Permissions.check(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        null, null,
                        new PermissionHandler() {
                            @Override
                            public void onGranted() {
                                try {
                                    Intent intent = new Intent(appContext, FileexplorerActivity.class);
                                    intent.putExtra("importexport", "import");
                                    appContext.startActivity(intent);
                                } catch (Exception e) {
                                }
                            }
                        });

                return true;

            case R.id.export:

                Permissions.check(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        null, null,
                        new PermissionHandler() {
                            @Override
                            public void onGranted() {
                                try {
                                    Intent intent = new Intent(appContext, FileexplorerActivity.class);
                                    intent.putExtra("importexport", "export");
                                    appContext.startActivity(intent);
                                } catch (Exception e) {
                                }
                            }
                        });

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * commit() writes synchronously, so the new count is saved before onCreate continues.
     */
    private void saveStartCount(int newStartCount) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor preferencesWriter = mPrefs.edit();
        preferencesWriter.putInt("app_start_count", newStartCount);
        preferencesWriter.commit();
    }

    /**
     * Builds a plain-text share intent and shows the system chooser.
     */
    private void shareApp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "An excellent app to get Apps/Packages info");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Get full info about your apps \n https://play.google.com/store/apps/details?id=com.osp.pmanagerinfo It clearly shows Permissions, Activities, Services, hidden libs etc ... \n");

        startActivity(Intent.createChooser(shareIntent, "Share this app"));
    }

    private void uninstallSelf() {
        // An app that is an active device administrator cannot be uninstalled, so admin rights are
        // removed before the uninstall screen is requested.
        removeDeviceAdmin();
        Uri packageUri = Uri.parse("package:" + this.getApplicationContext().getPackageName());
        try {
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
            startActivity(uninstallIntent);
        } catch (Exception e) {
            // Fallback when starting the ACTION_DELETE intent throws; the same package URI is then
            // sent with ACTION_UNINSTALL_PACKAGE.
            Intent uninstallIntent =
                    new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
            startActivity(uninstallIntent);
        }
        // Finishes whichever uninstall intent was started.
        this.finish();
    }

    private void sendSplitStatusBroadcast() {
        Intent intentSplit = new Intent();
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the implicit broadcast reach receivers in apps that
        // have never been started or were force-stopped. onCreate sends it only on the first
        // recorded launch.
        intentSplit.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intentSplit.setAction("com.pdp.split.status");
        intentSplit.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intentSplit);
    }

    private void removeDeviceAdmin() {
        // Identifies this app's admin component so the device policy service can remove it.
        ComponentName name = new ComponentName(this, AdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        dpm.removeActiveAdmin(name);
    }

    // define the packageListReceiver broadcast receiver
    private final BroadcastReceiver packageListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().contentEquals("show_certificate_match")) {
                // The certificate hash from the extra becomes the filter value of the
                // match-certificate list. showListForItem(109), by contrast, passes an empty
                // value.
                String certHash = intent.getStringExtra("package_certificate");
                Fragment newFragment = createPackageListFragment("command_list_match_all_certificate", certHash);
                if (newFragment != null) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.container_body, newFragment);
                    ft.commit();
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(getString(R.string.title_all_match_certificate));
                    }
                }
            } else if (intent.getAction().contentEquals("update_database_complete")) {
                showListForItem(100);
            } else if (intent.getAction().contentEquals("refresh_database")) {
                // refresh_database comes from the bulk enable and disable threads. It triggers a
                // full resync with needsUpload set, so the changes are uploaded.
                needsUpload = true;
                progressDialog = new ProgressDialog(MainActivity.this);
                new PackageSyncTask(appContext).execute();
            }
        }
    };

    private boolean shouldHideSystemPackages(Context context) {
        // Defaults to false when the preference was never set, so system packages are listed
        // unless the user hides them.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(getString(R.string.key_hide_system_packages), false);
    }

    private void confirmDisableBloatware(String title, String message, Context context) {
        // The negative button handler is empty; cancelling only closes the dialog.
        DialogUtils.showConfirmDialog(
                context,
                title,
                message,
                (dialog, which) -> onBloatConfirmed(context, dialog, which),
                (dialog, which) -> {
                }
        );
    }

    private void onBloatConfirmed(Context context, DialogInterface dialogInterface, int which) {
        disableAllBloatware(context);
    }

    private void disableAllBloatware(Context context) {
        AppController.setPrefBoolean(context, "disable_tost", true);
        // This local dialog shadows the field, so it does not affect the dialog that the sync task
        // shows or dismisses.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.all_app_progress_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread() {
            @Override
            public void run() {
                // Realm is initialised with the given context before any instance is opened on
                // this worker thread.
                Realm.init(context);

                Realm queryRealm = Realm.getDefaultInstance();
                RealmQuery<PageEntryRow> query = queryRealm.where(PageEntryRow.class);
                // Selects the rows that PackageSyncTask tagged as category 100.
                query.equalTo("appCategory", 100);
                RealmResults<PageEntryRow> items = query.findAll();
                items.load();
                // The count is the number of matching rows taken before any disable call, so it
                // does not depend on whether each call succeeds; with 7 tagged rows the
                // notification reports 7.
                changedPackageCount = items.size();
                for (PageEntryRow packItem : items) {
                    DeviceStatus.getInstance().disablePackage(packItem.getPackageName(), context);
                    // A separate Realm instance is opened and closed for each package to set its
                    // stored disabled flag after the package is disabled.
                    final Realm realm = Realm.getDefaultInstance();
                    RealmQuery<PageEntryRow> rowQuery = realm.where(PageEntryRow.class);
                    rowQuery.equalTo("packageName", packItem.getPackageName());
                    PageEntryRow storedRow = rowQuery.findFirst();
                    if (storedRow != null) {
                        realm.beginTransaction();
                        storedRow.setDisabled(true);
                        realm.commitTransaction();
                    }
                    realm.close();
                }
                queryRealm.close();
                progressDialog.dismiss();
                // The notification and the broadcast are posted to the main looper through the
                // shared handler.
                handler.post(() -> notifyComplete(context));
            }

            private void notifyComplete(Context context) {
                // The notification text appends changedPackageCount to the localized message. The
                // refresh_database broadcast then makes the receiver resync the table.
                NotificationHelper.showNotification(context, "Bloatware", getString(R.string.all_app_total_apckages_disabled) + changedPackageCount);
                final Intent intent = new Intent("refresh_database");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }.start();
    }

    private void showListForItem(int position) {
        // Starts with the app name. Only codes that build a fragment replace the title, so codes
        // that launch activities leave the current list and title unchanged.
        String actionBarTitle = getString(R.string.app_name);
        Fragment fragment = null;
        switch (position) {
            case 0:
            // 0 comes from the drawer and 100 from the bottom navigation and the sync-complete
            // broadcast; both show the all-packages list.
            case 100:
                fragment = createPackageListFragment("command_list_all_packages", "");
                actionBarTitle = getString(R.string.title_all_packages);
                break;
            case 1:
                fragment = createPackageListFragment("command_list_installed", "");
                actionBarTitle = getString(R.string.title_all_installed);
                break;
            case 2:
                fragment = createPackageListFragment("command_list_system", "");
                actionBarTitle = getString(R.string.title_system);
                break;
            case 3:
                fragment = createPackageListFragment("command_list_bloatware", "");
                actionBarTitle = getString(R.string.title_bloatwares);
                break;
            case 4:
                fragment = createPackageListFragment("command_list_outside_play", "");
                actionBarTitle = getString(R.string.title_outside_play);
                break;

            case 103:
                fragment = createPackageListFragment("command_list_startup_all", "");
                actionBarTitle = getString(R.string.menu_show_startonboot_all);
                break;

            case 104:
                fragment = createPackageListFragment("command_list_startup_installed", "");
                actionBarTitle = getString(R.string.menu_show_startonboot_installed);
                break;

            case 105:
                fragment = createPackageListFragment("command_list_dangerous_app", "");
                actionBarTitle = getString(R.string.menu_show_showdangerous);
                break;

            case 106:
                fragment = createPackageListFragment("command_list_suspicious_apps", "");
                actionBarTitle = getString(R.string.menu_show_showsuspicious);
                break;

            case 107:
                fragment = createPackageListFragment("command_list_large_heap", "");
                actionBarTitle = getString(R.string.menu_show_largheap);
                break;

            case 108:
                fragment = createPackageListFragment("command_list_native_libs", "");
                actionBarTitle = getString(R.string.menu_show_nativelibs);
                break;

            case 109:
                fragment = createPackageListFragment("command_list_match_all_certificate", "");
                actionBarTitle = getString(R.string.title_all_match_certificate);
                break;

            case 101:
                // 101 and 102 show dedicated fragments instead of the option-driven
                // GeneralPackagesFragment.
                fragment = new DisabledListFragment();
                actionBarTitle = getString(R.string.title_disabled_package);
                break;

            case 102:
                fragment = new FavouritePackageListFragment();
                actionBarTitle = getString(R.string.title_favorites);
                break;

            case 10:
                // Codes 5 to 13 start other screens or views, or open the share chooser, and set
                // no fragment.
                Intent completeDetail = new Intent(getApplicationContext(), SystemInfoDialogActivity.class);
                startActivity(completeDetail);
                break;

            case 11:
                Intent appSettings = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(appSettings);
                break;

            case 12:
                Intent setting = new Intent(getApplicationContext(), GeneralSettingsActivity.class);
                startActivity(setting);
                break;
            case 9:
                shareApp();
                break;

            case 5:
                Intent intent = new Intent(getApplicationContext(), GeneralSettingsActivity.class);
                startActivity(intent);
                break;

            case 8:
                Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.product-site.example/"));
                startActivity(websiteIntent);
                break;

            case 7:
                Intent faqIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.product-site.example/faq/"));
                startActivity(faqIntent);
                break;

            case 6:
                Intent blogIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.product-site.example/blog/"));
                startActivity(blogIntent);
                break;

            case 14:
                // A logged-in user first sees the logout confirmation dialog. Otherwise
                // ApiManager.ResetTask runs at once.
                if (AppController.getPrefBoolean(getApplicationContext(), "is_logged_in")) {
                    showLogoutDialog(this, getResources().getString(R.string.logout_str));
                } else {
                    new ApiManager.ResetTask(this).execute();
                }
                break;

            case 13:
                Intent subscription = new Intent(getApplicationContext(), UpgradeSubscriptionActivity.class);
                startActivity(subscription);
                break;

            case 110:
                // Code 110 places a FragmentDrawer instance in the main container under the
                // favourites title.
                fragment = new FragmentDrawer();
                actionBarTitle = getString(R.string.title_favorites);
                break;

            // Unknown codes leave fragment null, so nothing changes.
            default:
                break;
        }
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container_body, fragment);
            // commitAllowingStateLoss lets the swap go through even after onSaveInstanceState, for
            // example when update_database_complete arrives while the activity is stopped. The
            // cost is that this change can be lost on restore.
            ft.commitAllowingStateLoss();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(actionBarTitle);
            }
        }
    }

    private void enableAllPackages(Context context) {

        AppController.setPrefBoolean(context, "disable_tost", true);
        // Local dialog, independent of the shared progressDialog field used by the sync task.
        ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.all_app_progress_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                Realm.init(context);

                final Realm realm = Realm.getDefaultInstance();
                // ApiManager.enableAllApps is called first; the loop below then enables, through
                // DeviceStatus, each stored package that is still reported disabled.
                ApiManager apiManager = new ApiManager(MainActivity.this);
                apiManager.enableAllApps(MainActivity.this);

                RealmQuery<PageEntryRow> query = realm.where(PageEntryRow.class);
                RealmResults<PageEntryRow> items = query.findAll();
                items.load();
                // Counts only packages that were disabled before this pass. If 3 of 50 stored
                // packages are disabled, 3 enable calls are made and the notification reports 3.
                changedPackageCount = 0;
                for (PageEntryRow packItem : items) {
                    if (!DeviceStatus.getInstance().isPackageEnabled(packItem.getPackageName(), context)) {
                        DeviceStatus.getInstance().enablePackage(packItem.getPackageName(), context);
                        changedPackageCount++;
                    }
                }
                realm.close();
                progressDialog.dismiss();
                // Completion work runs on the main thread through the shared handler.
                handler.post(() -> notifyComplete(context));
            }

            private void notifyComplete(Context context) {
                // The resulting refresh_database broadcast triggers a resync, so the stored
                // disabled flags catch up with the enabled packages.
                NotificationHelper.showNotification(context, getString(R.string.all_app_packages), getString(R.string.all_app_total_packages_enabled) + changedPackageCount);
                final Intent intent = new Intent("refresh_database");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }.start();
    }

    private Fragment createPackageListFragment(String option, String value) {
        // Every option-driven list goes through GeneralPackagesFragment with an option command
        // string and a filter value, which is empty except for certificate matching.
        return GeneralPackagesFragment.newInstance(option, value);
    }

    private int getAppStartCount() {
        // Returns 0 when nothing has been stored, which onCreate treats as the first launch.
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return mPrefs.getInt("app_start_count", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        packageManager = getPackageManager();
        appContext = this;
        // For one manufacturer string a dedicated support dialog is started. Otherwise, when
        // AppController's support check returns false, a different support dialog is shown.
        if ("LGE".equalsIgnoreCase(Build.MANUFACTURER)) startActivity(new Intent(this, DialogLGESupportActivity.class));
        else if (!AppController.isKnoxSupported()) startActivity(new Intent(this, DialogSamsungSupportActivity.class));

        int startCount = getAppStartCount();
        // The count goes up by one either way. Only a stored count of 0 also sends the
        // split-status broadcast, so a first launch saves 1 and a count of 5 becomes 6.
        if (startCount > 0) {
            saveStartCount(startCount + 1);
        } else {
            sendSplitStatusBroadcast();
            saveStartCount(startCount + 1);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The drawer fragment is declared in the layout and must be present. It is wired to the
        // drawer layout and toolbar, and its clicks go to onItemClick.
        FragmentDrawer drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setUp(R.id.fragment_navigation_drawer, findViewById(R.id.drawer_layout), toolbar);
        drawerFragment.setDrawerItemListener(this);

        try {
            // The table is built when it was never initialised or a previous sync did not finish.
            // Otherwise a first-install value of 1 enqueues NotificationWorker directly, without a
            // resync.
            if (!AppController.getPrefBoolean(appContext, "database_initialised_v1")) {
                progressDialog = new ProgressDialog(MainActivity.this);
                new PackageSyncTask(appContext).execute();
            } else {
                if (AppController.getPrefInt(getApplicationContext(), "is_first_install") == 1) {
                    AppController.refreshListAfterSync = true;
                    WorkRequest workRequest = new OneTimeWorkRequest.Builder(NotificationWorker.class).build();
                    WorkManager.getInstance(getApplicationContext()).enqueue(workRequest);
                }
            }

        } catch (Exception e) {
        }


        // The all-packages list is shown at once from the existing rows. update_database_complete
        // shows it again after any sync started above.
        showListForItem(0);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(this::onBottomNavItemSelected);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_database_complete");
        intentFilter.addAction("show_certificate_match");
        intentFilter.addAction("refresh_database");
        // Registration is local to this process and covers the three actions that
        // packageListReceiver handles.
        LocalBroadcastManager.getInstance(this).registerReceiver(packageListReceiver, intentFilter);

        Log.e(TAG, "onCreate: Is Empty Device Token : " + AppController.getPrefBoolean(this, "empty_device_token"));
        Log.e(TAG, "onCreate: TOKEN present : " + !TextUtils.isEmpty(AppController.getPrefString(this, "token")));

        // The stored FCM token is checked with the server only when it is non-empty, the user is
        // logged in and empty_device_token is not set; in every other case that flag is cleared.
        if (!TextUtils.isEmpty(AppController.getPrefString(this, "firebase_token")) && AppController.getPrefBoolean(this, "is_logged_in") && !AppController.getPrefBoolean(this, "empty_device_token")) {
            ApiManager apiManager = new ApiManager(MainActivity.this);
            apiManager.checkFcmToken(this, AppController.getPrefString(this, "firebase_token"));
        } else {
            AppController.setPrefBoolean(this, "empty_device_token", false);
        }

        // The current FCM token is fetched asynchronously, and onFirebaseTokenReceived compares it
        // with the stored one.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> onFirebaseTokenReceived(task));

        if (AppController.getPrefBoolean(this, "is_logged_in")) {
            // Each offline launch while logged in raises offline_count until it reaches 4.
            // Launches that start at 0, 1, 2 and 3 store 1 to 4, and from then on each offline
            // launch runs syncDataWithServer without raising the count. An online launch checks
            // the subscription and resets the count to 0.
            if (!NetworkUtils.isNetworkAvailable(this)) {
                int count = AppController.getPrefInt(this, "offline_count");
                if (count >= 4) {
                    syncDataWithServer();
                } else {
                    AppController.setPrefInt(this, "offline_count", count + 1);
                }
            } else {
                ApiManager adminUtils = new ApiManager(getApplicationContext());
                adminUtils.checkSubscription(this);
                AppController.setPrefInt(this, "offline_count", 0);
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean enabled = sharedPreferences.getBoolean(getString(R.string.key_enable_disable_password), false);
            // When the password preference is on, the password screen is started over this
            // activity on every creation while logged in.
            if (enabled) {
                startActivity(new Intent(this, PasswordActivity.class));
            }
        }
    }

    @Override
    protected void onPause() {
        Log.e(TAG, "onPause: ");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including right after onCreate. A logged-out user is sent to the
        // login screen and this activity finishes.
        if (!AppController.getPrefBoolean(this, "is_logged_in")) {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // setFlags replaces rather than adds, so the intent carries NEW_TASK and CLEAR_TASK,
            // which starts the login screen in a fresh task with the old activities removed.
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(loginIntent);
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy: ");
        // unregister the packageListReceiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(packageListReceiver);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Log.e(TAG, "onUserLeaveHint: ");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Maps the three bottom tabs to codes 100 to 102. Returning false for any other id tells the
     * navigation view not to mark that item as selected.
     */
    private boolean onBottomNavItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        int mode;

        if (id == R.id.action_allpackages) {
            mode = 100;
        } else if (id == R.id.action_disabled) {
            mode = 101;
        } else if (id == R.id.action_favorites) {
            mode = 102;
        } else {
            return false;
        }

        showListForItem(mode);
        return true;
    }

    private void onFirebaseTokenReceived(Task<String> task) {
        // On failure the token is only logged, and the stored token and flags stay unchanged.
        if (!task.isSuccessful()) {
            Log.e(TAG, "Fetching FCM registration token failed", task.getException());
            return;
        }

        String token = task.getResult();

        // Returns early when no token is stored, the fetched token is empty, or both match
        // ignoring case. Only a changed, non-empty token goes on: a stored "a" and a fetched "b"
        // proceed, while "A" and "a" return.
        if (TextUtils.isEmpty(AppController.getPrefString(this, "firebase_token")) || TextUtils.isEmpty(token) || AppController.getPrefString(this, "firebase_token").equalsIgnoreCase(token)) {
            if (TextUtils.isEmpty(AppController.getPrefString(this, "firebase_token"))) {
                // With no stored token, empty_device_token is cleared so the server check in
                // onCreate is not blocked by it.
                AppController.setPrefBoolean(this, "empty_device_token", false);
            }
            return;
        }

        ApiManager apiManager = new ApiManager(getApplicationContext());
        // The new token is sent with the stored auth token. The session is then logged out if the
        // device is online and has an auth token; otherwise the local reset runs.
        apiManager.setDeviceFcmCode(token, AppController.getPrefString(getApplicationContext(), "token"));
        if (NetworkUtils.isNetworkAvailable(getApplicationContext()) && !TextUtils.isEmpty(AppController.getPrefString(getApplicationContext(), "token"))) {
            logoutUser();
        } else {
            syncDataWithServer();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A response code of 0 (OK) with at least one purchase handles each purchase. OK with a
        // null or empty list falls to the final branch.
        if ((billingResult.getResponseCode() == 0) && purchases != null && purchases.size() > 0) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == 1) {
            Log.e(TAG, "onPurchasesUpdated: USER_CANCELED");
            AppController.isForeground = false;
            if (billingClient == null) {
                return;
            }
            billingClient.endConnection();
            billingClient = null;
        } else if (billingResult.getResponseCode() == 7) {
            Log.e(TAG, "onPurchasesUpdated: ITEM_ALREADY_OWNED");
            AppController.isForeground = false;
            if (billingClient == null) {
                return;
            }
            billingClient.endConnection();
            billingClient = null;
        } else {
            Log.e(TAG, "onPurchasesUpdated" + billingResult.getResponseCode());
            AppController.isForeground = false;
            if (billingClient == null) {
                return;
            }
            billingClient.endConnection();
            billingClient = null;
        }
    }

    private void handlePurchase(Purchase purchase) {
        Log.e(TAG, "handlePurchase: " + purchase.getProducts());
        Log.e(TAG, "handlePurchase: Purchase Time : " + purchase.getPurchaseTime());

        // The token and the purchase time are stored before the JSON is parsed, so they are saved
        // even if parsing fails.
        String purchaseToken = purchase.getPurchaseToken();
        String purchaseTime = String.valueOf(purchase.getPurchaseTime());

        AppController.setPrefString(MainActivity.this, "purchase_token", purchase.getPurchaseToken());
        AppController.setPrefString(MainActivity.this, "purchase_time", String.valueOf(purchase.getPurchaseTime()));

        if (!TextUtils.isEmpty(purchase.getOriginalJson())) {
            try {
                // The purchase's original JSON is parsed, and productId, when present, is stored
                // as subscription_id; a JSONException is logged and the steps below still run.
                JSONObject object = new JSONObject(purchase.getOriginalJson());
                if (AppStateUtils.hasJsonKey(object, "productId")) {
                    String productId = object.getString("productId");
                    AppController.setPrefString(this, "subscription_id", productId);

                    purchase.getPurchaseToken();
                    String.valueOf(purchase.getPurchaseTime());
                    AppController.getPrefBoolean(this, "is_logged_in");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Purchase state 1 is PURCHASED. Pending or unspecified purchases are stored above but
        // neither acknowledged nor consumed.
        if (purchase.getPurchaseState() == 1) {
            if (!purchase.isAcknowledged()) {
                // Acknowledge purchase

                AcknowledgePurchaseParams.Builder builder =
                        AcknowledgePurchaseParams.newBuilder();
                builder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams clientObj = builder.build();
                // The acknowledge callback only logs.
                billingClient.acknowledgePurchase(clientObj, billingResult -> {
                    Log.e(TAG, "handlePurchase: ");
                    billingResult.getResponseCode();
                });
            }
            // Consumption runs after the acknowledge request is sent, and its result is handled by
            // onConsumeResponse.
            ConsumeParams.Builder builder = ConsumeParams.newBuilder();

            builder.setPurchaseToken(purchase.getPurchaseToken());
            ConsumeParams consumeParams = builder.build();

            ConsumeResponseListener listener = (billingResult, outToken) -> onConsumeResponse(billingResult, outToken);
            billingClient.consumeAsync(consumeParams, listener);
        }
    }

    private void onConsumeResponse(BillingResult billingResult, String outToken) {
        Log.e(TAG, "onConsumeResponse: " + billingResult.getResponseCode());
        // Code 0 (OK) marks the subscription as enabled and replaces purchase_token with the
        // consumed token. Both outcomes clear the foreground flag and show a toast.
        if (billingResult.getResponseCode() == 0) {
            AppController.setPrefBoolean(MainActivity.this, "is_subscription_enable", true);
            AppController.setPrefString(MainActivity.this, "purchase_token", outToken);
            Toast.makeText(MainActivity.this, "onConsumeResponse: Success : " + outToken, Toast.LENGTH_SHORT).show();
            AppController.isForeground = false;
        } else {
            AppController.isForeground = false;
            Toast.makeText(MainActivity.this, "onConsumeResponse: Fail : ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the custom confirmation dialog from global_alert_dialog with its own logout and
     * cancel buttons, and stores it in alertDialog so their handlers can dismiss it. Any error
     * while building it is only logged.
     */
    public void showLogoutDialog(Activity activity, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View view = LayoutInflater.from(activity).inflate(R.layout.global_alert_dialog, null);
            builder.setView(view);

            builder.setCancelable(true);

            ImageView typeIcon = view.findViewById(R.id.iv_type);
            TextView messageView = view.findViewById(R.id.tx_message);
            TextView logoutButton = view.findViewById(R.id.tx_positive);
            TextView cancelButton = view.findViewById(R.id.tx_negative);

            typeIcon.setImageResource(R.drawable.ic_dialog_info);
            messageView.setText(message);
            cancelButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.VISIBLE);

            logoutButton.setText(activity.getResources().getString(R.string.logout));
            cancelButton.setText(activity.getResources().getString(R.string.cancel));

            logoutButton.setOnClickListener(v -> onLogoutConfirmed(activity, v));
            cancelButton.setOnClickListener(v -> onLogoutCancelled(v));

            alertDialog = builder.create();
            // Title removed, transparent window background and full-width layout, so only the
            // custom view's own shape shows.
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClickLogin(View view) {
        // Shows a toast and does nothing else.
        Toast.makeText(this, "Login Clicked", Toast.LENGTH_LONG).show();
    }

    private void onLogoutConfirmed(Activity activity, View view) {
        // The dialog always closes. The logout request is sent only when a network is available,
        // so offline the user simply stays logged in.
        alertDialog.dismiss();
        if (NetworkUtils.isNetworkAvailable(activity)) {
            logoutUser();
        }
    }

    private void onLogoutCancelled(View view) {
        // Cancelling only closes the dialog.
        alertDialog.dismiss();
    }
}
