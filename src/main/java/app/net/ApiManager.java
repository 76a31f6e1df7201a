/*
 * Sends device, profile and subscription calls to the backend through Retrofit and acts on some of
 * the replies. ResetTask resets the app. Every request is enqueued, so each method returns before
 * its request finishes, and replies arrive later on the main thread through ApiClient's executor.
 * No method reports the outcome to its caller, who sees it only in the log and in preferences or
 * tasks that the callbacks change. ResetTask re-enables apps through KnoxPolicyManager on a worker
 * thread. Then, on the main thread, it wipes preferences and the Realm database, cancels all
 * WorkManager work and opens the login screen when the app is in the foreground.
 */
package app.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;

import androidx.work.WorkManager;

import app.data.PageEntryRow;
import ixdetec.tabs.com.iotapplication.cloud.utils.NetworkUtils;

import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;

import com.safetytools.plugin.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import io.realm.RealmResults;
import io.realm.Realm;

import ixdetec.tabs.com.iotapplication.cloud.activity.LoginActivity;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.startup.KnoxPolicyManager;
import ixdetec.tabs.com.iotapplication.cloud.utils.AppStateUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.DeviceUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context passed to the constructor is used by checkSubscription, updateProfilePin and syncAppStatus;
 * the other methods take their own context.
 */
public class ApiManager {

    /**
     * The manager holds this reference for as long as it lives, so an Activity passed here stays
     * referenced for that time too.
     */
    Context context;


    public ApiManager(Context context) {
        this.context = context;
    }

    /**
     * Runs the app reset: doInBackground re-enables apps, and onPostExecute does the wipe and the
     * navigation on the main thread. Construct it on the main thread with a context that can show
     * a dialog, because the constructor builds the ProgressDialog and may show it.
     */
    public static class ResetTask extends AsyncTask<Void , Void , Void> {

        ProgressDialog dialog;

        Context context;

