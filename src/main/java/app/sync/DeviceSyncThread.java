package app.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.JsonObject;
import com.safetytools.plugin.R;

import app.data.PageEntryRow;
import app.net.ApiClient;
import app.net.ApiService;

import io.realm.Realm;

import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.startup.KnoxPolicyManager;
import ixdetec.tabs.com.iotapplication.cloud.utils.AppStateUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.DeviceUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.NetworkUtils;
import ixdetec.tabs.com.iotapplication.cloud.worker.UploadDataWorker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Foreground twin of NotificationWorker's sync, started by MyFirebaseMessagingService for a sync
 * message while the app is on screen. On its own thread it fetches the profile app list and the
 * profile settings; on the main thread it applies them as the worker does: listed apps locked
 * (is_app_locked 2) are disabled through KnoxPolicyManager, the other listed apps and every stored
 * app not locked are enabled, and the PIN and the device restrictions are set.
 */
public class DeviceSyncThread extends Thread {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DeviceSyncThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        if (!AppController.getPrefBoolean(context, "is_logged_in") || !NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
        try {
            syncAppList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            syncProfile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void syncAppList() throws IOException, JSONException {
        String token = AppController.getPrefString(context, "token");
        if (TextUtils.isEmpty(token)) {
            return;
        }
        Response<JsonObject> response = ApiClient.createDefaultClient().create(ApiService.class)
                .getProfileApplicationList(token, "").execute();
        if (response.code() != 200 || response.body() == null) {
            Log.e("DeviceSyncThread", "syncAppList: Status : " + response.code());
            return;
        }
        JSONObject jsonObject = new JSONObject(response.body().toString());
        if (jsonObject.getInt("status") != 1) {
            return;
        }
        JSONArray apps = jsonObject.getJSONArray("data");
        List<String> lockedPackages = new ArrayList<>();
        Set<String> unlockedPackages = new LinkedHashSet<>();

        Realm realm = Realm.getDefaultInstance();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            String packageName = app.getString("device_application_package_name");
            PageEntryRow pageEntryRow = realm.where(PageEntryRow.class).equalTo("packageName", packageName).findFirst();
            if (pageEntryRow != null) {
                realm.beginTransaction();
                pageEntryRow.setPageNote(AppStateUtils.hasJsonKey(app, "application_icon")
                        ? app.getString("application_icon") : "");
                realm.commitTransaction();
            }
            if (DeviceUtils.hasJsonValue(app, "is_app_locked")) {
                if (app.getInt("is_app_locked") == 2) {
                    lockedPackages.add(packageName);
                } else {
                    unlockedPackages.add(packageName);
                }
            }
        }
        for (PageEntryRow pageEntryRow : realm.where(PageEntryRow.class).findAll()) {
            if (!lockedPackages.contains(pageEntryRow.getCacheKey())) {
                unlockedPackages.add(pageEntryRow.getCacheKey());
            }
        }
        realm.close();

        mainHandler.post(() -> applyLockStates(lockedPackages, unlockedPackages));
    }

    private void applyLockStates(List<String> lockedPackages, Set<String> unlockedPackages) {
        if (AppController.isSamsungFeatureEnabled(context) && AppController.getPrefBoolean(context, "is_logged_in")) {
            KnoxPolicyManager policyManager = KnoxPolicyManager.getInstance(context);
            for (String packageName : lockedPackages) {
                if (policyManager.isAppEnabled(packageName)) {
                    policyManager.disableApp(packageName);
                }
            }
            for (String packageName : unlockedPackages) {
                if (!policyManager.isAppEnabled(packageName)) {
                    policyManager.enableApp(packageName);
                }
            }
        }
        if (AppController.isDebugLogging) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("GET_LIST_FROM_NOTIFICATION"));
            AppController.isDebugLogging = false;

            if (AppController.getPrefInt(context, "is_first_install") == 1
                    && AppController.getPrefBoolean(context, "is_logged_in")) {
                WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(UploadDataWorker.class).build());
                AppController.setPrefBoolean(context, "is_first_launch", false);
                AppController.setPrefInt(context, "is_first_install", 2);
            }
        }
    }

    private void syncProfile() throws IOException, JSONException {
        String authToken = AppController.getPrefString(context, "api_auth_token");
        if (TextUtils.isEmpty(authToken)) {
            return;
        }
        Response<JsonObject> response = ApiClient.createClient().create(ApiService.class)
                .fetchProfileUrl("https://service.example/api/v1/getProfileList/" + authToken,
                        AppController.getPrefString(context, "profile_id")).execute();
        if (response.code() != 200 || response.body() == null) {
            Log.e("DeviceSyncThread", "syncProfile: Status : " + response.code());
            return;
        }
        JSONObject jsonObject = new JSONObject(response.body().toString());
        if (jsonObject.getInt("status") != 1) {
            return;
        }
        JSONObject dataObject = jsonObject.getJSONObject("data");
        mainHandler.post(() -> applyProfile(dataObject));
    }

    private void applyProfile(JSONObject dataObject) {
        if (!AppController.getPrefBoolean(context, "is_logged_in")) {
            return;
        }
        try {
            if (DeviceUtils.hasJsonValue(dataObject, "pin")) {
                String pin = dataObject.getString("pin");
                boolean hasPin = !TextUtils.isEmpty(pin) && !pin.equalsIgnoreCase("null");
                if (hasPin) {
                    AppController.setPrefString(context, "kiosk_password", pin);
                }
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString(context.getResources().getString(R.string.key_password_name), hasPin ? pin : "0000")
                        .putBoolean(context.getResources().getString(R.string.key_enable_disable_password), hasPin)
                        .commit();
            }

            if (!AppController.isSamsungDevice()) {
                return;
            }
            KnoxPolicyManager policyManager = KnoxPolicyManager.getInstance(context);
            if (!policyManager.isKnoxAvailable() || !policyManager.resetStatusBarExpansion()) {
                return;
            }
            int factoryResetStatus = blocked(dataObject, "factory_reset_status");
            int homeKeyStatus = blocked(dataObject, "home_key_status");
            int volumeUpKeyStatus = blocked(dataObject, "volume_up_key_status");
            int volumeDownKeyStatus = blocked(dataObject, "volume_down_key_status");
            int statusBarStatus = blocked(dataObject, "status_bar_status");
            int backKeyStatus = blocked(dataObject, "back_key_status");
            int powerKeyStatus = blocked(dataObject, "power_key_status");
            int recentKeyStatus = blocked(dataObject, "recents_key_status");
            int bluetoothStatus = blocked(dataObject, "bluetooth_status");
            int wifiStatus = blocked(dataObject, "wifi_status");
            int multiWindowMenuStatus = blocked(dataObject, "multi_window_menu_status");
            int developerSettingsStatus = blocked(dataObject, "unknown_source_status");

            policyManager.setFactoryResetAllowed(factoryResetStatus == 0);
            policyManager.setHardwareKeyAllowed(homeKeyStatus == 0, KeyEvent.KEYCODE_HOME, context);
            policyManager.setHardwareKeyAllowed(volumeUpKeyStatus == 0, KeyEvent.KEYCODE_VOLUME_UP, context);
            policyManager.setHardwareKeyAllowed(volumeDownKeyStatus == 0, KeyEvent.KEYCODE_VOLUME_DOWN, context);
            policyManager.setStatusBarExpansionAllowed(statusBarStatus == 0);
            policyManager.setHardwareKeyAllowed(backKeyStatus == 0, KeyEvent.KEYCODE_BACK, context);
            policyManager.setHardwareKeyAllowed(powerKeyStatus == 0, KeyEvent.KEYCODE_POWER, context);
            policyManager.setHardwareKeyAllowed(recentKeyStatus == 0, KeyEvent.KEYCODE_MENU, context);
            policyManager.setBluetoothAllowed(bluetoothStatus == 0);
            policyManager.setWifiAllowed(wifiStatus == 0);
            policyManager.setMultiWindowAllowed(multiWindowMenuStatus == 0);
            policyManager.setDeveloperModeAllowed(developerSettingsStatus == 0);

            AppController.setPrefInt(context, "status_bar_status", statusBarStatus);
            AppController.setPrefInt(context, "home_key_status", homeKeyStatus);
            AppController.setPrefInt(context, "back_key_status", backKeyStatus);
            AppController.setPrefInt(context, "recents_key_status", recentKeyStatus);
            AppController.setPrefInt(context, "power_key_status", powerKeyStatus);
            AppController.setPrefInt(context, "firmware_upgrade_status", 0);
            AppController.setPrefInt(context, "factory_reset_status", factoryResetStatus);
            AppController.setPrefInt(context, "volume_key_status", volumeUpKeyStatus);
            AppController.setPrefInt(context, "bluetooth_status", bluetoothStatus);
            AppController.setPrefInt(context, "wifi_status", wifiStatus);
            AppController.setPrefInt(context, "gps_status", 0);
            AppController.setPrefInt(context, "multi_window_status", multiWindowMenuStatus);
            AppController.setPrefInt(context, "usb_debugging_status", developerSettingsStatus);
            AppController.setPrefInt(context, "unknown_source_status", 0);
            AppController.setPrefInt(context, "volume_down_key_status", volumeDownKeyStatus);
            AppController.setPrefString(context, "pin", String.valueOf(0));
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("UPDATE_ADVANCE_SETTINGS"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** 1 when the profile blocks the feature (its status is 1), else 0. */
    private static int blocked(JSONObject dataObject, String key) throws JSONException {
        return DeviceUtils.hasJsonValue(dataObject, key) && dataObject.getInt(key) == 1 ? 1 : 0;
    }
}
