/*
 * Background job that, while the user is logged in, pulls the device profile from the server and
 * applies it. syncProfileApplications fetches the profile's app list and hands it to
 * AppDataSyncTask. That task refreshes stored icons, posts per-app enable or disable calls to the
 * main thread, then chains EnableUnlistedAppsTask to re-enable stored apps the server did not
 * lock. fetchProfile fetches profile settings, stores the kiosk PIN and, when the policy manager
 * is usable, applies each device restriction and mirrors the resulting flags into preferences
 * before broadcasting UPDATE_ADVANCE_SETTINGS. Both requests are asynchronous, so the callbacks
 * and the per-app policy calls check "is_logged_in" again, since a logout can happen before they
 * run.
 */
package ixdetec.tabs.com.iotapplication.cloud.worker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;

import com.safetytools.plugin.R;

import app.data.PageEntryRow;
import ixdetec.tabs.com.iotapplication.cloud.utils.NetworkUtils;
import app.net.ApiClient;
import app.net.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.startup.KnoxPolicyManager;
import ixdetec.tabs.com.iotapplication.cloud.utils.DeviceUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.AppStateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationWorker extends Worker {
    /**
     * Kept so that the Retrofit callbacks and inner tasks, which run after doWork has returned,
     * can reach preferences and the policy manager.
     */
    Context context;

    public NotificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    /**
     * Returns success as soon as both requests are queued, because their results arrive later in
     * callbacks. A failed request therefore never makes WorkManager retry this job.
     */
    @Override
    public Result doWork() {
        if (AppController.getPrefBoolean(context, "is_logged_in")) {
            syncProfileApplications();
            fetchProfile();
        }
        return Result.success();
    }

    /**
     * Loads the profile's application list. With no network, or an empty "token" preference, it
     * returns without sending anything. Otherwise the response decides which sync task runs.
     */
    public void syncProfileApplications() {
        try {
            if (NetworkUtils.isNetworkAvailable(context)) {
                ApiService httpService = ApiClient.createDefaultClient().create(ApiService.class);
                // The token is checked only after the client is built, so an empty token still
                // costs a client creation but sends no request.
                if (TextUtils.isEmpty(AppController.getPrefString(context, "token"))) {
                    return;
                }
                Call<JsonObject> call = httpService.getProfileApplicationList(
                        AppController.getPrefString(context, "token"), "");

                Log.e("url", call.request().toString());

                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // The login state is read again because the user may have logged out while
                        // the request was in flight.
                        if (!AppController.getPrefBoolean(context, "is_logged_in")) return;
                        if (response.code() == 200) {
                            String res = response.body().toString();
                            Log.e("resp", response.body().toString());
                            try {
                                JSONObject jsonObject = new JSONObject(res);
                                int status = jsonObject.getInt("status");
                                Log.e("Notification Worker", "onResponse: Status : " + status);
                                // Any status other than 1 ends processing with no change to stored
                                // rows or app state.
                                if (status != 1) return;
                                try {
                                    List<String> disabledPackages = new ArrayList<>();

                                    JSONArray jsonArrayData = jsonObject.getJSONArray("data");
                                    // A non-empty list runs the full sync. An empty list runs
                                    // EnableUnlistedAppsTask with no exclusions, which posts an
                                    // enable call for every stored app.
                                    if (jsonArrayData.length() > 0) {
                                        Log.e("Notification Worker", "onResponse: " + jsonArrayData.length());
                                        if (AppController.getPrefBoolean(context, "is_logged_in"))
                                            new AppDataSyncTask(context, jsonArrayData).execute();
                                    } else {
                                        if (AppController.getPrefBoolean(context, "is_logged_in"))
                                            new EnableUnlistedAppsTask(context, disabledPackages).execute();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Non-200 answers are only logged. The error body is read once and
                            // parsed with Gson, so a missing or malformed body lands in the catch
                            // below.
                            try {
                                String errResponse = response.errorBody().string();
                                Log.d("tag", "onResponse - Status : " + response.code());
                                Log.e("regErr->", errResponse);
                                Gson gson = new Gson();
                                TypeAdapter<JsonObject> adapter = gson.getAdapter(JsonObject.class);
                                if (response.errorBody() != null) {
                                    JsonObject errorJson = adapter.fromJson(errResponse);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // Network failures are only printed; nothing here schedules another
                        // attempt.
                        t.printStackTrace();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads profile settings, putting "api_auth_token" in the request path and passing
     * "profile_id" as the argument. The response may update the kiosk PIN and, on a capable
     * device, every device restriction.
     */
    public void fetchProfile() {
        try {
            if (NetworkUtils.isNetworkAvailable(context)) {
                ApiService httpService = ApiClient.createClient().create(ApiService.class);
                if (TextUtils.isEmpty(AppController.getPrefString(context, "api_auth_token"))) {
                    return;
                }
                // Unlike the app-list request, login is also checked before sending.
                if (!AppController.getPrefBoolean(context, "is_logged_in")) return;
                Call<JsonObject> call = httpService.fetchProfileUrl("https://service.example/api/v1/getProfileList/" + AppController.getPrefString(context, "api_auth_token"),
                        AppController.getPrefString(context, "profile_id"));

                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (!AppController.getPrefBoolean(context, "is_logged_in")) return;
                        if (response.code() == 200) {
                            String res = response.body().toString();
                            try {
                                JSONObject jsonObject = new JSONObject(res);

                                // Status 1 is required before any preference or policy is touched.
                                if (jsonObject.getInt("status") != 1) return;


                                try {
                                    JSONObject dataObject = jsonObject.getJSONObject("data");

                                    // The PIN changes only when the key passes hasJsonValue; with
                                    // the key absent, the saved password stays as it was. A real
                                    // PIN is saved both as "kiosk_password" and in the default
                                    // preferences, with the password switch on.
                                    if (DeviceUtils.hasJsonValue(dataObject, "pin")) {
                                        if (!TextUtils.isEmpty(dataObject.getString("pin")) &&
                                                !dataObject.getString("pin").equalsIgnoreCase("null")) {
                                            AppController.setPrefString(context, "kiosk_password", dataObject.getString("pin"));
                                            try {
                                                SharedPreferences preferences = PreferenceManager
                                                        .getDefaultSharedPreferences(context);
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString(context.getResources().getString(R.string.key_password_name), dataObject.getString("pin"));
                                                editor.putBoolean(context.getResources().getString(R.string.key_enable_disable_password), true);
                                                // commit() writes synchronously, so the new PIN is
                                                // stored before the restriction block below runs.
                                                editor.commit();
                                            } catch (Resources.NotFoundException e) {
                                                e.printStackTrace();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }


                                        } else {
                                            // A PIN that is empty or the literal text "null"
                                            // resets the password to "0000" and turns the password
                                            // switch off; "kiosk_password" is left as it was.
                                            SharedPreferences preferences = PreferenceManager
                                                    .getDefaultSharedPreferences(context);
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putString(context.getResources().getString(R.string.key_password_name), "0000");
                                            editor.putBoolean(context.getResources().getString(R.string.key_enable_disable_password), false);
                                            editor.commit();
                                        }
                                    }

                                    // Restrictions are applied only when the device check passes,
                                    // the policy manager reports itself available and
                                    // resetStatusBarExpansion returns true. Otherwise every stored
                                    // policy flag is left untouched and no broadcast is sent.
                                    if (AppController.isSamsungDevice()) {
                                        KnoxPolicyManager policyManager = KnoxPolicyManager.getInstance(context);
                                        if (policyManager.isKnoxAvailable()) {
                                            if (policyManager.resetStatusBarExpansion()) {
                                                // Each flag starts at 0 and becomes 1 only when its
                                                // JSON field equals 1 and the matching feature is
                                                // blocked. These values, not the raw JSON, are
                                                // written to preferences.
                                                int factoryResetStatus = 0;
                                                int statusBarStatus = 0;
                                                int homeKeyStatus = 0;
                                                int backKeyStatus = 0;
                                                int recentKeyStatus = 0;
                                                int powerKeyStatus = 0;
                                                int volumeUpKeyStatus = 0;
                                                int volumeDownKeyStatus = 0;
                                                int bluetoothStatus = 0;
                                                int wifiStatus = 0;
                                                int multiWindowMenuStatus = 0;
                                                int developerSettingsStatus = 0;

                                                // Every restriction follows the same rule: a field
                                                // value of 1 blocks the feature, and any other value
                                                // or a missing field allows it. For example,
                                                // {"home_key_status":1,"wifi_status":0} blocks the
                                                // home key and allows Wi-Fi and every other feature,
                                                // leaving homeKeyStatus at 1 and all other flags at
                                                // 0. A non-numeric value makes getInt throw, which
                                                // skips the remaining restrictions and all
                                                // preference writes.
                                                if (DeviceUtils.hasJsonValue(dataObject, "factory_reset_status")) {
                                                    if (dataObject.getInt("factory_reset_status") == 1) {
                                                        factoryResetStatus = 1;
                                                        policyManager.setFactoryResetAllowed(false);
                                                    } else {
                                                        policyManager.setFactoryResetAllowed(true);
                                                    }
                                                } else {
                                                    policyManager.setFactoryResetAllowed(true);
                                                }
                                                if (DeviceUtils.hasJsonValue(dataObject, "home_key_status")) {
                                                    if (dataObject.getInt("home_key_status") == 1) {
                                                        policyManager.setHardwareKeyAllowed(false,
                                                                KeyEvent.KEYCODE_HOME, context);
                                                        homeKeyStatus = 1;
                                                    } else {
                                                        policyManager.setHardwareKeyAllowed(true,
                                                                KeyEvent.KEYCODE_HOME, context);
                                                    }
                                                } else {
                                                    policyManager.setHardwareKeyAllowed(true,
                                                            KeyEvent.KEYCODE_HOME, context);
                                                }


                                                if (DeviceUtils.hasJsonValue(dataObject, "volume_up_key_status")) {
                                                    if (dataObject.getInt("volume_up_key_status") == 1) {
                                                        policyManager.setHardwareKeyAllowed(false,
                                                                KeyEvent.KEYCODE_VOLUME_UP, context);
                                                        volumeUpKeyStatus = 1;
                                                    } else {
                                                        policyManager.setHardwareKeyAllowed(true,
                                                                KeyEvent.KEYCODE_VOLUME_UP, context);
                                                    }
                                                } else {
                                                    policyManager.setHardwareKeyAllowed(true,
                                                            KeyEvent.KEYCODE_VOLUME_UP, context);
                                                }


                                                if (DeviceUtils.hasJsonValue(dataObject, "volume_down_key_status")) {
                                                    if (dataObject.getInt("volume_down_key_status") == 1) {
                                                        policyManager.setHardwareKeyAllowed(false,
                                                                KeyEvent.KEYCODE_VOLUME_DOWN, context);
                                                        volumeDownKeyStatus = 1;
                                                    } else {
                                                        policyManager.setHardwareKeyAllowed(true,
                                                                KeyEvent.KEYCODE_VOLUME_DOWN, context);
                                                    }
                                                } else {
                                                    policyManager.setHardwareKeyAllowed(true,
                                                            KeyEvent.KEYCODE_VOLUME_DOWN, context);
                                                }

                                                if (DeviceUtils.hasJsonValue(dataObject, "status_bar_status")) {
                                                    if (dataObject.getInt("status_bar_status") == 1) {
                                                        policyManager.setStatusBarExpansionAllowed(false);
                                                        statusBarStatus = 1;
                                                    } else {
                                                        policyManager.setStatusBarExpansionAllowed(true);
                                                    }

                                                } else {
                                                    policyManager.setStatusBarExpansionAllowed(true);
                                                }

                                                if (DeviceUtils.hasJsonValue(dataObject, "back_key_status")) {
                                                    if (dataObject.getInt("back_key_status") == 1) {
                                                        policyManager.setHardwareKeyAllowed(false,
                                                                KeyEvent.KEYCODE_BACK, context);
                                                        backKeyStatus = 1;
                                                    } else {
                                                        policyManager.setHardwareKeyAllowed(true,
                                                                KeyEvent.KEYCODE_BACK, context);
                                                    }
                                                } else {
                                                    policyManager.setHardwareKeyAllowed(true,
                                                            KeyEvent.KEYCODE_BACK, context);
                                                }

                                                if (DeviceUtils.hasJsonValue(dataObject, "power_key_status")) {
                                                    if (dataObject.getInt("power_key_status") == 1) {
                                                        policyManager.setHardwareKeyAllowed(false,
                                                                KeyEvent.KEYCODE_POWER, context);
                                                        powerKeyStatus = 1;
                                                    } else {
                                                        policyManager.setHardwareKeyAllowed(true,
                                                                KeyEvent.KEYCODE_POWER, context);
                                                    }
                                                } else {
                                                    policyManager.setHardwareKeyAllowed(true,
                                                            KeyEvent.KEYCODE_POWER, context);
                                                }

                                                // The recents setting is applied to KEYCODE_MENU.
                                                if (DeviceUtils.hasJsonValue(dataObject, "recents_key_status")) {
                                                    if (dataObject.getInt("recents_key_status") == 1) {
                                                        policyManager.setHardwareKeyAllowed(false,
                                                                KeyEvent.KEYCODE_MENU, context);
                                                        recentKeyStatus = 1;
                                                    } else {
                                                        policyManager.setHardwareKeyAllowed(true,
                                                                KeyEvent.KEYCODE_MENU, context);
                                                    }
                                                } else {
                                                    policyManager.setHardwareKeyAllowed(true,
                                                            KeyEvent.KEYCODE_MENU, context);
                                                }

                                                if (DeviceUtils.hasJsonValue(dataObject, "bluetooth_status")) {
                                                    if (dataObject.getInt("bluetooth_status") == 1) {
                                                        policyManager.setBluetoothAllowed(false);
                                                        bluetoothStatus = 1;
                                                    } else {
                                                        policyManager.setBluetoothAllowed(true);
                                                    }
                                                } else {
                                                    policyManager.setBluetoothAllowed(true);
                                                }

                                                if (DeviceUtils.hasJsonValue(dataObject, "wifi_status")) {
                                                    if (dataObject.getInt("wifi_status") == 1) {
                                                        policyManager.setWifiAllowed(false);
                                                        wifiStatus = 1;
                                                    } else {
                                                        policyManager.setWifiAllowed(true);
                                                    }
                                                } else {
                                                    policyManager.setWifiAllowed(true);
                                                }

                                                if (DeviceUtils.hasJsonValue(dataObject, "multi_window_menu_status")) {
                                                    if (dataObject.getInt("multi_window_menu_status") == 1) {
                                                        policyManager.setMultiWindowAllowed(false);
                                                        multiWindowMenuStatus = 1;
                                                    } else {
                                                        policyManager.setMultiWindowAllowed(true);
                                                    }
                                                } else {
                                                    policyManager.setMultiWindowAllowed(true);
                                                }

                                                // The "unknown_source_status" field drives
                                                // setDeveloperModeAllowed. Its flag is stored below
                                                // under "usb_debugging_status", not under its own
                                                // name.
                                                if (DeviceUtils.hasJsonValue(dataObject, "unknown_source_status")) {
                                                    if (dataObject.getInt("unknown_source_status") == 1) {
                                                        policyManager.setDeveloperModeAllowed(false);
                                                        developerSettingsStatus = 1;
                                                    } else {
                                                        policyManager.setDeveloperModeAllowed(true);
                                                    }
                                                } else {
                                                    policyManager.setDeveloperModeAllowed(true);
                                                }

                                                // Preferences are written only after every
                                                // restriction call, so they match what was applied.
                                                // Some keys differ from the JSON names: volume up
                                                // goes to "volume_key_status" and multi-window to
                                                // "multi_window_status". "firmware_upgrade_status",
                                                // "gps_status", "unknown_source_status" and "pin"
                                                // are always set to 0.
                                                AppController.setPrefInt(getApplicationContext(), "status_bar_status", statusBarStatus);
                                                AppController.setPrefInt(getApplicationContext(), "home_key_status", homeKeyStatus);
                                                AppController.setPrefInt(getApplicationContext(), "back_key_status", backKeyStatus);
                                                AppController.setPrefInt(getApplicationContext(), "recents_key_status", recentKeyStatus);
                                                AppController.setPrefInt(getApplicationContext(), "power_key_status", powerKeyStatus);
                                                AppController.setPrefInt(getApplicationContext(), "firmware_upgrade_status", 0);
                                                AppController.setPrefInt(getApplicationContext(), "factory_reset_status", factoryResetStatus);
                                                AppController.setPrefInt(getApplicationContext(), "volume_key_status", volumeUpKeyStatus);
                                                AppController.setPrefInt(getApplicationContext(), "bluetooth_status", bluetoothStatus);
                                                AppController.setPrefInt(getApplicationContext(), "wifi_status", wifiStatus);
                                                AppController.setPrefInt(getApplicationContext(), "gps_status", 0);
                                                AppController.setPrefInt(getApplicationContext(), "multi_window_status", multiWindowMenuStatus);
                                                AppController.setPrefInt(getApplicationContext(), "usb_debugging_status", developerSettingsStatus);
                                                AppController.setPrefInt(getApplicationContext(), "unknown_source_status", 0);
                                                AppController.setPrefInt(getApplicationContext(), "volume_down_key_status", volumeDownKeyStatus);
                                                AppController.setPrefString(getApplicationContext(), "pin", String.valueOf(0));
                                                // Tells in-process listeners to reload the settings
                                                // just stored.
                                                LocalBroadcastManager.getInstance(NotificationWorker.this.context).sendBroadcast(new Intent("UPDATE_ADVANCE_SETTINGS"));
                                            }
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Handled the same way as an error from the application-list request:
                            // the error body is logged, then parsed, with any failure printed.
                            try {
                                String errResponse = response.errorBody().string();
                                Log.d("tag", "onResponse - Status : " + response.code());
                                Log.e("regErr->", errResponse);
                                Gson gson = new Gson();
                                TypeAdapter<JsonObject> adapter = gson.getAdapter(JsonObject.class);
                                if (response.errorBody() != null) {
                                    JsonObject errorJson = adapter.fromJson(errResponse);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        t.printStackTrace();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs off the main thread over the server's app list. For each entry it refreshes the icon of
     * the matching Realm row and records packages locked with value 2. It posts a policy-manager
     * enable or disable call to the main looper. When the loop ends, onPostExecute hands the
     * recorded packages to EnableUnlistedAppsTask.
     */
    class AppDataSyncTask extends AsyncTask<Void, Void, Void> {
        JSONArray jsonArray;
        /**
         * Packages the server marked with is_app_locked 2, passed on so that
         * EnableUnlistedAppsTask leaves them disabled.
         */
        List<String> disabledPackages;

        /**
         * The context argument is not stored; the inner methods use the worker's own context
         * instead.
         */
        public AppDataSyncTask(Context context, JSONArray appsJson) {
            jsonArray = appsJson;
            disabledPackages = new ArrayList<>();
            Log.e("TAG", "DataFetchAsyncTask: ");
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.e("TAG", "doInBackground: " + jsonArray.length());

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // A JSONException on any field abandons only this entry; the catch at the end
                    // of the loop body lets the next index continue.
                    JSONObject object = jsonArray.getJSONObject(i);
                    PageEntryRow pageEntry = new PageEntryRow();
                    pageEntry.setAdditionalInfo(object.getString("device_application_additional_info"));

                    try {
                        // An empty date string, or one that does not match "yyyy-MM-dd HH:mm:ss",
                        // falls back to the current time instead of dropping the entry.
                        pageEntry.setInstallDate(!TextUtils.isEmpty(object.getString("device_application_date_installed")) ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(object.getString("device_application_date_installed")) : new Date());
                    } catch (ParseException e) {
                        pageEntry.setInstallDate(new Date());
                        e.printStackTrace();
                    }


                    pageEntry.setSdkVersion(object.getString("device_application_sdk_version"));
                    pageEntry.setVersionCode(object.getString("device_application_version"));
                    pageEntry.setPackageName(object.getString("device_application_package_name"));
                    if (AppStateUtils.hasJsonKey(object, "application_icon")) {
                        pageEntry.setApplicationIcon(object.getString("application_icon"));
                    }

                    // A new Realm instance is opened for each entry because this runs on the
                    // AsyncTask thread, and it is closed in the same iteration. Only the icon of
                    // an existing row is updated, set to "" when the entry has no icon key; no row
                    // is created for a new package.
                    Realm realm = Realm.getDefaultInstance();
                    if (realm != null) {
                        RealmQuery<PageEntryRow> query = realm.where(PageEntryRow.class);
                        query.equalTo("packageName", object.getString("device_application_package_name"));
                        PageEntryRow pageEntryRow = query.findFirst();
                        if (pageEntryRow != null) {
                            realm.beginTransaction();
                            pageEntryRow.setApplicationIcon(AppStateUtils.hasJsonKey(object, "application_icon")
                                    ? object.getString("application_icon") : "");
                            realm.commitTransaction();
                        }
                        realm.close();
                    }

                    // An entry without is_app_locked gets neither call and is not added to the
                    // list, so the follow-up task will enable it. A value of 2 means disable; any
                    // other value means enable.
                    if (DeviceUtils.hasJsonValue(object, "is_app_locked")) {
                        if (object.getInt("is_app_locked") == 2) {
                            disabledPackages.add(object.getString("device_application_package_name"));

                            Log.e("Tag", "Disable App : onResponse: "
                                    + object.getString("device_application_package_name")
                                    + " : " + object.getInt("is_app_locked"));


                            // Policy calls are posted to the main looper instead of running on
                            // this background thread. The lambda captures this entry's JSONObject
                            // and reads the package name from it when the post runs.
                            new Handler(Looper.getMainLooper()).post(() -> disableListedApp(object));

                            pageEntry.setDisabled(true);
                        } else {
                            new Handler(Looper.getMainLooper()).post(() -> enableListedApp(object));

                            pageEntry.setDisabled(false);
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            return null;
        }

        /**
         * Disables the app only when the feature flag and login both hold and the app is currently
         * enabled, so repeated syncs do not repeat the call. A missing package name field is
         * caught and printed.
         */
        private void disableListedApp(JSONObject jsonObject) {
            try {
                if (AppController.isSamsungFeatureEnabled(NotificationWorker.this.context) && AppController.getPrefBoolean(NotificationWorker.this.context, "is_logged_in")) {
                    KnoxPolicyManager policyManager = KnoxPolicyManager.getInstance(NotificationWorker.this.context);
                    if (policyManager.isAppEnabled(jsonObject.getString("device_application_package_name"))) {
                        boolean status = policyManager.disableApp(jsonObject.getString("device_application_package_name"));
                        Log.e("TAG", "doInBackground: App Disable Status : " + status);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Mirror of disableListedApp: it logs, then enables only when the app is currently
         * disabled.
         */
        private void enableListedApp(JSONObject jsonObject) {
            try {
                if (AppController.isSamsungFeatureEnabled(NotificationWorker.this.context) && AppController.getPrefBoolean(NotificationWorker.this.context, "is_logged_in")) {
                    Log.e("Tag", "Enable App : onResponse: "
                            + jsonObject.getString("device_application_package_name")
                            + " : " + jsonObject.getInt("is_app_locked"));
                    KnoxPolicyManager policyManager = KnoxPolicyManager.getInstance(NotificationWorker.this.context);
                    if (!policyManager.isAppEnabled(jsonObject.getString("device_application_package_name"))) {
                        boolean status = policyManager.enableApp(jsonObject.getString("device_application_package_name"));
                        Log.e("TAG", "doInBackground: App Enable Status : " + status);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.e("Data Fetch", "onPostExecute: ");
            // Chains the second pass with the packages collected above, once every entry has been
            // looped over.
            new EnableUnlistedAppsTask(NotificationWorker.this.context, this.disabledPackages).execute();

            super.onPostExecute(aVoid);
        }
    }

    // Re-enables every stored app whose package is not in the given disabled list.
    class EnableUnlistedAppsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Package names to leave alone; an empty list means every stored app gets an enable call.
         */
        List<String> disabledPackages;

        public EnableUnlistedAppsTask(Context context, List<String> disabledPackages) {

            this.disabledPackages = disabledPackages;
        }


        @Override
        protected Void doInBackground(Void... voids) {
            // The instance is opened on the task thread and closed in finally, even if the query
            // or the loop throws.
            Realm realm = Realm.getDefaultInstance();
            try {
                RealmResults<PageEntryRow> realmResults = realm.where(PageEntryRow.class).findAll();
                if (realmResults != null && realmResults.size() > 0) {

                    for (PageEntryRow pageEntry : realmResults) {
                        // The package name is copied into a String before posting, so the posted
                        // call never touches the Realm row after the instance is closed.
                        String appPackageName = pageEntry.getPackageName();
                        Log.e("TAG", "onResponse: Package Name : " + appPackageName);
                        // For example, with stored rows a, b and c and a disabled list of [b],
                        // enable calls are posted for a and c only.
                        if (!disabledPackages.isEmpty() && disabledPackages.contains(appPackageName)) {
                            continue;
                        }
                        new Handler(Looper.getMainLooper()).post(() -> enableApp(appPackageName));
                    }
                }
            } finally {
                realm.close();
            }

            return null;
        }

        /**
         * Gated the same way as the per-app calls in AppDataSyncTask, and skipped when the app is
         * already enabled.
         */
        private void enableApp(String appPackageName) {
            if (AppController.isSamsungFeatureEnabled(NotificationWorker.this.context) && AppController.getPrefBoolean(NotificationWorker.this.context, "is_logged_in")) {
                KnoxPolicyManager policyManager = KnoxPolicyManager.getInstance(NotificationWorker.this.context);
                if (!policyManager.isAppEnabled(appPackageName)) {
                    policyManager.enableApp(appPackageName);
                }
            }

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // refreshListAfterSync is a one-shot flag in AppController. It is cleared after the
            // broadcast, so only the first sync after it is set triggers a list refresh.
            if (AppController.refreshListAfterSync) {
                Log.e("NotificationWorker", "onResponse: BROADCAST FROM NOTIFICATION");
                LocalBroadcastManager.getInstance(NotificationWorker.this.context).sendBroadcast(new Intent("GET_LIST_FROM_NOTIFICATION"));
                AppController.refreshListAfterSync = false;

                // "is_first_install" acts as a step counter: a value of 1 enqueues one
                // UploadDataWorker run and moves the value to 2, so later syncs skip this. The
                // check is reached only when the refresh flag was set.
                if (AppController.getPrefInt(getApplicationContext(), "is_first_install") == 1
                        && AppController.getPrefBoolean(getApplicationContext(), "is_logged_in")) {
                    WorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(UploadDataWorker.class)
                            .build();
                    WorkManager
                            .getInstance(getApplicationContext())
                            .enqueue(uploadWorkRequest);
                    AppController.setPrefBoolean(getApplicationContext(), "is_first_launch", false);
                    AppController.setPrefInt(getApplicationContext(), "is_first_install", 2);
                }
            }
            super.onPostExecute(aVoid);
        }
    }

}