        public ResetTask(Context context) {

            this.context = context;
            dialog = new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(context.getResources().getString(R.string.all_app_progress_wait));
            dialog.setIndeterminate(true);
            // The dialog is not cancelable, so the user cannot dismiss the spinner with back; only
            // onPostExecute closes it.
            dialog.setCancelable(false);

            // The dialog is shown only while the app is in the foreground, and onPostExecute
            // applies the same check before it starts the login screen.
            if (AppStateUtils.isAppInForeground(context)) {
                dialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Realm.init runs before getDefaultInstance, so the task works even when no Realm
            // setup has run in this process. The instance is opened on the worker thread and must
            // be closed on that thread, which the finally block does.
            Realm.init(context);
            Realm realm = Realm.getDefaultInstance();
            try {
                RealmResults<PageEntryRow> pageEntries = realm.where(PageEntryRow.class).findAll();
                pageEntries.load();

                for (PageEntryRow pageEntry : pageEntries) {
                    // The Samsung feature flag is checked for each row, and when it is off the
                    // loop walks every row and changes nothing. For example, three rows with one
                    // disabled package and the flag on give exactly one enableApp call.
                    if (AppController.isSamsungFeatureEnabled(context)) {
                        if (!KnoxPolicyManager.getInstance(context).isAppEnabled(pageEntry.getPackageName())) {
                            KnoxPolicyManager.getInstance(context).enableApp(pageEntry.getPackageName());
                        }
                    }
                }
            } finally {
                realm.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);


            // Any exception from dismiss is logged and the reset goes on. A dialog that was never
            // shown, because the app was in the background, fails isShowing and is left alone.
            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Keep the device serial and FCM token across the preference reset.
            String deviceSerial = AppController.getPrefString(context, "device_serial_number");
            String fcmToken = AppController.getPrefString(context, "firebase_token");

            // These four flags are written before clearPreferences runs. Only the serial number
            // and the token are written back after it.
            AppController.setPrefBoolean(context, "database_initialised_v1", false);
            AppController.setPrefBoolean(context, "is_first_launch", false);
            AppController.setPrefBoolean(context, "is_logged_in", false);
            AppController.setPrefInt(context, "is_first_install", 0);

            AppController.clearPreferences(context);
            Realm realm = null;
            try {
                // Opens a new Realm on the main thread, inside one transaction. Any failure is
                // logged, the transaction cancelled, and the reset then goes on.
                realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                realm.deleteAll();
                realm.commitTransaction();
            } catch (Exception e) {
                // A failure before beginTransaction leaves no open transaction, so
                // cancelTransaction is skipped. A null realm means that opening the Realm failed.
                if (realm != null && realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                e.printStackTrace();
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }


            // Cancels every WorkManager job for this app, not only jobs started from this class.
            WorkManager.getInstance(context).cancelAllWork();

            // This runs after clearPreferences and the Realm wipe, so whatever was read earlier,
            // null included, is passed back into the cleared store.
            AppController.setPrefString(context, "device_serial_number", deviceSerial);
            AppController.setPrefString(context, "firebase_token", fcmToken);


            if (AppStateUtils.isAppInForeground(context)) {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // setFlags replaces all flags, so only this second call takes effect. NEW_TASK
                // lets a non-Activity context start LoginActivity, and CLEAR_TASK removes the
                // activities already in the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
                try {
                    // The caller is finished only when it is an Activity; with any other context
                    // nothing is closed here.
                    if (context instanceof Activity)
                        ((Activity) context).finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }
    }

    /**
     * The network check and startAsyncTask use the given activity, but the auth token comes from
     * the constructor's context. Only a reply whose data.is_plan_expired equals 1 starts the task.
     * For example, {"data":{"is_plan_expired":1}} starts it, while 0, a missing key or a missing
     * data object does nothing. Without a network the method returns without sending anything.
     */
    public void checkSubscription(Activity activity) {

        if (NetworkUtils.isNetworkAvailable(activity)) {


            ApiService apiService = ApiClient.createClientV2().create(ApiService.class);


            Call<JsonObject> userProfileCall = apiService.getSubscriptionDetail(AppController.getPrefString(context, "api_auth_token"));

            userProfileCall.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                    Log.e("APIManager", "onResponse: checkUserSubscription " );
                    if (response.body() != null) {

                        String resp = response.body().toString();
                        Log.e("APIManager", "onResponse: checkUserSubscription " + resp);
                        try {
                            JSONObject jsonObject = new JSONObject(resp);
                            if (AppStateUtils.hasJsonKey(jsonObject, "data")) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                if (AppStateUtils.hasJsonKey(data, "is_plan_expired")) {
                                    // getInt throws JSONException for a non-numeric value such as
                                    // "yes", and the catch below logs it. A numeric string such as
                                    // "1" is converted and accepted.
                                    if (data.getInt("is_plan_expired") == 1) {
                                        AppStateUtils.startAsyncTask(activity);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    } else if (response.errorBody() != null) {
                        try {
                            Log.e("APIManager", "onResponse: checkUserSubscription " + ": " + response.errorBody().string());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    t.printStackTrace();
                    Log.e("APIManager", "onFailure: checkUserSubscription" );
                }
            });


        }
    }

    /**
     * Posts the token, the device serial and status 0 to updateDeviceApplicationStatus on the v1
     * base. The reply is only logged, and nothing is stored or enabled locally. Every step sits
     * inside try blocks, so a failure while building the request is logged, not thrown.
     */
    public void enableAllApps(Context context) {
        try {
            JsonObject reqObj = new JsonObject();
            reqObj.addProperty("token", AppController.getPrefString(context, "token"));
            reqObj.addProperty("device_serial_number", DeviceUtils.getSerialNumber());
            reqObj.addProperty("status", 0);

            Log.e("reqObj", reqObj.toString());

            try {
                Call<JsonObject> updateStatusCall = ApiClient.createClient().create(ApiService.class).updateDeviceApplicationStatus(reqObj);
                // Calling request() on an unexecuted call builds the Request, so the log shows the
                // method and the full URL before enqueue.
                Log.e("url", updateStatusCall.request().toString());
                updateStatusCall.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {


                        // Only status 200 counts as success; any other code, 201 or 204 included,
                        // goes to the error branch.
                        if (response.code() == 200) {

                            String resp = response.body().toString();
                            Log.e("Enable All", resp);
                        } else {
                            try {


                                // string() consumes the response stream, so the body is read once
                                // into errorBody and reused for both the log and the parse.
                                String errorBody = response.errorBody().string();
                                Log.d("tag", "onResponse - Status : " + response.code());
                                Log.e("regErr->", errorBody);


                                // An error body that is not JSON makes fromJson throw, and the
                                // catch below logs it.
                                TypeAdapter<JsonObject> adapter = new com.google.gson.Gson().getAdapter(JsonObject.class);
                                if (response.errorBody() != null) {
                                    JsonObject errorObj = adapter.fromJson(errorBody);

                                    Log.e("TAG", "onResponse: " + errorBody);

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
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches the server's FCM token for this device on the v2 base and compares it with
     * localToken, ignoring case. A mismatch starts AppStateUtils.startAsyncTask. Any non-null
     * reply body first clears the empty_device_token flag, even when the token is missing from the
     * body. For example, server "AbC" and local "abc" match and nothing happens. A null localToken
     * never matches, because equalsIgnoreCase(null) is false.
     */
    public void checkFcmToken(Context context, String localToken) {

        if (NetworkUtils.isNetworkAvailable(context)) {


            ApiService apiService = ApiClient.createClientV2().create(ApiService.class);


            Call<JsonObject> fcmTokenCall = apiService.getDeviceFcmToken(AppController.getPrefString(context, "token"));

            fcmTokenCall.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                    Log.e("APIManager", "onResponse: getDeviceFcmToken " );
                    if (response.body() != null) {

                        String resp = response.body().toString();
                        Log.e("APIManager", "onResponse: getDeviceFcmToken " + resp);

                        AppController.setPrefBoolean(context, "empty_device_token", false);
                        try {
                            JSONObject jsonObject = new JSONObject(resp);
                            if (AppStateUtils.hasJsonKey(jsonObject, "data")) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                if (AppStateUtils.hasJsonKey(data, "device_gcm_token")) {
                                    if (!data.getString("device_gcm_token").equalsIgnoreCase(localToken)) {
                                        AppStateUtils.startAsyncTask(context);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    } else if (response.errorBody() != null) {
                        try {
                            Log.e("APIManager", "onResponse: getDeviceFcmToken " + ": " + response.errorBody().string());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    t.printStackTrace();
                    Log.e("APIManager", "onFailure: getDeviceFcmToken" );
                }
            });


        }
    }

    public void setDeviceFcmCode(String fcmToken, String authToken) {
        try {
            // The FCM and auth tokens are put into the path without encoding, so any reserved
            // characters in them change the URL.
            String url = "https://service.example/api/v1/setdevicefcmcode/" + fcmToken + "/" + authToken;
            Log.e("url", url);

            ApiService apiService = ApiClient.createClientV2().create(ApiService.class);

            Call<JsonObject> setFcmCodeCall = apiService.fetchUrl(url);
            setFcmCodeCall.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    Log.e("Login", "onResponse: ");
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Log.e("Login", "onFailure: ");

                }
            });

        } catch (Exception e) {

        }
    }

    /**
     * Posts the token, profile_id and the new PIN to update-profile-pin on the v1 base, and only
     * when a network is available. Every value except the PIN comes from the constructor's
     * context. The reply is only logged, so the caller cannot tell whether the PIN changed.
     */
    public void updateProfilePin(String pinNumber) {
        try {

            if (NetworkUtils.isNetworkAvailable(context)) {


                ApiService apiService = ApiClient.createClient().create(ApiService.class);


                JsonObject reqObj = new JsonObject();
                reqObj.addProperty("token", AppController.getPrefString(context, "token"));
                reqObj.addProperty("profile_id", AppController.getPrefString(context, "profile_id"));
                reqObj.addProperty("pin", pinNumber);


                // The PIN and token are left out of the log.
                Log.e("requestObj", "profile_id: " + AppController.getPrefString(context, "profile_id"));

                Call<JsonObject> updatePinCall = apiService.updateProfilePin(reqObj);
                Log.e("url", updatePinCall.request().url().toString());
                updatePinCall.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                        Log.e("APIManager", "onResponse: " );
                        if (response.body() != null) {


                            Log.e("APIManager", "onResponse: Body : " + response.body().toString());
                        } else if (response.errorBody() != null) {
                            try {
                                Log.e("APIManager", "onResponse: Error : " + response.errorBody().string());

                            } catch (IOException e) {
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
     * Sends 15 device-restriction statuses, plus the token and profile_id, to
     * update-kids-profile-setting on the v1 base. With the Samsung feature on, most values are
     * read live from KnoxPolicyManager; otherwise all of them come from saved preferences.
     */
    public void syncAppStatus() {
        try {

            if (NetworkUtils.isNetworkAvailable(context)) {


                ApiService apiService = ApiClient.createClient().create(ApiService.class);

                KnoxPolicyManager knoxPolicyManager = KnoxPolicyManager.getInstance(context);

                // Each status is 0 when the feature is allowed and 1 when it is blocked.
                int statusBarStatus;
                int homeKeyStatus;
                int backKeyStatus;
                int recentsKeyStatus;
                int powerKeyStatus;
                int firmwareUpgradeStatus;
                int factoryResetDeviceStatus;
                int volumeUpKeyStatus;
                int volumeDownKeyStatus;
                int bluetoothStatus;
                int wifiStatus;
                int gpsStatus;
                int multiWindowMenuStatus;
                int usbDebuggingStatus;
                int unknownSourceStatus;


                // In this branch gps_status and unknown_source_status still come from preferences,
                // because no Knox query is made for them. For example, Bluetooth enabled gives
                // bluetoothStatus 0, and Bluetooth disabled gives 1.
                if (AppController.isSamsungFeatureEnabled(context)) {
                    statusBarStatus = knoxPolicyManager.isStatusBarExpansionAllowed() ? 0 : 1;
                    homeKeyStatus = knoxPolicyManager.isHomeKeyEnabled() ? 0 : 1;

                    backKeyStatus = knoxPolicyManager.isBackKeyAllowed() ? 0 : 1;
                    // The recents key status comes from isMenuKeyAllowed. Volume down is checked
                    // as a generic hardware key by its key code, unlike volume up.
                    recentsKeyStatus = knoxPolicyManager.isMenuKeyAllowed() ? 0 : 1;

                    powerKeyStatus = knoxPolicyManager.isPowerOffAllowed() ? 0 : 1;
                    firmwareUpgradeStatus = knoxPolicyManager.isFirmwareRecoveryAllowed(true) ? 0 : 1;

                    factoryResetDeviceStatus = knoxPolicyManager.isFactoryResetAllowed() ? 0 : 1;

                    volumeUpKeyStatus = knoxPolicyManager.isVolumeUpKeyAllowed() ? 0 : 1;
                    volumeDownKeyStatus = knoxPolicyManager.isHardwareKeyAllowed(KeyEvent.KEYCODE_VOLUME_DOWN, context) ? 0 : 1;
                    bluetoothStatus = knoxPolicyManager.isBluetoothEnabled() ? 0 : 1;
                    wifiStatus = knoxPolicyManager.isWifiEnabled() ? 0 : 1;
                    gpsStatus = AppController.getPrefInt(context, "gps_status");

                    multiWindowMenuStatus = knoxPolicyManager.isMultiWindowAllowed() ? 0 : 1;
                    usbDebuggingStatus = knoxPolicyManager.isUsbDebuggingEnabled() ? 0 : 1;
                    unknownSourceStatus = AppController.getPrefInt(context, "unknown_source_status");


                } else {
                    statusBarStatus = AppController.getPrefInt(context, "status_bar_status");
                    homeKeyStatus = AppController.getPrefInt(context, "home_key_status");

                    backKeyStatus = AppController.getPrefInt(context, "back_key_status");
                    recentsKeyStatus = AppController.getPrefInt(context, "recents_key_status");

                    powerKeyStatus = AppController.getPrefInt(context, "power_key_status");
                    firmwareUpgradeStatus = AppController.getPrefInt(context, "firmware_upgrade_status");

                    factoryResetDeviceStatus = AppController.getPrefInt(context, "factory_reset_status");

                    // Volume up is read from the preference key volume_key_status but sent as
                    // volume_up_key_status. The names differ, so a search for one will not find
                    // the other.
                    volumeUpKeyStatus = AppController.getPrefInt(context, "volume_key_status");
                    volumeDownKeyStatus = AppController.getPrefInt(context, "volume_down_key_status");
                    bluetoothStatus = AppController.getPrefInt(context, "bluetooth_status");
                    wifiStatus = AppController.getPrefInt(context, "wifi_status");
                    gpsStatus = AppController.getPrefInt(context, "gps_status");


                    multiWindowMenuStatus = AppController.getPrefInt(context, "multi_window_status");
                    usbDebuggingStatus = AppController.getPrefInt(context, "usb_debugging_status");
                    unknownSourceStatus = AppController.getPrefInt(context, "unknown_source_status");

                }
                int pinStatus = AppController.getPrefInt(context, "is_pin_enable");

                JsonObject reqObj = new JsonObject();
                reqObj.addProperty("token", AppController.getPrefString(context, "token"));
                reqObj.addProperty("profile_id", AppController.getPrefString(context, "profile_id"));
                // The JSON field names follow the server, and some differ from the local keys. For
                // example, multiWindowMenuStatus is sent as multi_window_menu_status but read from
                // the preference multi_window_status.
                reqObj.addProperty("factory_reset_status", factoryResetDeviceStatus);
                reqObj.addProperty("home_key_status", homeKeyStatus);

                reqObj.addProperty("volume_down_key_status", volumeDownKeyStatus);
                reqObj.addProperty("status_bar_status", statusBarStatus);

                reqObj.addProperty("back_key_status", backKeyStatus);
                reqObj.addProperty("power_key_status", powerKeyStatus);

                reqObj.addProperty("firmware_upgrade_status", firmwareUpgradeStatus);
                reqObj.addProperty("recents_key_status", recentsKeyStatus);

                reqObj.addProperty("volume_up_key_status", volumeUpKeyStatus);
                reqObj.addProperty("bluetooth_status", bluetoothStatus);

                reqObj.addProperty("wifi_status", wifiStatus);
                reqObj.addProperty("gps_status", gpsStatus);



                reqObj.addProperty("multi_window_menu_status", multiWindowMenuStatus);
                reqObj.addProperty("usb_debugging_status", usbDebuggingStatus);
                reqObj.addProperty("unknown_source_status", unknownSourceStatus);



                Log.e("reqObj", reqObj.toString());

                Call<JsonObject> updateSettingCall = apiService.updateKidsProfileSetting(reqObj);
                Log.e("url", updateSettingCall.request().toString());
                updateSettingCall.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {


                        // Only a 200 reply logs its body. Other codes are dropped without a log
                        // line, and failures print only a stack trace.
                        if (response.code() == 200) {


                            String resp = response.body().toString();
                            Log.e("resp", resp);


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
}
