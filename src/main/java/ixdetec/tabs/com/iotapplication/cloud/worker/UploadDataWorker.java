package ixdetec.tabs.com.iotapplication.cloud.worker;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.data.PageEntryRow;

import io.realm.Realm;
import io.realm.RealmResults;

import app.net.ApiClient;
import app.net.ApiService;

import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.startup.KnoxPolicyManager;

/**
 * WorkManager worker that reports every stored PageEntryRow to the server as one batch of
 * application records, built from the default Realm.
 */
public class UploadDataWorker extends Worker {
    public UploadDataWorker(Context appContext,
                            WorkerParameters params) {
        super(appContext, params);
    }
    @NonNull
    @Override
    public Result doWork() {
        // The Realm instance is opened on the worker thread, the results are read synchronously
        // into the request, and the instance is closed before doWork returns.
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmResults<PageEntryRow> pageEntries = realm.where(PageEntryRow.class).findAll();
            // With no rows, no request is sent at all; the worker still reports success.
            if (pageEntries != null && pageEntries.size() > 0) {
                uploadApplications(pageEntries);
            }
        } finally {
            realm.close();
        }
        // Success is returned as soon as the request is enqueued, so WorkManager never retries on
        // a failed upload or an error response.
        return Result.success();
    }

    /**
     * Builds one JSON object per row and posts them with the stored token. Each exception is
     * caught and printed, so nothing is thrown to the caller.
     */
    public void uploadApplications(final RealmResults<PageEntryRow> appList) {
        try {
            JsonArray applications = new JsonArray();

            if (appList.size() > 0) {
                for (int i = 0; i < appList.size(); i++) {
                    JsonObject appObj = new JsonObject();
                    appObj.addProperty("package_name", appList.get(i).getPackageName());
                    appObj.addProperty("app_name", appList.get(i).getPackageLabel());
                    appObj.addProperty("application_name", appList.get(i).getPackageLabel());
                    appObj.addProperty("version_number", appList.get(i).getVersionCode());
                    appObj.addProperty("version_code", "1");
                    appObj.addProperty("application_type", appList.get(i).getAppType());
                    appObj.addProperty("application_size", 0);
                    appObj.addProperty("device_application_install_status", 1);
                    appObj.addProperty("action_type", 1);

                    // Null or empty text is sent as an empty string, so the key is always present
                    // in each record.
                    if (appList.get(i).getSdkVersion() != null && !TextUtils.isEmpty(appList.get(i).getSdkVersion()))
                        appObj.addProperty("sdk_version", appList.get(i).getSdkVersion());
                    else
                        appObj.addProperty("sdk_version", "");

                    if (appList.get(i).getAdditionalInfo() != null && !TextUtils.isEmpty(appList.get(i).getAdditionalInfo()))
                        appObj.addProperty("additional_info", appList.get(i).getAdditionalInfo());
                    else
                        appObj.addProperty("additional_info", "");

                    String packageName = appList.get(i).getPackageName();
                    // The flags are inverted against isAppEnabled: a disabled app is reported with
                    // active status 1, added to dashboard 1 and lock value 2, while an enabled app
                    // gets 0 for all three.
                    if (!KnoxPolicyManager.getInstance(getApplicationContext()).isAppEnabled(packageName)) {
                        appObj.addProperty("device_application_active_status", 1);
                        appObj.addProperty("added_to_dashboard", 1);
                        appObj.addProperty("is_app_locked", 2);
                    } else {

                        appObj.addProperty("device_application_active_status", 0);
                        appObj.addProperty("added_to_dashboard", 0);
                        appObj.addProperty("is_app_locked", 0);
                    }

                    if (appList.get(i).getApplicationIcon() != null && !TextUtils.isEmpty(appList.get(i).getApplicationIcon()))
                        appObj.addProperty("application_icon", appList.get(i).getApplicationIcon());
                    else
                        appObj.addProperty("application_icon", "");

                    // String.valueOf turns the fetch time into text, so a timestamp such as
                    // 1700000000000 is sent as "1700000000000".
                    appObj.addProperty("device_application_installed_dates", String.valueOf(appList.get(i).getInstallDate()));

                    applications.add(appObj);

                }
            }


            JsonObject reqObj = new JsonObject();
            reqObj.addProperty("token", AppController.getPrefString(getApplicationContext(), "token"));
            reqObj.add("applications", applications);

            // The token is left out of the log.
            Log.e("reqObj", applications.toString());

            try {
                Call<JsonObject> call = ApiClient.createClient().create(ApiService.class).saveDeviceApplication(reqObj);
                Log.e("url", call.request().url().toString());

                // The callback runs after doWork has already returned, so its outcome never
                // affects the worker result.
                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // Only an exact 200 is treated as success; any other code, including other
                        // 2xx codes, takes the error-body path.
                        if (response.code() == 200) {
                            String responses = response.body().toString();
                            Log.e("respCounter", responses);
                        } else {
                            try {
                                // The error body can be read only once, so it is kept in a string
                                // and then reused for both the log and the parse.
                                String errorBody = response.errorBody().string();
                                Log.d("tag", "onResponse - Status : " + response.code());
                                Log.e("regErr->", errorBody);
                                TypeAdapter<JsonObject> adapter = new Gson().getAdapter(JsonObject.class);
                                JsonObject jsonObject = null;
                                if (response.errorBody() != null) {
                                    jsonObject = adapter.fromJson(errorBody);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }


                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        t.printStackTrace();
                        if (t.getMessage() != null) {
                            t.getMessage().equalsIgnoreCase("timeout");
                        }

                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
