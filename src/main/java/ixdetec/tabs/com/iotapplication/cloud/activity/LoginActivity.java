/*
 * Runs the sign-in screen that links a Google account and a Play Billing purchase to a device
 * registration on the server. Each plan card or button sets selectedSku and needsPlanCheck and
 * then starts Google sign-in. The result comes back through onActivityResult to GoogleTokenTask,
 * whose onPostExecute does one of three things: registers at once with a known purchase token,
 * asks the server for the account's device profiles, or starts a subscription or one-time purchase
 * flow. Billing callbacks fill purchaseToken, purchaseTime, purchaseTokens and
 * purchasedProductIds, which registerDeviceOnServer and the click handlers later read, and they
 * also restyle the plan cards as bought or for sale. A successful registration stores the server's
 * tokens in AppController preferences and hands off to navigateAfterLogin, which picks the next
 * screen from the Knox and device-admin state, the same way onCreate routes a user who is already
 * logged in.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity;

import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.firebase.messaging.FirebaseMessaging;
import com.safetytools.plugin.R;
import com.scottyab.rootbeer.RootBeer;

import app.adapter.DeviceListAdapter;
import app.device.policy.DeviceStatus;
import app.model.AppEntry;
import app.net.ApiClient;
import app.net.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.license.LicenseConstants;
import ixdetec.tabs.com.iotapplication.cloud.startup.AdminReceiver;
import ixdetec.tabs.com.iotapplication.cloud.startup.DialogHelper;
import ixdetec.tabs.com.iotapplication.cloud.startup.GetAdminActivity;
import ixdetec.tabs.com.iotapplication.cloud.startup.KnoxPolicyManager;
import ixdetec.tabs.com.iotapplication.cloud.startup.LicenseManagerActivity;
import ixdetec.tabs.com.iotapplication.cloud.utils.AppStateUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.NetworkUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.PurchaseVerifier;
import ixdetec.tabs.com.iotapplication.cloud.utils.RandomStringGenerator;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the PurchasesUpdatedListener of every BillingClient it builds, because each builder gets
 * setListener(this). The results of any launched billing flow therefore reach onPurchasesUpdated,
 * whichever connect method created the client.
 */
public class LoginActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Server id and profile_id of the profile picked in the device dialog. onDeviceSelected
     * registers only when the id is above zero, and it stores the profile_id as the device serial.
     */
    int selectedDeviceId = 0;
    String selectedDeviceSerial = "";
    /**
     * Device limit read from max_device in the profile lookup. While it stays 0, the device dialog
     * never switches to its purchase-plan section.
     */
    int maxDevices = 0;

    Button loginButton, threeDeviceLoginButton, googleLoginButton;

    /**
     * Profiles from active_user_profiles, replaced only when a lookup response carries that array
     * and shown by DeviceListAdapter. onDeviceSelected keeps at most one entry flagged as
     * selected.
     */
    List<AppEntry> deviceProfiles = new ArrayList<>();
    EditText deviceNameInput;
    TextView contactUsView, privacyPolicyView, supportDevicesText, oneDeviceText,
            threeDeviceText, oneDeviceOneTimeText, threeDeviceOneTimeText,
            onePlanPriceText, threePlanPriceText, oneTimePlanPriceText,
            threeOneTimePlanPriceText, purchaseView;

    CardView oneDevicePlanCard, threeDevicePlanCard, oneDeviceOneTimeCard, threeDeviceOneTimeCard, googleLoginCard;

    Button oneDeviceButton, threeDeviceButton, oneDeviceOneTimeButton, threeDeviceOneTimeButton;

    /**
     * Rebuilt on every showDeviceSelectionDialog call. registerDeviceOnServer dismisses it after
     * any HTTP response.
     */
    AppCompatDialog deviceDialog;
    private AppCompatDialog forgotPasswordDialog;
    /**
     * Shared by all billing paths. connectBillingForInApp and connectBillingForSubs always replace
     * it, connectBilling replaces it only when it is null or not ready, and onDestroy ends and
     * nulls it.
     */
    private BillingClient billingClient;
    GoogleSignInClient googleSignInClient;

    /**
     * googleEmail is set after a successful sign-in and is hashed into new device serials.
     * googleAccessToken is the OAuth token from GoogleTokenTask; it is sent as google_access_token
     * in both registration and profile lookup, and it is null when token retrieval fails.
     */
    String googleEmail = "";
    String googleAccessToken = "";

    /**
     * Product IDs found in purchase history. Both history handlers append to it and only onDestroy
     * resets it, so an ID can appear more than once. Each handler also reads the IDs that the
     * other handler added.
     */
    private List<String> purchasedProductIds;
    /**
     * The most recently created wait dialog. Each new wait step overwrites this reference, so any
     * callback that cancels through it closes the latest dialog, not necessarily the one its own
     * request opened.
     */
    private ProgressDialog progressDialog;
    /**
     * Maps a product ID to its purchase token from history, and a later record for the same ID
     * overwrites the earlier one. The plan-card handlers read it to set needsPlanCheck, and
     * GoogleTokenTask reads the entry for selectedSku.
     */
    private HashMap<String, String> purchaseTokens;
    DialogHelper dialogHelper;
    private Context appContext;

    /**
     * Starts the one-time purchase path. With a ready client it goes straight to
     * restoreInAppPurchases, which looks up selectedSku rather than this argument. Otherwise a new
     * client is connected, and a non-empty sku makes that connection restore history for a
     * purchase instead of only listing it.
     */
    private void startInAppPurchase(String sku) {
        // Set before any billing UI appears. onConsumeResponse and the non-OK branches of
        // onPurchasesUpdated set it back to false.
        AppController.isForeground = true;
        if (billingClient != null && billingClient.isReady()) {
            restoreInAppPurchases();
        } else {
            connectBillingForInApp(sku);
        }
    }

    /**
     * Subscription counterpart of startInAppPurchase. Either path ends in onSubsHistoryResult,
     * which registers when a subscription exists and otherwise launches the billing flow for
     * selectedSku.
     */
    private void startSubsPurchase(String sku) {
        AppController.isForeground = true;
        if (billingClient != null && billingClient.isReady()) {
            restoreSubsPurchases(sku);
        } else {
            connectBillingForSubs(sku);
        }
    }

    /**
     * Launches the billing flow for the first SkuDetails returned, which is the single selectedSku
     * that querySubsSkuDetails asked for. An empty or null list starts nothing and shows nothing.
     */
    private void onSubsSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
        Log.e("LoginActivity", "onSkuDetailsResponse: ");
        if (list != null && list.size() > 0) {
            BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
            params.setSkuDetails(list.get(0));
            try {
                // Exceptions from launchBillingFlow are only printed. The outcome of a flow that
                // does start arrives later in onPurchasesUpdated.
                billingClient.launchBillingFlow(this, params.build());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Asks for details of both yearly subscription IDs only to show their prices.
     * onSubsSkuResponse writes those prices into the plan cards.
     */
    private void querySkuDetailsSubs() {
        List<String> skuList = new ArrayList<>();
        skuList.add("pd_1_device");
        skuList.add("pd_3_device");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType("subs");

        billingClient.querySkuDetailsAsync(params.build(), (billingResult, list) ->
                onSubsSkuResponse(billingResult, list));
    }

    // Google Sign-In

    private void onGoogleLoginClicked(GoogleSignInAccount account, View view) {
        // An empty selectedSku with needsPlanCheck true means GoogleTokenTask registers only if a
        // purchase token is already known; otherwise it starts no purchase at all.
        needsPlanCheck = true;
        selectedSku = "";
        // The account is the one read once in onCreate. When it is non-null, it is signed out
        // before a fresh sign-in intent is launched.
        if (account != null) googleSignInClient.signOut();
        startGoogleSignIn();
    }

    private void startGoogleSignIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // Request code 123 is also used for the consent intent that GoogleTokenTask may launch, so
        // onActivityResult sends both results to handleSignInResult.
        startActivityForResult(signInIntent, 123);
    }

    /**
     * True when a stored purchase token for the chosen SKU should be used instead of starting a
     * purchase. The click handlers set it, and GoogleTokenTask.onPostExecute reads it.
     */
    boolean needsPlanCheck = false;
    /**
     * Token of the purchase to register. It is set by the history handlers, by handlePurchase, or
     * from purchaseTokens, and it is sent as purchase_token.
     */
    String purchaseToken = "";
    /**
     * Purchase time in epoch milliseconds, kept as a decimal string. registerDeviceOnServer parses
     * it with Long.parseLong, so it must hold a number before registration.
     */
    String purchaseTime = "";
    /**
     * SKU chosen by the last click. Empty means a plain Google login. It decides which purchase
     * flow starts, which history record handlePurchase accepts, and how long the expiry date sent
     * to the server is.
     */
    String selectedSku = "";

    // REST CALLS

    private void registerDeviceOnServer() {
        // Sends the Google token, FCM token, stored device serial and purchase data to
        // googleLogin. On success it saves the returned tokens and profile fields, reports the FCM
        // token and navigates on. On an error status it shows a dialog chosen from the server's
        // message.
        try {
            if (NetworkUtils.isNetworkAvailable(appContext)) {
                // When this method already runs on the main thread, runOnUiThread runs the dialog
                // setup immediately, so progressDialog points at the new dialog before the
                // response callback cancels it.
                runOnUiThread(this::showPleaseWaitDialogCtx);
                // Uses the V2 client, as the profile lookup does; the forgot-password call uses
                // createClient instead.
                ApiService apiService = ApiClient.createClientV2().create(ApiService.class);
                JsonObject reqObj = new JsonObject();
                reqObj.addProperty("google_access_token", googleAccessToken);
                reqObj.addProperty("device_gcm_token", AppController.getPrefString(appContext, "firebase_token"));
                reqObj.addProperty("device_serial_number", AppController.getPrefString(appContext, "device_serial_number"));
                reqObj.addProperty("purchase_token", purchaseToken);

                Calendar calendar = Calendar.getInstance();
                // An empty or non-numeric purchaseTime throws here. The outer catch only prints
                // it, and no request is sent.
                calendar.setTimeInMillis(Long.parseLong(purchaseTime));
                // Formats in the calendar's time zone, so purchase_time and expiration_date are
                // local calendar days.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                String purchaseDate = formatter.format(calendar.getTime());
                reqObj.addProperty("purchase_time", purchaseDate);

                // The expiry is the purchase day plus 3 years for pd_3_device, 1 year for
                // pd_1_device, and 10 years for anything else, including both one-time SKUs and an
                // empty selectedSku. For example, a pd_1_device purchase formatted as day D is
                // sent with an expiration_date one calendar year after D.
                if (!TextUtils.isEmpty(selectedSku) && selectedSku.equalsIgnoreCase("pd_3_device")) {
                    calendar.add(Calendar.YEAR, 3);
                } else if (!TextUtils.isEmpty(selectedSku) && selectedSku.equalsIgnoreCase("pd_1_device")) {
                    calendar.add(Calendar.YEAR, 1);
                } else {
                    calendar.add(Calendar.YEAR, 10);
                }

                String expiryDate = formatter.format(calendar.getTime());
                reqObj.addProperty("expiration_date", expiryDate);

                Call<JsonObject> call = apiService.googleLogin(reqObj);
                Log.e("url", call.request().toString());

                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // Retrofit on Android delivers enqueue callbacks on the main thread, so
                        // the dialog can be cancelled here directly.
                        progressDialog.cancel();
                        int code = response.code();
                        try {
                            // Only status 200 counts as success. A 200 body without a data key
                            // does nothing visible apart from closing the dialogs.
                            if (code == 200) {
                                String responseBody = response.body().toString();
                                Log.e("Response", response.body().toString());
                                JSONObject jsonObject = new JSONObject(responseBody);
                                if (AppStateUtils.hasJsonKey(jsonObject, "data")) {
                                    JSONObject dataObject = jsonObject.getJSONObject("data");
                                    // These two flags are written before any token field is
                                    // copied. onCreate reads is_logged_in to skip this screen on
                                    // the next start.
                                    AppController.setPrefBoolean(getApplicationContext(), "database_initialised_v1", false);
                                    AppController.setPrefBoolean(appContext, "is_logged_in", true);

                                    if (AppStateUtils.hasJsonKey(dataObject, "api_auth_token")) {
                                        // The same auth token is stored under three keys.
                                        // active_access_token is overwritten below if the data
                                        // object also carries its own active_access_token.
                                        AppController.setPrefString(appContext, "active_access_token", dataObject.getString("api_auth_token"));
                                        AppController.setPrefString(appContext, "token", dataObject.getString("api_auth_token"));
                                        AppController.setPrefString(appContext, "api_auth_token", dataObject.getString("api_auth_token"));
                                    }

                                    if (AppStateUtils.hasJsonKey(dataObject, "id")) {
                                        AppController.setPrefString(appContext, "id", dataObject.getString("id"));
                                    }
                                    if (AppStateUtils.hasJsonKey(dataObject, "device_user_name")) {
                                        AppController.setPrefString(appContext, "device_user_name", dataObject.getString("device_user_name"));
                                    }
                                    if (AppStateUtils.hasJsonKey(dataObject, "email")) {
                                        AppController.setPrefString(appContext, "email", dataObject.getString("email"));
                                    }
                                    if (AppStateUtils.hasJsonKey(dataObject, "profile_id")) {
                                        AppController.setPrefString(appContext, "profile_id", dataObject.getString("profile_id"));
                                    }
                                    if (AppStateUtils.hasJsonKey(dataObject, "active_access_token")) {
                                        AppController.setPrefString(appContext, "active_access_token", dataObject.getString("active_access_token"));
                                    }
                                    if (AppStateUtils.hasJsonKey(dataObject, "device_user_name")) {
                                        AppController.setPrefString(appContext, "device_user_name", dataObject.getString("device_user_name"));
                                    }
                                    if (AppStateUtils.hasJsonKey(dataObject, "expiration_date")) {
                                        // The server's expiration_date is kept as
                                        // plan_expiry_date, which may differ from the date
                                        // computed and sent above.
                                        AppController.setPrefString(appContext, "plan_expiry_date", dataObject.getString("expiration_date"));
                                    }
                                    // getString throws when api_auth_token is missing. That skips
                                    // updateFcmToken and navigateAfterLogin and lands in the catch
                                    // below, while the preferences already written stay in place.
                                    updateFcmToken(AppController.getPrefString(appContext, "firebase_token"), dataObject.getString("api_auth_token"));
                                    navigateAfterLogin();
                                }
                            } else {
                                // The error body is read once into errorMsg. The prefix of
                                // responseMessage picks the dialog: an invalid password gets an
                                // error dialog, a missing plan or the device limit gets the plan
                                // dialog, and any other message gets a generic error.
                                String errorMsg = response.errorBody().string();
                                Log.d("tag", "onResponse - Status : " + response.code());
                                Log.e("regErr->", " googleLogin : " + errorMsg);
                                TypeAdapter<JsonObject> gsonObj = new Gson().getAdapter(JsonObject.class);
                                if (response.errorBody() != null) {
                                    JsonObject tempError = gsonObj.fromJson(errorMsg);
                                    // A body without responseMessage makes get return null and
                                    // this call throw. The catch below prints it, and no dialog is
                                    // shown.
                                    String responseMessage = tempError.get("responseMessage").getAsString();

                                    if (responseMessage.startsWith("Invalid password")) {
                                        dialogHelper.showErrorDialog(appContext, responseMessage);
                                    } else if (responseMessage.startsWith("Please purchase plan")) {
                                        dialogHelper.showPlanDialog(appContext, responseMessage);
                                    } else if (responseMessage.startsWith("You can not add more device")) {
                                        dialogHelper.showPlanDialog(appContext, responseMessage);
                                    } else {
                                        dialogHelper.showErrorDialog(appContext, "Something went wrong. Please try again.");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The device dialog closes after every HTTP response, successful or not,
                        // so a failed registration sends the user back to the plan screen.
                        if (deviceDialog != null && deviceDialog.isShowing()) {
                            deviceDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // On a network failure only the wait dialog closes. The device dialog
                        // stays open and the user is not told.
                        progressDialog.cancel();
                        t.printStackTrace();
                    }
                });
            } else {
                dialogHelper.showErrorDialog(appContext, getResources().getString(R.string.no_internet));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the FCM token to the server by placing it and the auth token as path segments of the
     * URL given to fetchUrl. The response is only logged, so a failure here never blocks the
     * navigation that follows in registerDeviceOnServer.
     */
    private void updateFcmToken(final String fcmToken, String authToken) {
        try {
            String url = "https://cloud.app-vendor.example/api/v1/setdevicefcmcode/" + fcmToken + "/" + authToken;
            ApiService apiService = ApiClient.createClientV2().create(ApiService.class);
            Call<JsonObject> call = apiService.fetchUrl(url);

            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    Log.e("Login", "onResponse: updateFCMToken : ");
                    // A successful body and an error body are each just logged. Nothing is stored
                    // from this call.
                    if (response.body() != null) {
                        Log.e("Login", "onResponse: updateFCMToken : Body : " + response.body().toString());
                    } else {
                        if (response.errorBody() != null) {
                            try {
                                String errorResponse = response.errorBody().string();
                                Log.e("LoginActivity", "onResponse: updateFCMToken : Error : " + errorResponse);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Log.e("Login", "onFailure: ");
                    t.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks a purchase's JSON against its signature with PurchaseVerifier and the fixed key
     * string. An IOException counts as an invalid signature, so onPurchasesUpdated skips that
     * purchase.
     */
    private boolean verifyPurchaseSignature(String signedData, String signature) {
        try {
            return PurchaseVerifier.verifySignature("PLACE_YOUR_KEY_HERE", signedData, signature);
        } catch (IOException e) {
            Log.e("LoginActivity", "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Fetches an OAuth access token for the signed-in email off the main thread. Back on the main
     * thread, it then decides whether to register, look up profiles or start a purchase.
     */
    private class GoogleTokenTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            final String email = strings[0];
            // Requests profile and email scopes. The resulting token is what the server receives
            // as google_access_token.
            String scopes = "oauth2:profile email";
            String message;
            try {
                return GoogleAuthUtil.getToken(getApplicationContext(), email, scopes);
            } catch (IOException transientEx) {
                message = transientEx.getMessage();
            } catch (UserRecoverableAuthException e) {
                // The consent screen is started from the background thread. Its result returns
                // under request code 123, which runs sign-in handling and a new token task, while
                // this call still hands null to onPostExecute.
                startActivityForResult(e.getIntent(), 123);
                return null;
            } catch (GoogleAuthException e) {
                message = e.getMessage();
            }
            // Both IOException and GoogleAuthException end here with a null token, and
            // onPostExecute still runs its plan logic with googleAccessToken null.
            Log.e("LoginActivity", message);
            return null;
        }

        @Override
        protected void onPostExecute(String token) {
            super.onPostExecute(token);
            // Stored before any branch below, because registration and profile lookup both read
            // this field instead of taking the token as an argument.
            googleAccessToken = token;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // With needsPlanCheck set, a known purchase token is preferred in this order: the
            // in-memory purchaseToken, then the purchaseTokens entry for selectedSku, and a
            // purchase starts only when neither exists. Without needsPlanCheck, the purchase flow
            // for selectedSku starts directly.
            if (needsPlanCheck) {
                // Prefer in-memory purchase token for the currently selected SKU
                if (purchaseToken != null && !TextUtils.isEmpty(purchaseToken)) {
                    // A stored serial that is empty or the literal text null counts as absent. In
                    // that case fetchExistingProfiles asks the server for profiles, and the device
                    // dialog supplies a serial before registration.
                    if (!TextUtils.isEmpty(AppController.getPrefString(LoginActivity.this, "device_serial_number")) && !AppController.getPrefString(LoginActivity.this, "device_serial_number").equalsIgnoreCase("null")) {
                        registerDeviceOnServer();
                    } else {
                        fetchExistingProfiles();
                    }
                } else if (purchaseTokens != null && purchaseTokens.size() > 0) {
                    // For example, after a pd_3_device_onetime history record, a click on that
                    // one-time card finds its token here, copies it into purchaseToken and
                    // registers without a new purchase.
                    if (purchaseTokens.get(selectedSku) != null && !TextUtils.isEmpty(purchaseTokens.get(selectedSku))) {
                        purchaseToken = purchaseTokens.get(selectedSku);
                        if (!TextUtils.isEmpty(AppController.getPrefString(LoginActivity.this, "device_serial_number")) && !AppController.getPrefString(LoginActivity.this, "device_serial_number").equalsIgnoreCase("null")) {
                            registerDeviceOnServer();
                        } else {
                            fetchExistingProfiles();
                        }
                    } else {
                        // If no token for this sku, start purchase for selectedSku
                        if (!TextUtils.isEmpty(selectedSku)) {
                            // Subscription IDs go to the subs flow and one-time IDs to the in-app
                            // flow, and any other non-empty SKU starts nothing. The same split is
                            // repeated in the two branches below.
                            if (selectedSku.equalsIgnoreCase("pd_1_device") || selectedSku.equalsIgnoreCase("pd_3_device")) {
                                startSubsPurchase(selectedSku);
                            }
                            if (selectedSku.equalsIgnoreCase("pd_1_device_onetime") || selectedSku.equalsIgnoreCase("pd_3_device_onetime")) {
                                startInAppPurchase(selectedSku);
                            }
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(selectedSku)) {
                        if (selectedSku.equalsIgnoreCase("pd_1_device") || selectedSku.equalsIgnoreCase("pd_3_device")) {
                            startSubsPurchase(selectedSku);
                        }
                        if (selectedSku.equalsIgnoreCase("pd_1_device_onetime") || selectedSku.equalsIgnoreCase("pd_3_device_onetime")) {
                            startInAppPurchase(selectedSku);
                        }
                    }
                }
            } else {
                // Reached from the main-screen buttons, or from a card whose SKU has no stored
                // token. For example, a first click on the one-device yearly card comes here and
                // calls startSubsPurchase, whose history check can still find an earlier
                // subscription and register instead of buying.
                if (!TextUtils.isEmpty(selectedSku)) {
                    if (selectedSku.equalsIgnoreCase("pd_1_device") || selectedSku.equalsIgnoreCase("pd_3_device")) {
                        startSubsPurchase(selectedSku);
                    }
                    if (selectedSku.equalsIgnoreCase("pd_1_device_onetime") || selectedSku.equalsIgnoreCase("pd_3_device_onetime")) {
                        startInAppPurchase(selectedSku);
                    }
                }
            }
        }
    }

    // Device Selection UI

    private void showDeviceSelectionDialog() {
        // Builds the full-screen device dialog from deviceProfiles and maxDevices. Picking a
        // listed profile reuses its serial; entering a name creates a new serial; at the device
        // limit, only the purchase-plan button is offered.
        deviceDialog = new AppCompatDialog(this);
        // Back cannot close this dialog. It closes only through a server response after
        // registration or through the purchase-plan button.
        deviceDialog.setCancelable(false);
        LayoutInflater li = LayoutInflater.from(this);
        View dialogView = li.inflate(R.layout.item_new_profile_list, null);
        deviceDialog.setContentView(dialogView);

        TextView device_info = deviceDialog.findViewById(R.id.tv_device_count);
        TextView tv_register_device = deviceDialog.findViewById(R.id.tv_register_device);
        LinearLayout ll_profile_list = deviceDialog.findViewById(R.id.ll_profile_list);
        LinearLayout ll_enter_device_name = deviceDialog.findViewById(R.id.ll_enter_device_name);
        LinearLayout ll_purchase_plan = deviceDialog.findViewById(R.id.ll_purchase_plan);

        deviceNameInput = deviceDialog.findViewById(R.id.et_device_name);
        Button btn_submit_device = deviceDialog.findViewById(R.id.btn_submit_device);
        Button btn_purchase_plan = deviceDialog.findViewById(R.id.btn_purchase_plan);
        RecyclerView deviceList = deviceDialog.findViewById(R.id.rv_device_list);

        GridLayoutManager layoutManager;
        // Tablets get a two-column grid and other devices a single column.
        if (AppStateUtils.isTablet(this)) {
            layoutManager = new GridLayoutManager(appContext, 2, RecyclerView.VERTICAL, false);
        } else {
            layoutManager = new GridLayoutManager(appContext, 1, RecyclerView.VERTICAL, false);
        }
        deviceList.setLayoutManager(layoutManager);

        // The profile list and the device count text appear only when the lookup returned at least
        // one profile. Otherwise the dialog offers only registration of a new device.
        if (deviceProfiles.size() > 0) {
            tv_register_device.setText("Add as new device");
            ll_profile_list.setVisibility(View.VISIBLE);
            device_info.setText(deviceProfiles.size() == 1 ? "1 device registered on this account" : "More than 1 device registered on this account");
            // The adapter reports selections back through onDeviceSelected, which receives the
            // list container so it can check that the container is visible.
            DeviceListAdapter adapter = new DeviceListAdapter(this, deviceProfiles,
                    (position, selectedProfile, isSelected) -> onDeviceSelected(ll_profile_list, position, selectedProfile, isSelected));
            deviceList.setAdapter(adapter);
        } else {
            ll_profile_list.setVisibility(View.GONE);
            tv_register_device.setText("Register your device");
        }

        // For example, with max_device 3 and three profiles, the name field is hidden and only the
        // purchase button remains, so no new device can be added. With max_device 0, this check is
        // skipped and the name field always shows.
        if (maxDevices > 0 && deviceProfiles.size() >= maxDevices) {
            ll_purchase_plan.setVisibility(View.VISIBLE);
            ll_enter_device_name.setVisibility(View.GONE);
        } else {
            ll_purchase_plan.setVisibility(View.GONE);
            ll_enter_device_name.setVisibility(View.VISIBLE);
        }

        btn_submit_device.setOnClickListener(view -> onSubmitDeviceName(ll_enter_device_name, view));

        btn_purchase_plan.setOnClickListener(view -> dismissAndOpenWebView(view));

        // A transparent window background and match-parent size let the layout draw its own card
        // over the whole screen.
        if (deviceDialog.getWindow() != null) {
            deviceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            deviceDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            deviceDialog.getWindow().setGravity(Gravity.CENTER);
        }
        deviceDialog.show();
    }

    /**
     * Handles a tap in the profile list. It keeps a single selected profile, stores that profile's
     * profile_id as the device serial and registers at once, so one tap both picks and submits.
     */
    private void onDeviceSelected(LinearLayout ll_profile_list, int position, AppEntry deviceProfile, boolean isSelected) {
        if (isSelected) {
            // The tapped entry is flagged first and every other entry is then cleared, keeping
            // exactly one selection in deviceProfiles.
            deviceProfiles.get(position).setSelected(true);
            for (int i = 0; i < deviceProfiles.size(); i++) {
                if (i != position) {
                    deviceProfiles.get(i).setSelected(false);
                }
            }
            if (deviceProfiles.size() > 0) {
                selectedDeviceId = deviceProfiles.get(position).getId();
                selectedDeviceSerial = deviceProfiles.get(position).getProfileId();
                // A profile whose server id is 0 or less is selected visually but never
                // registered.
                if (selectedDeviceId > 0) {
                    // A profile without a profile_id cannot serve as a serial, so the user is
                    // asked to pick another while the list is showing.
                    if (ll_profile_list.getVisibility() == View.VISIBLE && TextUtils.isEmpty(selectedDeviceSerial)) {
                        Toast.makeText(appContext, "Please select device from list.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The serial must be stored before registerDeviceOnServer runs, because that
                    // method reads it from preferences rather than from this field.
                    AppController.setPrefString(this, "device_serial_number", selectedDeviceSerial);
                    registerDeviceOnServer();
                }
            }
        }
    }

    /**
     * Builds a new device serial from the typed name and registers it. The name is only required
     * while the entry section is visible.
     */
    private void onSubmitDeviceName(LinearLayout ll_enter_device_name, View view) {
        if (ll_enter_device_name.getVisibility() == View.VISIBLE && TextUtils.isEmpty(deviceNameInput.getText().toString().trim())) {
            deviceNameInput.setError("Please enter device name");
        } else {
            selectedDeviceSerial = deviceNameInput.getText().toString().trim();
            // Spaces become underscores. For example, "Living Room" becomes Living_Room before the
            // suffix is added.
            if (selectedDeviceSerial.contains(" ")) {
                selectedDeviceSerial = selectedDeviceSerial.replace(" ", "_");
            }
            String serialNumber;
            if (!TextUtils.isEmpty(googleEmail)) {
                // With a signed-in email, the suffix is the 32-hex-digit MD5 of that email, so the
                // same name on the same account always gives the same serial, such as Living_Room_
                // followed by the digest.
                serialNumber = selectedDeviceSerial + "_" + md5Hex(googleEmail);
            } else {
                // Without an email, a 20-character random suffix from RandomStringGenerator is
                // used, so each submission gives a new serial.
                serialNumber = selectedDeviceSerial + "_" + new RandomStringGenerator(20).generate();
            }
            // Replaces any space that the appended suffix may have brought in, so the stored
            // serial never contains a space.
            if (serialNumber.contains(" ")) {
                serialNumber = serialNumber.replace(" ", "_");
            }
            AppController.setPrefString(appContext, "device_serial_number", serialNumber);
            registerDeviceOnServer();
        }
    }

    /**
     * Closes the device dialog before opening the purchase web view, so returning from that screen
     * shows the plan screen rather than the dialog.
     */
    private void dismissAndOpenWebView(View view) {
        deviceDialog.dismiss();
        Intent intent = new Intent(appContext, WebViewActivity.class);
        startActivity(intent);
    }

    /**
     * Returns the lowercase hex MD5 of the message. If the platform lacks MD5, it returns the
     * message unchanged.
     */
    private String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII addresses hash according to
            // that charset.
            md.update(message.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF turns a negative byte into 0 to 255, and the loop pads single
                // digits. For example, a byte of 10 gives "a", padded to "0a", so every byte adds
                // exactly two characters.
                String h = Integer.toHexString(0xFF & b);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                sb.append(h);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return message;
        }
    }

    // Forgot Password

    void showForgotPasswordDialog() {
        // Shows the forgot-password dialog and validates the address before sending it. Any
        // exception while building the dialog, including a missing window, is only printed, and
        // the dialog does not appear.
        try {
            forgotPasswordDialog = new AppCompatDialog(appContext);
            forgotPasswordDialog.setContentView(R.layout.forgot_password_popup);

            EditText email = forgotPasswordDialog.findViewById(R.id.ed_email);
            Button sendEmailButton = forgotPasswordDialog.findViewById(R.id.btn_send_email);

            sendEmailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // An empty field and a malformed address get different messages, and each
                    // keeps the dialog open with the field focused.
                    if (email.getText().toString().trim().length() == 0) {
                        email.setError(getResources().getString(R.string.email_valid));
                        email.setFocusable(true);
                        email.requestFocus();
                    } else if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString().trim()).matches()) {
                        email.setError(getResources().getString(R.string.email_valid_required));
                        email.setFocusable(true);
                        email.requestFocus();
                    } else {
                        // The dialog is dismissed as soon as the request is queued. Results appear
                        // later as a separate message from sendForgotPasswordEmail.
                        sendForgotPasswordEmail(email);
                        forgotPasswordDialog.dismiss();
                    }
                }
            });
            forgotPasswordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            forgotPasswordDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            forgotPasswordDialog.getWindow().setGravity(Gravity.CENTER);
            forgotPasswordDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the email to forgotPassword through the V1 client and shows the server's message.
     * Without a network connection, nothing is sent and nothing is shown.
     */
    private void sendForgotPasswordEmail(final EditText email) {
        try {
            if (NetworkUtils.isNetworkAvailable(appContext)) {
                progressDialog = new ProgressDialog(appContext);
                progressDialog.setMessage("Please wait");
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
                ApiService apiService = ApiClient.createClient().create(ApiService.class);
                JsonObject object = new JsonObject();
                object.addProperty("email", email.getText().toString().trim());
                Call<JsonObject> call = apiService.forgotPassword(object);
                Log.e("url", call.request().toString());
                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        progressDialog.cancel();
                        if (response.code() == 200) {
                            String respCounter = response.body().toString();
                            Log.e("respCounter", response.body().toString());
                            try {
                                JSONObject jsonObject = new JSONObject(respCounter);
                                int status = jsonObject.getInt("status");
                                // A status of 1 shows nothing. Any other status shows the server's
                                // responseMessage.
                                if (status != 1) {
                                    DialogHelper.showMessage(appContext, jsonObject.getString("responseMessage"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                String errorMsg = response.errorBody().string();
                                Log.d("tag", "onResponse - Status : " + response.code());
                                Log.e("regErr->", " forgotPassword : " + errorMsg);
                                TypeAdapter<JsonObject> gsonObj = new Gson().getAdapter(JsonObject.class);
                                if (response.errorBody() != null) {
                                    JsonObject tempError = gsonObj.fromJson(errorMsg);
                                    // Concatenating the Gson element shows it in its JSON text
                                    // form, so a string message appears inside quotes.
                                    DialogHelper.showMessage(appContext, "" + tempError.get("responseMessage"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // A network failure only closes the wait dialog, without telling the user.
                        progressDialog.cancel();
                        t.printStackTrace();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The main-screen button starts the yearly subscription purchase without checking stored
     * tokens, because needsPlanCheck false sends GoogleTokenTask straight to startSubsPurchase.
     */
    private void onOneDeviceClicked(GoogleSignInAccount account, View view) {
        needsPlanCheck = false;
        selectedSku = "pd_1_device";
        if (account != null) googleSignInClient.signOut();
        startGoogleSignIn();
    }

    private void onThreeDeviceClicked(GoogleSignInAccount account, View view) {
        needsPlanCheck = false;
        selectedSku = "pd_3_device";
        if (account != null) googleSignInClient.signOut();
        startGoogleSignIn();
    }

    private void onOneDeviceOneTimeClicked(GoogleSignInAccount account, View view) {
        // needsPlanCheck becomes true only when purchaseTokens holds a non-empty token for this
        // SKU. For example, after in-app history recorded pd_1_device_onetime, a click registers
        // with that token instead of buying again.
        needsPlanCheck = purchaseTokens != null && purchaseTokens.size() > 0 &&
                purchaseTokens.get("pd_1_device_onetime") != null &&
                !TextUtils.isEmpty(purchaseTokens.get("pd_1_device_onetime"));
        selectedSku = "pd_1_device_onetime";
        if (account != null) googleSignInClient.signOut();
        startGoogleSignIn();
    }

    private void onThreeOneTimeClicked(GoogleSignInAccount account, View view) {
        needsPlanCheck = purchaseTokens != null && purchaseTokens.size() > 0 &&
                purchaseTokens.get("pd_3_device_onetime") != null &&
                !TextUtils.isEmpty(purchaseTokens.get("pd_3_device_onetime"));
        selectedSku = "pd_3_device_onetime";
        if (account != null) googleSignInClient.signOut();
        startGoogleSignIn();
    }

    /**
     * Same token check as the one-time cards, using the yearly subscription ID. Both yearly cards
     * are reached directly or through their buttons.
     */
    private void onOneDeviceSubsClicked(GoogleSignInAccount account, View view) {
        needsPlanCheck = purchaseTokens != null && purchaseTokens.size() > 0 &&
                purchaseTokens.get("pd_1_device") != null &&
                !TextUtils.isEmpty(purchaseTokens.get("pd_1_device"));
        selectedSku = "pd_1_device";
        if (account != null) googleSignInClient.signOut();
        startGoogleSignIn();
    }

    private void onThreeDeviceSubsClicked(GoogleSignInAccount account, View view) {
        needsPlanCheck = purchaseTokens != null && purchaseTokens.size() > 0 &&
                purchaseTokens.get("pd_3_device") != null &&
                !TextUtils.isEmpty(purchaseTokens.get("pd_3_device"));
        selectedSku = "pd_3_device";
        if (account != null) googleSignInClient.signOut();
        startGoogleSignIn();
    }

    /**
     * Same state as onGoogleLoginClicked. It belongs to the Google-login card, which onCreate and
     * every card-state method hide.
     */
    private void onGoogleOnlyClicked(GoogleSignInAccount account, View view) {
        needsPlanCheck = true;
        selectedSku = "";
        if (account != null) googleSignInClient.signOut();
        startGoogleSignIn();
    }

    /**
     * The plan buttons click their cards, so each button runs the card's handler with the same
     * token check.
     */
    private void onOneDeviceButtonClicked(View view) {
        oneDevicePlanCard.performClick();
    }

    private void onThreeDeviceButtonClicked(View view) {
        threeDevicePlanCard.performClick();
    }

    private void onOneDeviceOneTimeButtonClicked(View view) {
        oneDeviceOneTimeCard.performClick();
    }

    private void onThreeDeviceOneTimeButtonClicked(View view) {
        threeDeviceOneTimeCard.performClick();
    }

    /**
     * Starts the purchase web view from the activity context, so no new-task flag is needed.
     */
    private void openPurchaseWebView(View view) {
        Intent intent = new Intent(appContext, WebViewActivity.class);
        appContext.startActivity(intent);
    }

    private void onContactUsClicked(View view) {
        sendSupportEmail(this);
    }

    /**
     * Opens an email chooser addressed to support. The body is the app version plus device, root
     * and license details. If gathering those details throws, the mail is still offered, with only
     * the version or an empty body.
     */
    private void sendSupportEmail(Context context) {
        String emailText = null;
        try {
            RootBeer rootBeer = new RootBeer(context);
            // emailText first holds the version name. If a later step throws, that version name,
            // or null if this line itself failed, becomes the whole body.
            emailText = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            StringBuilder builder = new StringBuilder()
                    .append("\n\n-----------------------------\nPlease don't remove this information\n Device OS: Android \n Device OS version: ")
                    .append(Build.VERSION.RELEASE).append("\n App Version: ").append(emailText).append("\n Device Brand: ")
                    .append(Build.BRAND).append("\n Device Model: ").append(Build.MODEL)
                    .append("\n Device Manufacturer: ").append(Build.MANUFACTURER).append("\n Device License type : ");
            // DeviceStatus is initialised before getDeviceType is read for the license line.
            DeviceStatus.init();
            emailText = builder.append(DeviceStatus.getDeviceType()).append("\n Device rooted : ").append(rootBeer.isRooted() ? "Yes" : "No")
                    .append("\n Device License Activated : ")
                    .append(!KnoxPolicyManager.getInstance(context).resetStatusBarExpansion() ? "No" : "Yes").toString();
        } catch (Exception e) {
            // device details are best effort; the mail is offered either way
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{LicenseConstants.supportEmail});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, emailText);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.choose_email_client)));
    }

    private void onForgotPasswordClicked(View view) {
        showForgotPasswordDialog();
    }

    /**
     * Opens the privacy policy in Chrome when it is installed, and otherwise in any app that
     * handles the link. If neither exists, the error is only printed.
     */
    private void openPrivacyPolicy(View view) {
        String url = "https://www.app-vendor.example/privacy/";
        Intent privacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        privacyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            privacyIntent.setPackage("com.android.chrome");
            try {
                startActivity(privacyIntent);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
                // Clearing the package lets the system pick any browser when Chrome is missing.
                privacyIntent.setPackage(null);
                try {
                    startActivity(privacyIntent);
                } catch (ActivityNotFoundException e2) {
                    e2.printStackTrace();
                }
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            privacyIntent.setPackage(null);
            try {
                startActivity(privacyIntent);
            } catch (ActivityNotFoundException e2) {
                e2.printStackTrace();
            }
        }
    }

    // Lifecycle & purchase view updates

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Wires the views, sends an already logged-in user on by Knox and admin state, then sets
        // up click handlers and starts billing. finish() does not leave this method, so the wiring
        // and connectBilling below still run after a redirect.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Every later appContext use is this activity, which the dialogs and ProgressDialog need
        // as their window context.
        appContext = this;
        dialogHelper = new DialogHelper();
        forgotPassView = findViewById(R.id.forgot_pass);
        // These three links are wired before the exit_me check, so they exist even when the
        // activity closes right away.
        forgotPassView.setOnClickListener(this::onForgotPasswordClicked);

        contactUsView = findViewById(R.id.tv_contact_us);
        privacyPolicyView = findViewById(R.id.tv_privacy_policy);
        privacyPolicyView.setOnClickListener(this::openPrivacyPolicy);
        contactUsView.setOnClickListener(this::onContactUsClicked);
        purchaseView = (TextView) findViewById(R.id.tx_purchase);
        purchaseView.setPaintFlags(purchaseView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        purchaseView.setOnClickListener(this::openPurchaseWebView);

        // Both collections are created before any billing callback can run, since the history
        // handlers append to them without null checks.
        purchasedProductIds = new ArrayList<>();
        purchaseTokens = new HashMap<>();

        // An exit_me extra closes this screen before sign-in and billing are set up, so no billing
        // connection is made.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("exit_me")) {
            finish();
            return;
        }

        EditText userName = (EditText) findViewById(R.id.user_name);
        EditText password = (EditText) findViewById(R.id.password);
        loginButton = (Button) findViewById(R.id.login_btn);
        threeDeviceLoginButton = (Button) findViewById(R.id.login_btn_3_device);
        googleLoginButton = (Button) findViewById(R.id.google_login_btn);

        oneDevicePlanCard = (CardView) findViewById(R.id.cv_one_device_plan);
        threeDevicePlanCard = (CardView) findViewById(R.id.cv_three_device_plan);
        oneDeviceOneTimeCard = (CardView) findViewById(R.id.cv_one_device_one_time_plan);
        threeDeviceOneTimeCard = (CardView) findViewById(R.id.cv_three_device_one_time_plan);
        googleLoginCard = (CardView) findViewById(R.id.cv_google_login);

        supportDevicesText = (TextView) findViewById(R.id.tv_support_devices);
        oneDeviceText = (TextView) findViewById(R.id.tv_one_device);
        threeDeviceText = (TextView) findViewById(R.id.tv_three_device);
        oneDeviceOneTimeText = (TextView) findViewById(R.id.tv_one_device_one_time);
        threeDeviceOneTimeText = (TextView) findViewById(R.id.tv_three_device_one_time);

        onePlanPriceText = (TextView) findViewById(R.id.tv_one_plan_price);
        threePlanPriceText = (TextView) findViewById(R.id.tv_three_plan_price);
        oneTimePlanPriceText = (TextView) findViewById(R.id.tv_one_time_plan_price);
        threeOneTimePlanPriceText = (TextView) findViewById(R.id.tv_three_one_time_plan_price);

        oneDeviceButton = (Button) findViewById(R.id.btn_one_device);
        threeDeviceButton = (Button) findViewById(R.id.btn_three_device);
        oneDeviceOneTimeButton = (Button) findViewById(R.id.btn_one_device_one_time);
        threeDeviceOneTimeButton = (Button) findViewById(R.id.btn_three_device_one_time);

        // Requesting the email scope is needed because handleSignInResult proceeds only when the
        // account carries an email.
        GoogleSignInOptions.Builder gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        gso.requestEmail();
        googleSignInClient = GoogleSignIn.getClient(this, gso.build());
        // Read once. The click lambdas below capture this account, so they sign out whichever
        // account was cached when the screen opened.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        // Routing for an already logged-in user. Samsung devices with Knox go to MainActivity,
        // GetAdminActivity or LicenseManagerActivity depending on whether resetStatusBarExpansion
        // succeeds and whether the AdminReceiver admin is active. Devices without Samsung go to
        // MainActivity.
        if (AppController.getPrefBoolean(appContext, "is_logged_in")) {
            Intent intent;
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            // is_knox_activated 0 is the case where navigateAfterLogin has not stored a Knox
            // activation.
            if (AppController.getPrefInt(appContext, "is_knox_activated") == 0) {
                if (AppController.isSamsungDevice()) {
                    KnoxPolicyManager knoxPolicy = new KnoxPolicyManager(appContext);
                    if (knoxPolicy.isKnoxAvailable()) {
                        // A true result here means Knox works, so only the device-admin state
                        // decides between MainActivity and GetAdminActivity.
                        if (knoxPolicy.resetStatusBarExpansion()) {
                            DevicePolicyManager mDPM;
                            mDPM = (DevicePolicyManager) this.getSystemService(Context.DEVICE_POLICY_SERVICE);
                            ComponentName mAdmin = new ComponentName(appContext, AdminReceiver.class);
                            if (mDPM.isAdminActive(mAdmin)) {
                                intent = new Intent(appContext, MainActivity.class);
                            } else {
                                intent = new Intent(appContext, GetAdminActivity.class);
                            }
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            // is_knox_support is recorded as 0 whenever resetStatusBarExpansion
                            // fails on this path.
                            AppController.setPrefInt(appContext, "is_knox_support", 0);
                            Log.d("", "Getting admin permissions");
                            DevicePolicyManager mDPM;
                            mDPM = (DevicePolicyManager) this.getSystemService(Context.DEVICE_POLICY_SERVICE);
                            ComponentName mAdmin = new ComponentName(appContext, AdminReceiver.class);
                            if (!mDPM.isAdminActive(mAdmin)) {
                                Log.d("", "We need admin");
                                intent = new Intent(appContext, GetAdminActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            } else {
                                Log.d("", "We have admin");
                                // The singleton manager is asked again. Only when it also fails
                                // does LicenseManagerActivity open, and because finish() is not
                                // called, this screen stays beneath it.
                                if (KnoxPolicyManager.getInstance(appContext).resetStatusBarExpansion()) {
                                    if (mDPM.isAdminActive(mAdmin)) {
                                        intent = new Intent(appContext, MainActivity.class);
                                    } else {
                                        intent = new Intent(appContext, GetAdminActivity.class);
                                    }
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    intent = new Intent(getApplicationContext(), LicenseManagerActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                } else {
                    // Devices other than Samsung skip all Knox and admin checks. A Samsung device
                    // without Knox on this path is not redirected and stays on the login screen.
                    intent = new Intent(appContext, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            } else {
                // Knox was activated before. Success goes straight to MainActivity without an
                // admin check, and failure leads to the admin or license screens, both opened on
                // top of this one.
                if (AppController.isSamsungDevice()) {
                    KnoxPolicyManager knoxPolicy = new KnoxPolicyManager(appContext);
                    if (knoxPolicy.isKnoxAvailable()) {
                        if (knoxPolicy.resetStatusBarExpansion()) {
                            intent = new Intent(appContext, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            AppController.setPrefInt(appContext, "is_knox_support", 0);
                            Log.d("tag", "Getting admin permissions");
                            DevicePolicyManager mDPM;
                            mDPM = (DevicePolicyManager) this.getSystemService(Context.DEVICE_POLICY_SERVICE);
                            ComponentName mAdmin = new ComponentName(appContext, AdminReceiver.class);
                            if (!mDPM.isAdminActive(mAdmin)) {
                                Log.d("tag", "We need admin");
                                intent = new Intent(appContext, GetAdminActivity.class);
                                // Unlike the other branches, this opens GetAdminActivity without
                                // clearing the task and without finishing.
                                startActivity(intent);
                            } else {
                                Log.d("tag", "We have admin");
                                if (!KnoxPolicyManager.getInstance(appContext).resetStatusBarExpansion()) {
                                    intent = new Intent(getApplicationContext(), LicenseManagerActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            }
                        }
                    } else {
                        intent = new Intent(appContext, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    intent = new Intent(appContext, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        }

        // The FCM token arrives asynchronously into preferences. registerDeviceOnServer and
        // updateFcmToken read it from there, not from this task.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> onFcmTokenReceived(task));

        // All handlers below receive the account captured above, so each click signs out the same
        // cached account before starting sign-in.
        loginButton.setOnClickListener(v -> onOneDeviceClicked(account, v));
        threeDeviceLoginButton.setOnClickListener(v -> onThreeDeviceClicked(account, v));

        oneDevicePlanCard.setOnClickListener(v -> onOneDeviceSubsClicked(account, v));
        threeDevicePlanCard.setOnClickListener(v -> onThreeDeviceSubsClicked(account, v));

        oneDeviceOneTimeCard.setOnClickListener(v -> onOneDeviceOneTimeClicked(account, v));
        threeDeviceOneTimeCard.setOnClickListener(v -> onThreeOneTimeClicked(account, v));

        googleLoginCard.setOnClickListener(v -> onGoogleOnlyClicked(account, v));
        googleLoginButton.setOnClickListener(v -> onGoogleLoginClicked(account, v));

        oneDeviceButton.setOnClickListener(this::onOneDeviceButtonClicked);
        threeDeviceButton.setOnClickListener(this::onThreeDeviceButtonClicked);
        oneDeviceOneTimeButton.setOnClickListener(this::onOneDeviceOneTimeButtonClicked);
        threeDeviceOneTimeButton.setOnClickListener(this::onThreeDeviceOneTimeButtonClicked);

        // Default card state until billing history arrives. The four plan cards are shown and the
        // Google-login card is hidden.
        oneDevicePlanCard.setVisibility(View.VISIBLE);
        threeDevicePlanCard.setVisibility(View.VISIBLE);
        oneDeviceOneTimeCard.setVisibility(View.VISIBLE);
        threeDeviceOneTimeCard.setVisibility(View.VISIBLE);
        googleLoginCard.setVisibility(View.GONE);

        // Runs even for a logged-in user being redirected, since the routing above does not
        // return.
        connectBilling();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Finishes the activity when the first requested permission comes back as -1, which is
        // PackageManager.PERMISSION_DENIED. Other results and empty arrays are ignored.
        if (grantResults != null && grantResults.length > 0) {
            int result = grantResults[0];
            if (grantResults[0] == -1) {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 123 covers both the sign-in intent and the consent intent from GoogleTokenTask.
        // Other request codes are ignored.
        if (requestCode == 123) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * Takes the signed-in account from the result, shows a wait dialog and starts GoogleTokenTask
     * with the email. A cancelled or failed sign-in throws ApiException, which is only printed, so
     * the screen stays as it was.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // An account without an email stops here too, since the token request needs the email.
            if (account != null && account.getEmail() != null) {
                googleEmail = account.getEmail();
                progressDialog = new ProgressDialog(appContext);
                progressDialog.setMessage("Please wait");
                progressDialog.show();
                // onPostExecute of this task dismisses the wait dialog created just above.
                new GoogleTokenTask().execute(googleEmail);
            }
        } catch (ApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the current FCM token under firebase_token. A failed task leaves any earlier stored
     * token in place.
     */
    private void onFcmTokenReceived(Task<String> task) {
        if (!task.isSuccessful()) {
            Log.e("LoginActivity", "Fetching FCM registration token failed", task.getException());
            return;
        }
        String newToken = task.getResult();
        Log.e("newToken", newToken);
        AppController.setPrefString(this, "firebase_token", newToken);
    }

    /**
     * Saves the chosen SKU, purchase token and purchase time when they are non-empty, then picks
     * the next screen. MainActivity opens in a cleared task, except on Samsung devices with Knox
     * where resetStatusBarExpansion fails; there, admin or license screens open, or nothing opens
     * at all.
     */
    private void navigateAfterLogin() {
        if (!TextUtils.isEmpty(selectedSku)) {
            AppController.setPrefString(LoginActivity.this, "subscription_id", selectedSku);
        }
        if (!TextUtils.isEmpty(purchaseToken)) {
            AppController.setPrefString(LoginActivity.this, "purchase_token", purchaseToken);
        }
        if (!TextUtils.isEmpty(purchaseTime)) {
            AppController.setPrefString(LoginActivity.this, "purchase_time", purchaseTime);
        }

        Intent intent;
        // An earlier Knox activation skips every check. is_first_install is set to 1 on every path
        // that reaches MainActivity.
        if (AppController.getPrefInt(appContext, "is_knox_activated") == 1) {

            AppController.setPrefInt(appContext, "is_first_install", 1);
            intent = new Intent(appContext, MainActivity.class);

        } else {
            if (AppController.isSamsungDevice()) {
                KnoxPolicyManager knoxPolicy = new KnoxPolicyManager(appContext);
                if (knoxPolicy.isKnoxAvailable()) {
                    // Success here records Knox support as 1 and goes to MainActivity like the
                    // other main paths.
                    if (knoxPolicy.resetStatusBarExpansion()) {

                        AppController.setPrefInt(appContext, "is_first_install", 1);
                        AppController.setPrefInt(appContext, "is_knox_support", 1);
                        intent = new Intent(appContext, MainActivity.class);

                    } else {
                        AppController.setPrefInt(appContext, "is_knox_support", 0);
                        Log.d("tag", "Getting admin permissions");

                        DevicePolicyManager mDPM;
                        mDPM = (DevicePolicyManager) this.getSystemService(Context.DEVICE_POLICY_SERVICE);
                        ComponentName mAdmin = new ComponentName(appContext, AdminReceiver.class);

                        // Without an active admin, GetAdminActivity opens on top of this screen.
                        // With an admin, LicenseManagerActivity opens only if the singleton call
                        // also fails; otherwise no screen opens.
                        if (!mDPM.isAdminActive(mAdmin)) {
                            Log.d("tag", "We need admin");
                            intent = new Intent(appContext, GetAdminActivity.class);
                            startActivity(intent);
                        } else {
                            Log.d("tag", "We have admin");
                            if (!KnoxPolicyManager.getInstance(appContext).resetStatusBarExpansion()) {
                                intent = new Intent(getApplicationContext(), LicenseManagerActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }
                        // Returns early so the shared code below never runs with an unset intent.
                        // This screen is not finished on this path.
                        return;
                    }
                } else {

                    AppController.setPrefInt(appContext, "is_first_install", 1);
                    intent = new Intent(appContext, MainActivity.class);
                }
            } else {

                AppController.setPrefInt(appContext, "is_first_install", 1);
                intent = new Intent(appContext, MainActivity.class);
            }
        }
        // New task plus clear task removes this login screen from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the general billing connection at startup. It is skipped when a ready client already
     * exists. On success it loads subscription prices and history at once, and one-time prices and
     * history two seconds later.
     */
    private void connectBilling() {
        if (billingClient == null || !billingClient.isReady()) {
            BillingClient.Builder builder = BillingClient.newBuilder(this);
            builder.enablePendingPurchases();
            builder.setListener(this);
            billingClient = builder.build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    runOnUiThread(() -> Log.e("LoginActivity", "onBillingSetupFinished: "));

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        runOnUiThread(() -> Log.e("LoginActivity", "onBillingSetupFinished: BillingClient.BillingResponseCode.OK"));
                        // Subscription history goes first, and its handler appends subscription
                        // IDs to purchasedProductIds.
                        refreshSubscriptions();
                        // The in-app handler reads subscription IDs from purchasedProductIds to
                        // style the yearly cards, so the delay gives the subscription handler time
                        // to run first. Nothing else orders the two.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> refreshAfterConnect(), 2000);
                    }
                }

                private void refreshAfterConnect() {
                    refreshPurchases();
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // A disconnect is only logged. No reconnect is attempted here.
                    runOnUiThread(() -> Log.e("LoginActivity", "onBillingServiceDisconnected: "));
                }
            });
        }
    }

    /**
     * Always builds and connects a new client, replacing any existing one. On success it loads
     * one-time prices, then either restores history for a purchase when sku is non-empty or only
     * updates the card state. Setup failures show a toast.
     */
    private void connectBillingForInApp(String sku) {
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.e("LoginActivity", "onBillingSetupFinished: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (billingClient.isReady()) {
                        // Prices are requested on every connection so the one-time cards show
                        // current amounts before any purchase flow.
                        querySkuDetailsInApp();
                        // A non-empty sku means a purchase was requested, so restoreInAppPurchases
                        // may register or launch the flow. An empty sku, from refreshPurchases,
                        // only refreshes the cards.
                        if (!TextUtils.isEmpty(sku)) {
                            restoreInAppPurchases();
                        } else {
                            queryInAppPurchaseHistory();
                        }
                    } else {
                        runOnUiThread(() -> showNotReadyToast());
                    }
                } else {
                    runOnUiThread(() -> showConnectFailedToast());
                }
            }

            private void showNotReadyToast() {
                Toast.makeText(appContext, "Billing client not ready", Toast.LENGTH_SHORT).show();
            }

            private void showConnectFailedToast() {
                Toast.makeText(appContext, "Failed to connect billing", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onBillingServiceDisconnected() {
                runOnUiThread(() -> showDisconnectedToast());
            }

            private void showDisconnectedToast() {
                Toast.makeText(appContext, "You are disconnect from billing", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Subscription twin of connectBillingForInApp. It always builds a new client, loads yearly
     * prices, and then either restores history for a purchase or only updates the cards.
     */
    private void connectBillingForSubs(String sku) {
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.e("LoginActivity", "onBillingSetupFinished: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (billingClient.isReady()) {
                        querySkuDetailsSubs();
                        if (!TextUtils.isEmpty(sku)) {
                            restoreSubsPurchases(sku);
                        } else {
                            querySubsPurchaseHistory();
                        }
                    } else {
                        runOnUiThread(() -> showNotReadyToast());
                    }
                } else {
                    runOnUiThread(() -> showConnectFailedToast());
                }
            }

            private void showNotReadyToast() {
                Toast.makeText(appContext, "Billing client not ready", Toast.LENGTH_SHORT).show();
            }

            private void showConnectFailedToast() {
                Toast.makeText(appContext, "Failed to connect billing", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onBillingServiceDisconnected() {
                runOnUiThread(() -> showDisconnectedToast());
            }

            private void showDisconnectedToast() {
                Toast.makeText(appContext, "You are disconnect from billing", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reuses an existing client even if it is not ready; only a null client leads to a new
     * connection. Called two seconds after connectBilling succeeds.
     */
    private void refreshPurchases() {
        if (this.billingClient != null) {
            querySkuDetailsInApp();
            queryInAppPurchaseHistory();
        } else {
            connectBillingForInApp("");
        }
    }

    /**
     * Same as refreshPurchases, for the subscription prices and history.
     */
    private void refreshSubscriptions() {
        if (this.billingClient != null) {
            querySkuDetailsSubs();
            querySubsPurchaseHistory();
        } else {
            connectBillingForSubs("");
        }
    }

    /**
     * Starts the purchase-time subscription check. The sku argument is not passed on;
     * onSubsHistoryResult and querySubsSkuDetails use selectedSku. The list collects the product
     * IDs seen in this one query.
     */
    private void restoreSubsPurchases(String sku) {
        List<String> purchases = new ArrayList<>();
        billingClient.queryPurchaseHistoryAsync("subs", (billingResult, pHistory) -> onSubsHistoryResult(purchases, billingResult, pHistory));
    }

    /**
     * Purchase-time history check for one-time products. onInAppHistoryResultOne either registers
     * with a found token or launches the flow for selectedSku.
     */
    private void restoreInAppPurchases() {
        List<String> purchases = new ArrayList<>();
        billingClient.queryPurchaseHistoryAsync("inapp", (billingResult, pHistory) -> onInAppHistoryResultOne(purchases, billingResult, pHistory));
    }

    /**
     * Display-only one-time history query. Its handler fills purchaseTokens and
     * purchasedProductIds and restyles the cards, but never registers or buys.
     */
    private void queryInAppPurchaseHistory() {
        List<String> purchases = new ArrayList<>();
        billingClient.queryPurchaseHistoryAsync("inapp", (billingResult, pHistory) -> onInAppHistoryResult(purchases, billingResult, pHistory));
    }

    /**
     * Display-only subscription history query. Unlike the in-app one, its handler also sets
     * purchaseToken and purchaseTime.
     */
    private void querySubsPurchaseHistory() {
        List<String> purchases = new ArrayList<>();
        billingClient.queryPurchaseHistoryAsync("subs", (billingResult, pHistory) -> onSubsHistoryResultProcessed(purchases, billingResult, pHistory));
    }

    /**
     * Reads one-time purchase history to fill purchaseTokens and purchasedProductIds and to style
     * the cards. A failed or null result resets the one-time cards through showProductListEmpty.
     */
    private void onInAppHistoryResult(List<String> purchases, BillingResult billingResult, List<PurchaseHistoryRecord> pHistory) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && pHistory != null) {
            boolean isItemSubscribed = false;
            for (PurchaseHistoryRecord purchaseHistoryRecord : pHistory) {
                Log.e("LoginActivity", "queryPurchaseHistoryAsync : " + new Gson().toJson(purchaseHistoryRecord));
                // Records with empty JSON, or JSON that fails to parse, are skipped. A record
                // whose JSON lacks productId is ignored entirely.
                if (!TextUtils.isEmpty(purchaseHistoryRecord.getOriginalJson())) {
                    try {
                        Log.e("LoginActivity", "onBillingSetupFinished: Purchase JSON " + purchaseHistoryRecord.getOriginalJson());
                        JSONObject jsonObject = new JSONObject(purchaseHistoryRecord.getOriginalJson());
                        if (AppStateUtils.hasJsonKey(jsonObject, "productId")) {
                            if (jsonObject.getString("productId").equalsIgnoreCase("pd_3_device_onetime")) {
                                Log.e("LoginActivity", "fetchProductsList: Found 3 device 1 time pd_3_device_onetime");
                                String purchaseCode = purchaseHistoryRecord.getPurchaseToken();
                                String purchaseTime = String.valueOf(purchaseHistoryRecord.getPurchaseTime());
                                // Only the time is kept here. This path never sets purchaseToken;
                                // GoogleTokenTask takes the token from purchaseTokens instead.
                                this.purchaseTime = purchaseTime;
                                runOnUiThread(() -> showThreeOneTimePurchasedBtn());
                            }
                            if (jsonObject.getString("productId").equalsIgnoreCase("pd_1_device_onetime")) {
                                Log.e("LoginActivity", "fetchProductsList: Found 1 device 1 time pd_1_device_onetime");
                                String purchaseCode = purchaseHistoryRecord.getPurchaseToken();
                                String purchaseTime = String.valueOf(purchaseHistoryRecord.getPurchaseTime());
                                this.purchaseTime = purchaseTime;
                                runOnUiThread(() -> showOneTimeOneDevicePurchasedBtn());
                            }
                            // Every record with a productId is recorded, whatever its ID. A later
                            // record for the same ID replaces the token in purchaseTokens.
                            purchases.add(jsonObject.getString("productId"));
                            purchasedProductIds.add(jsonObject.getString("productId"));
                            purchaseTokens.put(jsonObject.getString("productId"), purchaseHistoryRecord.getPurchaseToken());
                            isItemSubscribed = true;
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // Styles the yearly cards from subscription IDs that the subscription handler may have
            // added earlier. When the list holds only one-time IDs, the yearly cards show their
            // buy state, and when it is empty nothing changes.
            if (purchasedProductIds != null && purchasedProductIds.size() > 0) {
                if (purchasedProductIds.contains("pd_1_device")) {
                    runOnUiThread(() -> showOneDeviceSubsFoundAlt());
                }
                if (purchasedProductIds.contains("pd_3_device")) {
                    runOnUiThread(() -> showThreeDeviceSubsFound());
                }
                if (!purchasedProductIds.contains("pd_1_device") && !purchasedProductIds.contains("pd_3_device")) {
                    runOnUiThread(() -> showYearlyPlansAvailable());
                }
            }

            // True when any record had a productId. An OK result with no usable records ends in
            // showProductNotFound.
            if (isItemSubscribed) {
                Log.e("LoginActivity", "fetchProductsList: Product FOUND");

                // When both one-time products exist, the three-device method runs second and hides
                // the one-device one-time card, leaving only the three-device card.
                if (purchases.contains("pd_1_device_onetime")) {
                    runOnUiThread(() -> showOneTimeOneDevicePurchased());
                }
                if (purchases.contains("pd_3_device_onetime")) {
                    runOnUiThread(() -> showThreeOneTimePurchased());
                }
                if (!purchases.contains("pd_1_device_onetime") && !purchases.contains("pd_3_device_onetime")) {
                    runOnUiThread(() -> showNoOneTimeDevice());
                }
            } else {
                runOnUiThread(() -> showProductNotFound());
            }
        } else {
            runOnUiThread(() -> showProductListEmpty());
        }
    }

    /**
     * Resets both one-time cards to their buy state, with prices and plain titles. Used when
     * history has products but none are one-time.
     */
    private void showNoOneTimeDevice() {
        Log.e("LoginActivity", "fetchProductsList: No One Time Device Found ");
        oneDeviceOneTimeCard.setVisibility(View.VISIBLE);
        threeDeviceOneTimeCard.setVisibility(View.VISIBLE);
        googleLoginCard.setVisibility(View.GONE);

        oneDeviceOneTimeButton.setText(getResources().getString(R.string.buy));
        threeDeviceOneTimeButton.setText(getResources().getString(R.string.buy));

        oneDeviceOneTimeCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightPrimary));
        threeDeviceOneTimeCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightPrimary));

        oneDeviceOneTimeButton.setBackground(getResources().getDrawable(R.drawable.bg_blue_button));
        threeDeviceOneTimeButton.setBackground(getResources().getDrawable(R.drawable.bg_blue_button));

        oneTimePlanPriceText.setVisibility(View.VISIBLE);
        threeOneTimePlanPriceText.setVisibility(View.VISIBLE);

        threeDeviceOneTimeText.setText("Three Device - One Time Plan");
        oneDeviceOneTimeText.setText("One Device - One Time Plan");
    }

    /**
     * Purchase-time one-time history check. If any product is found, it registers or looks up
     * profiles using the chosen token. Otherwise, including a failed query, it asks for the SKU
     * details of selectedSku to launch the purchase.
     */
    private void onInAppHistoryResultOne(List<String> purchases, BillingResult billingResult, List<PurchaseHistoryRecord> pHistory) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && pHistory != null) {
            boolean isItemSubscribed = false;
            for (PurchaseHistoryRecord purchaseHistoryRecord : pHistory) {
                Log.e("LoginActivity", "queryPurchaseHistoryAsync : " + new Gson().toJson(purchaseHistoryRecord));
                if (!TextUtils.isEmpty(purchaseHistoryRecord.getOriginalJson())) {
                    try {
                        Log.e("LoginActivity", "onBillingSetupFinished: Purchase JSON " + purchaseHistoryRecord.getOriginalJson());
                        JSONObject jsonObject = new JSONObject(purchaseHistoryRecord.getOriginalJson());
                        if (AppStateUtils.hasJsonKey(jsonObject, "productId")) {
                            // pd_3_device_onetime always takes the token. pd_1_device_onetime
                            // takes it only if no pd_3 record came before, so the three-device
                            // purchase wins in either order: records [pd_3, pd_1] keep the pd_3
                            // token, and [pd_1, pd_3] overwrite pd_1 with pd_3.
                            if (jsonObject.getString("productId").equalsIgnoreCase("pd_3_device_onetime")) {
                                purchaseToken = purchaseHistoryRecord.getPurchaseToken();
                                purchaseTime = String.valueOf(purchaseHistoryRecord.getPurchaseTime());
                            }
                            if (jsonObject.getString("productId").equalsIgnoreCase("pd_1_device_onetime") && !purchases.contains("pd_3_device_onetime")) {
                                purchaseToken = purchaseHistoryRecord.getPurchaseToken();
                                purchaseTime = String.valueOf(purchaseHistoryRecord.getPurchaseTime());
                            }
                            purchases.add(jsonObject.getString("productId"));
                            isItemSubscribed = true;
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // Any record with a productId counts, even one whose ID is neither one-time SKU. In
            // that case purchaseToken keeps whatever value it had before.
            if (isItemSubscribed) {
                if (!TextUtils.isEmpty(AppController.getPrefString(this, "device_serial_number")) && !AppController.getPrefString(this, "device_serial_number").equalsIgnoreCase("null")) {
                    registerDeviceOnServer();
                } else {
                    fetchExistingProfiles();
                }
                return;
            }
        }
        // Reached when the query failed, the history was empty or no record had a productId. A new
        // purchase of selectedSku then starts.
        queryInAppSkuDetails();
    }

    /**
     * Requests details for selectedSku alone. onSubsSkuDetailsResponse launches the billing flow
     * with the first result, so an empty selectedSku results in no flow.
     */
    private void querySubsSkuDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add(selectedSku);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType("subs");

        billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> onSubsSkuDetailsResponse(billingResult, skuDetailsList));
    }

    /**
     * Display-only price request for both one-time SKUs. The result fills the one-time price
     * texts.
     */
    private void querySkuDetailsInApp() {
        List<String> skuList = new ArrayList<>();
        skuList.add("pd_1_device_onetime");
        skuList.add("pd_3_device_onetime");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType("inapp");

        billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> onInAppSkuResponse(billingResult, skuDetailsList));
    }

    /**
     * Subscription form of onInAppHistoryResultOne. pd_3_device takes the token first, pd_1_device
     * only when no pd_3_device was seen, and a purchase of selectedSku starts when nothing usable
     * is found.
     */
    private void onSubsHistoryResult(List<String> purchases, BillingResult billingResult, List<PurchaseHistoryRecord> pHistory) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && pHistory != null) {
            boolean isItemSubscribed = false;
            for (PurchaseHistoryRecord purchaseHistoryRecord : pHistory) {
                Log.e("LoginActivity", "queryPurchaseHistoryAsync : " + new Gson().toJson(purchaseHistoryRecord));
                if (!TextUtils.isEmpty(purchaseHistoryRecord.getOriginalJson())) {
                    try {
                        Log.e("LoginActivity", "onBillingSetupFinished: Purchase JSON " + purchaseHistoryRecord.getOriginalJson());
                        JSONObject jsonObject = new JSONObject(purchaseHistoryRecord.getOriginalJson());
                        if (AppStateUtils.hasJsonKey(jsonObject, "productId")) {
                            if (jsonObject.getString("productId").equalsIgnoreCase("pd_3_device")) {
                                purchaseToken = purchaseHistoryRecord.getPurchaseToken();
                                purchaseTime = String.valueOf(purchaseHistoryRecord.getPurchaseTime());
                            }
                            // For example, records [pd_1_device, pd_3_device] set the pd_1 token
                            // and then overwrite it with pd_3, while [pd_3_device, pd_1_device]
                            // keep pd_3.
                            if (jsonObject.getString("productId").equalsIgnoreCase("pd_1_device") && !purchases.contains("pd_3_device")) {
                                purchaseToken = purchaseHistoryRecord.getPurchaseToken();
                                purchaseTime = String.valueOf(purchaseHistoryRecord.getPurchaseTime());
                            }
                            purchases.add(jsonObject.getString("productId"));
                            isItemSubscribed = true;
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            if (isItemSubscribed) {
                if (!TextUtils.isEmpty(AppController.getPrefString(this, "device_serial_number")) && !AppController.getPrefString(this, "device_serial_number").equalsIgnoreCase("null")) {
                    registerDeviceOnServer();
                } else {
                    fetchExistingProfiles();
                }
                return;
            }
        }
        // Runs after a failed query or an empty history, starting the subscription purchase flow
        // for selectedSku.
        querySubsSkuDetails();
    }

    /**
     * Requests details for selectedSku as an in-app product. onInAppSkuDetailsResponse launches
     * the flow with the first result.
     */
    private void queryInAppSkuDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add(selectedSku);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType("inapp");

        billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> onInAppSkuDetailsResponse(billingResult, skuDetailsList));
    }

    /**
     * Display-only subscription history handler. It fills purchaseTokens and purchasedProductIds,
     * sets purchaseToken and purchaseTime from the last matching record, and styles the yearly
     * cards. It then styles the one-time cards from whatever one-time IDs are already in
     * purchasedProductIds.
     */
    private void onSubsHistoryResultProcessed(List<String> purchases, BillingResult billingResult, List<PurchaseHistoryRecord> pHistory) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && pHistory != null) {
            boolean isItemSubscribed = false;
            for (PurchaseHistoryRecord purchaseHistoryRecord : pHistory) {
                Log.e("LoginActivity", "queryPurchaseHistoryAsync : " + new Gson().toJson(purchaseHistoryRecord));
                if (!TextUtils.isEmpty(purchaseHistoryRecord.getOriginalJson())) {
                    try {
                        Log.e("LoginActivity", "onBillingSetupFinished: Purchase JSON " + purchaseHistoryRecord.getOriginalJson());
                        JSONObject jsonObject = new JSONObject(purchaseHistoryRecord.getOriginalJson());
                        if (AppStateUtils.hasJsonKey(jsonObject, "productId")) {
                            if (jsonObject.getString("productId").equalsIgnoreCase("pd_3_device")) {
                                Log.e("LoginActivity", "fetchSubscriptionsList: Found 3 Device : pd_3_device");
                                String purchaseCode = purchaseHistoryRecord.getPurchaseToken();
                                String purchaseTime = String.valueOf(purchaseHistoryRecord.getPurchaseTime());
                                // Both subscription branches overwrite the token, so the last
                                // matching record in history order wins. This differs from
                                // onSubsHistoryResult, which prefers pd_3_device.
                                this.purchaseToken = purchaseCode;
                                this.purchaseTime = purchaseTime;
                                runOnUiThread(() -> showThreeDevicePurchasedBtn());
                            }
                            if (jsonObject.getString("productId").equalsIgnoreCase("pd_1_device")) {
                                Log.e("LoginActivity", "fetchSubscriptionsList: Found 1 Device : pd_1_device");
                                String purchaseCode = purchaseHistoryRecord.getPurchaseToken();
                                String purchaseTime = String.valueOf(purchaseHistoryRecord.getPurchaseTime());
                                this.purchaseToken = purchaseCode;
                                this.purchaseTime = purchaseTime;
                                runOnUiThread(() -> showOneDevicePurchasedBtn());
                            }
                            purchases.add(jsonObject.getString("productId"));
                            // These shared collections are read again by the in-app handler and by
                            // the card click handlers.
                            purchasedProductIds.add(jsonObject.getString("productId"));
                            purchaseTokens.put(jsonObject.getString("productId"), purchaseHistoryRecord.getPurchaseToken());
                            isItemSubscribed = true;
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            if (isItemSubscribed) {
                Log.e("LoginActivity", "fetchSubscriptionsList: Product Found");

                // When both subscriptions exist, the one-device method runs first and the
                // three-device method second, so the support text ends as three devices while both
                // yearly cards show as purchased.
                if (purchases.contains("pd_1_device")) {
                    runOnUiThread(() -> showOneDeviceSubsFound());
                }
                if (purchases.contains("pd_3_device")) {
                    runOnUiThread(() -> showThreeDeviceSubsFoundCtx());
                }
                if (!purchases.contains("pd_1_device") && !purchases.contains("pd_3_device")) {
                    runOnUiThread(() -> showNoSubsDevice());
                }
            } else {
                runOnUiThread(() -> showSubsProductNotFound());
            }
        } else {
            runOnUiThread(() -> showSubsListEmpty());
        }

        // Runs whatever the query result was. One-time IDs appear here only if in-app history was
        // already processed; otherwise this block is skipped on an empty list, or shows the buy
        // state when only subscription IDs exist.
        if (purchasedProductIds != null && purchasedProductIds.size() > 0) {
            if (purchasedProductIds.contains("pd_1_device_onetime")) {
                runOnUiThread(() -> showOneTimeOneDeviceSubsFound());
            }
            if (purchasedProductIds.contains("pd_3_device_onetime")) {
                runOnUiThread(() -> showThreeOneTimeSubsFound());
            }
            if (!purchasedProductIds.contains("pd_1_device_onetime") && !purchasedProductIds.contains("pd_3_device_onetime")) {
                runOnUiThread(() -> showNoOneTimeSubs());
            }
        }
    }

    /**
     * Marks the one-device one-time card as purchased, offers the three-device one-time card as an
     * upgrade, and hides the three login buttons.
     */
    private void showOneTimeOneDeviceSubsFound() {
        Log.e("LoginActivity", "fetchSubscriptionsList: subsIdList found 1 device 1 time pd_1_device_onetime");
        loginButton.setVisibility(View.GONE);
        threeDeviceLoginButton.setVisibility(View.GONE);
        googleLoginButton.setVisibility(View.GONE);

        oneDeviceOneTimeCard.setVisibility(View.VISIBLE);
        threeDeviceOneTimeCard.setVisibility(View.VISIBLE);
        googleLoginCard.setVisibility(View.GONE);

        oneDeviceOneTimeButton.setText(getResources().getString(R.string.start));
        oneDeviceOneTimeCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightGreen));
        oneDeviceOneTimeButton.setBackground(getResources().getDrawable(R.drawable.bg_green_button));
        oneTimePlanPriceText.setVisibility(View.GONE);
        oneDeviceOneTimeText.setText("One Device - One Time Plan (Purchased)");
        threeDeviceOneTimeText.setText("Three Device - One Time Plan (Upgrade)");
        supportDevicesText.setText("- Your subscription active for 1 device.");
    }

    /**
     * Leaves only the three-device one-time card visible, marked as purchased, and hides every
     * other card and login button.
     */
    private void showThreeOneTimeSubsFound() {
        Log.e("LoginActivity", "fetchSubscriptionsList: subsIdList found 3 device 1 time pd_3_device_onetime");
        loginButton.setVisibility(View.GONE);
        threeDeviceLoginButton.setVisibility(View.GONE);
        googleLoginButton.setVisibility(View.GONE);
        googleLoginCard.setVisibility(View.GONE);

        oneDevicePlanCard.setVisibility(View.GONE);
        threeDevicePlanCard.setVisibility(View.GONE);
        oneDeviceOneTimeCard.setVisibility(View.GONE);
        threeDeviceOneTimeCard.setVisibility(View.VISIBLE);

        threeDeviceOneTimeButton.setText(getResources().getString(R.string.start));
        threeDeviceOneTimeCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightGreen));
        threeDeviceOneTimeButton.setBackground(getResources().getDrawable(R.drawable.bg_green_button));
        threeOneTimePlanPriceText.setVisibility(View.GONE);
        threeDeviceOneTimeText.setText("Three Device - One Time Plan (Purchased)");
        supportDevicesText.setText("- Your subscription active for 3 device.");
    }

    /**
     * Resets both yearly cards to their buy state. Used when subscription history has products but
     * neither yearly ID.
     */
    private void showNoSubsDevice() {
        Log.e("LoginActivity", "fetchSubscriptionsList: id List not contain any device : ");
        oneDevicePlanCard.setVisibility(View.VISIBLE);
        threeDevicePlanCard.setVisibility(View.VISIBLE);
        googleLoginCard.setVisibility(View.GONE);
        oneDeviceButton.setText(getResources().getString(R.string.buy));
        threeDeviceButton.setText(getResources().getString(R.string.buy));

        oneDevicePlanCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightPrimary));
        threeDevicePlanCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightPrimary));

        oneDeviceButton.setBackground(getResources().getDrawable(R.drawable.bg_blue_button));
        threeDeviceButton.setBackground(getResources().getDrawable(R.drawable.bg_blue_button));

        onePlanPriceText.setVisibility(View.VISIBLE);
        threePlanPriceText.setVisibility(View.VISIBLE);

        threeDeviceText.setText("Three Device/Yearly Plan");
        oneDeviceText.setText("One Device/Yearly Plan");
    }

    /**
     * Same yearly buy state as showNoSubsDevice, used when the query returned no usable records.
     */
    private void showSubsProductNotFound() {
        Log.e("LoginActivity", "fetchSubscriptionsList: Is Product Not Found ");
        oneDevicePlanCard.setVisibility(View.VISIBLE);
        threeDevicePlanCard.setVisibility(View.VISIBLE);
        googleLoginCard.setVisibility(View.GONE);
        oneDeviceButton.setText(getResources().getString(R.string.buy));
        threeDeviceButton.setText(getResources().getString(R.string.buy));

        oneDevicePlanCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightPrimary));
        threeDevicePlanCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightPrimary));

        oneDeviceButton.setBackground(getResources().getDrawable(R.drawable.bg_blue_button));
        threeDeviceButton.setBackground(getResources().getDrawable(R.drawable.bg_blue_button));

        onePlanPriceText.setVisibility(View.VISIBLE);
        threePlanPriceText.setVisibility(View.VISIBLE);

        threeDeviceText.setText("Three Device/Yearly Plan");
        oneDeviceText.setText("One Device/Yearly Plan");
    }

    /**
     * Same yearly buy state, used when the subscription history query failed or returned null.
     */
    private void showSubsListEmpty() {
        Log.e("LoginActivity", "fetchSubscriptionsList: Product LIST Not Found : EMPTY");
        oneDevicePlanCard.setVisibility(View.VISIBLE);
        threeDevicePlanCard.setVisibility(View.VISIBLE);
        googleLoginCard.setVisibility(View.GONE);
        oneDeviceButton.setText(getResources().getString(R.string.buy));
        threeDeviceButton.setText(getResources().getString(R.string.buy));

        oneDevicePlanCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightPrimary));
        threeDevicePlanCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightPrimary));

        oneDeviceButton.setBackground(getResources().getDrawable(R.drawable.bg_blue_button));
        threeDeviceButton.setBackground(getResources().getDrawable(R.drawable.bg_blue_button));

        onePlanPriceText.setVisibility(View.VISIBLE);
        threePlanPriceText.setVisibility(View.VISIBLE);

        threeDeviceText.setText("Three Device/Yearly Plan");
        oneDeviceText.setText("One Device/Yearly Plan");
    }

    /**
     * Applies yearly prices on the UI thread. An empty or null list leaves the current price texts
     * unchanged.
     */
    private void onSubsSkuResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        Log.e("LoginActivity", "onSkuDetailsResponse: ");
        if (skuDetailsList != null && skuDetailsList.size() > 0) {
            runOnUiThread(() -> applySubsPrices(skuDetailsList));
        } else {
            Log.e("LoginActivity", "getSubscriptionDetails: No Sku Details Found");
        }
    }

    /**
     * Matches each returned SKU to its price text case-insensitively. An empty price clears the
     * text, and unknown SKUs are ignored.
     */
    private void applySubsPrices(List<SkuDetails> skuDetailsList) {
        for (int i = 0; i < skuDetailsList.size(); i++) {
            Log.e("LoginActivity", "getSubscriptionDetails: Sku : " + skuDetailsList.get(i).getSku());
            Log.e("LoginActivity", "getSubscriptionDetails: Price : " + skuDetailsList.get(i).getPrice());
            if (!TextUtils.isEmpty(skuDetailsList.get(i).getSku())) {
                if (skuDetailsList.get(i).getSku().equalsIgnoreCase("pd_1_device")) {
                    if (!TextUtils.isEmpty(skuDetailsList.get(i).getPrice())) {
                        onePlanPriceText.setText(skuDetailsList.get(i).getPrice());
                    } else {
                        onePlanPriceText.setText("");
                    }
                }
                if (skuDetailsList.get(i).getSku().equalsIgnoreCase("pd_3_device")) {
                    if (!TextUtils.isEmpty(skuDetailsList.get(i).getPrice())) {
                        threePlanPriceText.setText(skuDetailsList.get(i).getPrice());
                    } else {
                        threePlanPriceText.setText("");
                    }
                }
            }
        }
    }

    /**
     * One-time twin of onSubsSkuResponse, for the two one-time price texts.
     */
    private void onInAppSkuResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        Log.e("LoginActivity", "onSkuDetailsResponse: ");
        if (skuDetailsList != null && skuDetailsList.size() > 0) {
            runOnUiThread(() -> applyInAppPrices(skuDetailsList));
        } else {
            Log.e("LoginActivity", "getProductDetails: No Sku Details Found");
        }
    }

    /**
     * Same matching as applySubsPrices, applied to the one-time SKUs.
     */
    private void applyInAppPrices(List<SkuDetails> skuDetailsList) {
        for (int i = 0; i < skuDetailsList.size(); i++) {
            Log.e("LoginActivity", "getProductDetails: Sku : " + skuDetailsList.get(i).getSku());
            Log.e("LoginActivity", "getProductDetails: Price : " + skuDetailsList.get(i).getPrice());
            if (!TextUtils.isEmpty(skuDetailsList.get(i).getSku())) {
                if (skuDetailsList.get(i).getSku().equalsIgnoreCase("pd_1_device_onetime")) {
                    if (!TextUtils.isEmpty(skuDetailsList.get(i).getPrice())) {
                        oneTimePlanPriceText.setText(skuDetailsList.get(i).getPrice());
                    } else {
                        oneTimePlanPriceText.setText("");
                    }
                }
                if (skuDetailsList.get(i).getSku().equalsIgnoreCase("pd_3_device_onetime")) {
                    if (!TextUtils.isEmpty(skuDetailsList.get(i).getPrice())) {
                        threeOneTimePlanPriceText.setText(skuDetailsList.get(i).getPrice());
                    } else {
                        threeOneTimePlanPriceText.setText("");
                    }
                }
            }
        }
    }

    /**
     * Marks the one-device yearly card as purchased, offers the three-device card as an upgrade
     * and hides the login buttons. Called from the subscription history handler.
     */
    private void showOneDeviceSubsFound() {
        Log.e("LoginActivity", "fetchSubscriptionsList: id List contain 1 device : pd_1_device");
        loginButton.setVisibility(View.GONE);
        threeDeviceLoginButton.setVisibility(View.GONE);
        googleLoginButton.setVisibility(View.GONE);

        oneDevicePlanCard.setVisibility(View.VISIBLE);
        threeDevicePlanCard.setVisibility(View.VISIBLE);
        googleLoginCard.setVisibility(View.GONE);

        oneDevicePlanCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightGreen));
        oneDeviceButton.setText(getResources().getString(R.string.start));
        oneDeviceButton.setBackground(getResources().getDrawable(R.drawable.bg_green_button));
        onePlanPriceText.setVisibility(View.GONE);
        oneDeviceText.setText("One Device/Yearly Plan (Purchased)");
        threeDeviceText.setText("Three Device/Yearly Plan (Upgrade)");
        supportDevicesText.setText("- Your subscription active for 1 device.");
    }

    /**
     * Marks the three-device yearly card as purchased and sets the support text to three devices.
     * The one-device yearly card stays visible with its current styling.
     */
    private void showThreeDeviceSubsFoundCtx() {
        Log.e("LoginActivity", "fetchSubscriptionsList: id List contain 3 device : pd_3_device");
        loginButton.setVisibility(View.GONE);
        threeDeviceLoginButton.setVisibility(View.GONE);
        googleLoginButton.setVisibility(View.GONE);
        googleLoginCard.setVisibility(View.GONE);

        oneDevicePlanCard.setVisibility(View.VISIBLE);
        threeDevicePlanCard.setVisibility(View.VISIBLE);

        threeDeviceButton.setText(getResources().getString(R.string.start));
        threeDevicePlanCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightGreen));
        threeDeviceButton.setBackground(getResources().getDrawable(R.drawable.bg_green_button));
        threePlanPriceText.setVisibility(View.GONE);
        threeDeviceText.setText("Three Device/Yearly Plan (Purchased)");
        supportDevicesText.setText("- Your subscription active for 3 device.");
    }

    /**
     * Same effect as showThreeDeviceSubsFoundCtx, reached from the in-app history handler when
     * purchasedProductIds holds pd_3_device.
     */
    private void showThreeDeviceSubsFound() {
        Log.e("LoginActivity", "fetchProductsList: subsIdList : Found 3 device pd_3_device");
        loginButton.setVisibility(View.GONE);
        threeDeviceLoginButton.setVisibility(View.GONE);
        googleLoginButton.setVisibility(View.GONE);
        googleLoginCard.setVisibility(View.GONE);

        oneDevicePlanCard.setVisibility(View.VISIBLE);
        threeDevicePlanCard.setVisibility(View.VISIBLE);

        threeDeviceButton.setText(getResources().getString(R.string.start));
        threeDevicePlanCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightGreen));
        threeDeviceButton.setBackground(getResources().getDrawable(R.drawable.bg_green_button));
        threePlanPriceText.setVisibility(View.GONE);
        threeDeviceText.setText("Three Device/Yearly Plan (Purchased)");
        supportDevicesText.setText("- Your subscription active for 3 device.");
    }

    /**
     * Same effect again, reached from showProductListEmpty.
     */
    private void showThreeDeviceSubsFoundAlt() {
        Log.e("LoginActivity", "fetchProductsList: subsIdList : Three device Foundpd_3_device");
        loginButton.setVisibility(View.GONE);
        threeDeviceLoginButton.setVisibility(View.GONE);
        googleLoginButton.setVisibility(View.GONE);
        googleLoginCard.setVisibility(View.GONE);

        oneDevicePlanCard.setVisibility(View.VISIBLE);
        threeDevicePlanCard.setVisibility(View.VISIBLE);

        threeDeviceButton.setText(getResources().getString(R.string.start));
        threeDevicePlanCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightGreen));
        threeDeviceButton.setBackground(getResources().getDrawable(R.drawable.bg_green_button));
        threePlanPriceText.setVisibility(View.GONE);
        threeDeviceText.setText("Three Device/Yearly Plan (Purchased)");
        supportDevicesText.setText("- Your subscription active for 3 device.");
    }

    /**
     * Same effect as showOneDeviceSubsFound, reached from the in-app history handler.
     */
    private void showOneDeviceSubsFoundAlt() {
        Log.e("LoginActivity", "fetchProductsList: subsIdList : Found 1 device pd_1_device");
        loginButton.setVisibility(View.GONE);
        threeDeviceLoginButton.setVisibility(View.GONE);
        googleLoginButton.setVisibility(View.GONE);

        oneDevicePlanCard.setVisibility(View.VISIBLE);
        threeDevicePlanCard.setVisibility(View.VISIBLE);
        googleLoginCard.setVisibility(View.GONE);

        oneDeviceButton.setText(getResources().getString(R.string.start));
        oneDevicePlanCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightGreen));
        oneDeviceButton.setBackground(getResources().getDrawable(R.drawable.bg_green_button));
        onePlanPriceText.setVisibility(View.GONE);
        oneDeviceText.setText("One Device/Yearly Plan (Purchased)");
        threeDeviceText.setText("Three Device/Yearly Plan (Upgrade)");
        supportDevicesText.setText("- Your subscription active for 1 device.");
    }

    /**
     * Same effect as showOneDeviceSubsFound, reached from showProductListEmpty.
     */
    private void showOneDeviceYearlyFound() {
        Log.e("LoginActivity", "fetchProductsList: subsIdList : one device Foundpd_1_device");
        loginButton.setVisibility(View.GONE);
        threeDeviceLoginButton.setVisibility(View.GONE);
        googleLoginButton.setVisibility(View.GONE);

        oneDevicePlanCard.setVisibility(View.VISIBLE);
        threeDevicePlanCard.setVisibility(View.VISIBLE);
        googleLoginCard.setVisibility(View.GONE);

        oneDeviceButton.setText(getResources().getString(R.string.start));
        oneDevicePlanCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightGreen));
        oneDeviceButton.setBackground(getResources().getDrawable(R.drawable.bg_green_button));
        onePlanPriceText.setVisibility(View.GONE);
        oneDeviceText.setText("One Device/Yearly Plan (Purchased)");
        threeDeviceText.setText("Three Device/Yearly Plan (Upgrade)");
        supportDevicesText.setText("- Your subscription active for 1 device.");
    }

    /**
     * Yearly buy state reached from showProductListEmpty when the recorded IDs include no
     * subscription.
     */
    private void showNoYearlyPlan() {
        Log.e("LoginActivity", "fetchProductsList: subsIdList : No YEARLY Plan Found");
        oneDevicePlanCard.setVisibility(View.VISIBLE);
        threeDevicePlanCard.setVisibility(View.VISIBLE);
        googleLoginCard.setVisibility(View.GONE);
        oneDeviceButton.setText(getResources().getString(R.string.buy));
        threeDeviceButton.setText(getResources().getString(R.string.buy));

        oneDevicePlanCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightPrimary));
        threeDevicePlanCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightPrimary));

        oneDeviceButton.setBackground(getResources().getDrawable(R.drawable.bg_blue_button));
        threeDeviceButton.setBackground(getResources().getDrawable(R.drawable.bg_blue_button));

        onePlanPriceText.setVisibility(View.VISIBLE);
        threePlanPriceText.setVisibility(View.VISIBLE);

        threeDeviceText.setText("Three Device/Yearly Plan");
        oneDeviceText.setText("One Device/Yearly Plan");
    }

    /**
     * Per-record styling from the subscription history loop. It only recolours the card and hides
     * the price, leaving the titles and login buttons to the summary methods that follow.
     */
    private void showOneDevicePurchasedBtn() {
        oneDeviceButton.setText(getResources().getString(R.string.start));
        oneDeviceButton.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_green_button));
        oneDevicePlanCard.setCardBackgroundColor(ContextCompat.getColor(this, R.color.colorLightGreen));
        onePlanPriceText.setVisibility(View.GONE);
    }

    /**
     * Three-device form of showOneDevicePurchasedBtn.
     */
    private void showThreeDevicePurchasedBtn() {
        threeDeviceButton.setText(getString(R.string.start));
        threeDevicePlanCard.setCardBackgroundColor(ContextCompat.getColor(this, R.color.colorLightGreen));
        threeDeviceButton.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_green_button));
        threePlanPriceText.setVisibility(View.GONE);
    }

    /**
     * Yearly buy state reached from the in-app history handler when no subscription ID has been
     * recorded.
     */
    private void showYearlyPlansAvailable() {
        Log.e("LoginActivity", "fetchProductsList: subsIdList : Not Found any YEARLY device ");
        oneDevicePlanCard.setVisibility(View.VISIBLE);
        threeDevicePlanCard.setVisibility(View.VISIBLE);
        googleLoginCard.setVisibility(View.GONE);
        oneDeviceButton.setText(getResources().getString(R.string.buy));
        threeDeviceButton.setText(getResources().getString(R.string.buy));

        oneDevicePlanCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightPrimary));
        threeDevicePlanCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightPrimary));

        oneDeviceButton.setBackground(getResources().getDrawable(R.drawable.bg_blue_button));
        threeDeviceButton.setBackground(getResources().getDrawable(R.drawable.bg_blue_button));

        onePlanPriceText.setVisibility(View.VISIBLE);
        threePlanPriceText.setVisibility(View.VISIBLE);

        threeDeviceText.setText("Three Device/Yearly Plan");
        oneDeviceText.setText("One Device/Yearly Plan");
    }

    /**
     * Handles a failed in-app history query. It styles the yearly cards from any subscription IDs
     * already recorded and then resets both one-time cards to their buy state.
     */
    private void showProductListEmpty() {
        Log.e("LoginActivity", "fetchProductsList: Product LIST Not Found. EMPTY List");

        // Called on the UI thread already, so these nested runOnUiThread calls run immediately,
        // before the one-time reset below.
        if (purchasedProductIds != null && purchasedProductIds.size() > 0) {
            if (purchasedProductIds.contains("pd_1_device")) {
                runOnUiThread(() -> showOneDeviceYearlyFound());
            }
            if (purchasedProductIds.contains("pd_3_device")) {
                runOnUiThread(() -> showThreeDeviceSubsFoundAlt());
            }
            if (!purchasedProductIds.contains("pd_1_device") && !purchasedProductIds.contains("pd_3_device")) {
                runOnUiThread(() -> showNoYearlyPlan());
            }
        }

        oneDeviceOneTimeCard.setVisibility(View.VISIBLE);
        threeDeviceOneTimeCard.setVisibility(View.VISIBLE);
        googleLoginCard.setVisibility(View.GONE);

        oneDeviceOneTimeButton.setText(getResources().getString(R.string.buy));
        threeDeviceOneTimeButton.setText(getResources().getString(R.string.buy));

        oneDeviceOneTimeCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightPrimary));
        threeDeviceOneTimeCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightPrimary));

        oneDeviceOneTimeButton.setBackground(getResources().getDrawable(R.drawable.bg_blue_button));
        threeDeviceOneTimeButton.setBackground(getResources().getDrawable(R.drawable.bg_blue_button));

        oneTimePlanPriceText.setVisibility(View.VISIBLE);
        threeOneTimePlanPriceText.setVisibility(View.VISIBLE);

        threeDeviceOneTimeText.setText("Three Device - One Time Plan");
        oneDeviceOneTimeText.setText("One Device - One Time Plan");
    }

    /**
     * One-time buy state reached from the subscription handler when recorded IDs include no
     * one-time product.
     */
    private void showNoOneTimeSubs() {
        Log.e("LoginActivity", "fetchSubscriptionsList: subsIdList not found any 1 time device ");
        oneDeviceOneTimeCard.setVisibility(View.VISIBLE);
        threeDeviceOneTimeCard.setVisibility(View.VISIBLE);
        googleLoginCard.setVisibility(View.GONE);

        oneDeviceOneTimeButton.setText(getResources().getString(R.string.buy));
        threeDeviceOneTimeButton.setText(getResources().getString(R.string.buy));

        oneDeviceOneTimeCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightPrimary));
        threeDeviceOneTimeCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightPrimary));

        oneDeviceOneTimeButton.setBackground(getResources().getDrawable(R.drawable.bg_blue_button));
        threeDeviceOneTimeButton.setBackground(getResources().getDrawable(R.drawable.bg_blue_button));

        oneTimePlanPriceText.setVisibility(View.VISIBLE);
        threeOneTimePlanPriceText.setVisibility(View.VISIBLE);

        threeDeviceOneTimeText.setText("Three Device - One Time Plan");
        oneDeviceOneTimeText.setText("One Device - One Time Plan");
    }

    /**
     * One-time-purchase form of showOneTimeOneDeviceSubsFound, reached from the in-app history
     * handler.
     */
    private void showOneTimeOneDevicePurchased() {
        Log.e("LoginActivity", "fetchProductsList: One Device One Time Found pd_1_device_onetime");
        loginButton.setVisibility(View.GONE);
        threeDeviceLoginButton.setVisibility(View.GONE);
        googleLoginButton.setVisibility(View.GONE);

        oneDeviceOneTimeCard.setVisibility(View.VISIBLE);
        threeDeviceOneTimeCard.setVisibility(View.VISIBLE);
        googleLoginCard.setVisibility(View.GONE);

        oneDeviceOneTimeButton.setText(getResources().getString(R.string.start));
        oneDeviceOneTimeCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightGreen));
        oneDeviceOneTimeButton.setBackground(getResources().getDrawable(R.drawable.bg_green_button));
        oneTimePlanPriceText.setVisibility(View.GONE);
        oneDeviceOneTimeText.setText("One Device - One Time Plan (Purchased)");
        threeDeviceOneTimeText.setText("Three Device - One Time Plan (Upgrade)");
        supportDevicesText.setText("- Your subscription active for 1 device.");
    }

    /**
     * Per-record styling from the in-app history loop. It only recolours the one-device one-time
     * card and hides its price.
     */
    private void showOneTimeOneDevicePurchasedBtn() {
        oneDeviceOneTimeButton.setText(getResources().getString(R.string.start));
        oneDeviceOneTimeCard.setCardBackgroundColor(ContextCompat.getColor(this, R.color.colorLightGreen));
        oneDeviceOneTimeButton.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_green_button));
        oneTimePlanPriceText.setVisibility(View.GONE);
    }

    /**
     * Same end state as showThreeOneTimeSubsFound, with only the three-device one-time card left
     * visible, reached from the in-app history handler.
     */
    private void showThreeOneTimePurchased() {
        Log.e("LoginActivity", "fetchProductsList: Three Device One Time Found pd_3_device_onetime");
        loginButton.setVisibility(View.GONE);
        threeDeviceLoginButton.setVisibility(View.GONE);
        googleLoginButton.setVisibility(View.GONE);
        googleLoginCard.setVisibility(View.GONE);

        oneDevicePlanCard.setVisibility(View.GONE);
        threeDevicePlanCard.setVisibility(View.GONE);
        oneDeviceOneTimeCard.setVisibility(View.GONE);
        threeDeviceOneTimeCard.setVisibility(View.VISIBLE);

        threeDeviceOneTimeButton.setText(getResources().getString(R.string.start));
        threeDeviceOneTimeCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightGreen));
        threeDeviceOneTimeButton.setBackground(getResources().getDrawable(R.drawable.bg_green_button));
        threeOneTimePlanPriceText.setVisibility(View.GONE);
        threeDeviceOneTimeText.setText("Three Device - One Time Plan (Purchased)");
        supportDevicesText.setText("- Your subscription active for 3 device.");
    }

    /**
     * Three-device form of showOneTimeOneDevicePurchasedBtn.
     */
    private void showThreeOneTimePurchasedBtn() {
        threeDeviceOneTimeButton.setText(getString(R.string.start));
        threeDeviceOneTimeCard.setCardBackgroundColor(ContextCompat.getColor(this, R.color.colorLightGreen));
        threeDeviceOneTimeButton.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_green_button));
        threeOneTimePlanPriceText.setVisibility(View.GONE);
    }

    /**
     * One-time buy state used when an OK in-app history had no record with a productId.
     */
    private void showProductNotFound() {
        Log.e("LoginActivity", "fetchProductsList: Product Not Found");
        oneDeviceOneTimeCard.setVisibility(View.VISIBLE);
        threeDeviceOneTimeCard.setVisibility(View.VISIBLE);
        googleLoginCard.setVisibility(View.GONE);

        oneDeviceOneTimeButton.setText(getResources().getString(R.string.buy));
        threeDeviceOneTimeButton.setText(getResources().getString(R.string.buy));

        oneDeviceOneTimeCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightPrimary));
        threeDeviceOneTimeCard.setCardBackgroundColor(getResources().getColor(R.color.colorLightPrimary));

        oneDeviceOneTimeButton.setBackground(getResources().getDrawable(R.drawable.bg_blue_button));
        threeDeviceOneTimeButton.setBackground(getResources().getDrawable(R.drawable.bg_blue_button));

        oneTimePlanPriceText.setVisibility(View.VISIBLE);
        threeOneTimePlanPriceText.setVisibility(View.VISIBLE);

        threeDeviceOneTimeText.setText("Three Device - One Time Plan");
        oneDeviceOneTimeText.setText("One Device - One Time Plan");
    }

    /**
     * After a consume attempt, success marks the subscription as enabled and stores the token, and
     * failure only shows a toast. isForeground is cleared either way.
     */
    private void onConsumeResponse(BillingResult billingResult, String purchaseToken1) {
        Log.e("LoginActivity", "onConsumeResponse: " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            AppController.setPrefBoolean(LoginActivity.this, "is_subscription_enable", true);
            AppController.setPrefString(LoginActivity.this, "purchase_token", purchaseToken1);
            runOnUiThread(() -> showConsumeSuccess(purchaseToken1));
            AppController.isForeground = false;
        } else {
            AppController.isForeground = false;
            runOnUiThread(() -> showConsumeFailure());
        }
    }

    private void showConsumeSuccess(String purchaseToken1) {
        Toast.makeText(appContext, "onConsumeResponse: Success : " + purchaseToken1, Toast.LENGTH_SHORT).show();
    }

    private void showConsumeFailure() {
        Toast.makeText(appContext, "onConsumeResponse: Fail : ", Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles a verified purchase. When its productId matches selectedSku, it stores the token and
     * time, registers or looks up profiles unless already logged in, and consumes the purchase.
     * Separately, any purchased and unacknowledged purchase is acknowledged.
     */
    private void handlePurchase(Purchase purchase) {
        Log.e("LoginActivity", "handlePurchase: " + purchase.getProducts() + " : " + purchase.getPurchaseToken());
        Log.e("LoginActivity", "handlePurchase: Purchase Time : " + purchase.getPurchaseTime());
        Log.e("LoginActivity", "handlePurchase: Purchase JSON : " + new Gson().toJson(purchase));

        if (!TextUtils.isEmpty(purchase.getOriginalJson())) {
            try {
                JSONObject purchaseJson = new JSONObject(purchase.getOriginalJson());
                if (AppStateUtils.hasJsonKey(purchaseJson, "productId")) {
                    // Purchases for other products are not registered or consumed here, but they
                    // still reach the acknowledgement step below.
                    if (purchaseJson.getString("productId").equalsIgnoreCase(selectedSku)) {
                        purchaseToken = purchase.getPurchaseToken();
                        purchaseTime = String.valueOf(purchase.getPurchaseTime());
                        AppController.setPrefString(LoginActivity.this, "purchase_token", purchase.getPurchaseToken());
                        AppController.setPrefString(LoginActivity.this, "purchase_time", String.valueOf(purchase.getPurchaseTime()));

                        // A logged-in user only has the purchase stored and consumed. Registration
                        // runs only on the first login.
                        if (!AppController.getPrefBoolean(appContext, "is_logged_in")) {
                            if (!TextUtils.isEmpty(AppController.getPrefString(LoginActivity.this, "device_serial_number")) && !AppController.getPrefString(LoginActivity.this, "device_serial_number").equalsIgnoreCase("null")) {
                                registerDeviceOnServer();
                            } else {
                                fetchExistingProfiles();
                            }
                        }
                        // The consume is started right after registration is queued. The two calls
                        // run independently, and onConsumeResponse reports the result.
                        ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken());
                        ConsumeParams params = consumeParams.build();
                        ConsumeResponseListener onConsumeListener = (billingResult, purchaseToken1) -> onConsumeResponse(billingResult, purchaseToken1);
                        billingClient.consumeAsync(params, onConsumeListener);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Acknowledgement is tied to the purchase state, not to selectedSku. Its result is only
        // logged.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgeParams = acknowledgePurchaseParams.build();
                billingClient.acknowledgePurchase(acknowledgeParams, billingResult -> {
                    Log.e("LoginActivity", "handlePurchase: ");
                    int responseCode = billingResult.getResponseCode();
                });
            }
        }
    }

    /**
     * Launches the one-time billing flow with the first SkuDetails for selectedSku. An empty list
     * starts nothing.
     */
    private void onInAppSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        Log.e("LoginActivity", "onSkuDetailsResponse: ");
        if (skuDetailsList != null && skuDetailsList.size() > 0) {
            BillingFlowParams.Builder purchaseParams = BillingFlowParams.newBuilder();
            purchaseParams.setSkuDetails(skuDetailsList.get(0));
            try {
                billingClient.launchBillingFlow(this, purchaseParams.build());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Receives the results of launched billing flows. OK results are handled purchase by purchase
     * after a signature check. A purchase already owned goes straight to registration or profile
     * lookup. Cancellations and other codes only clear isForeground.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && purchases.size() > 0) {
            for (Purchase purchase : purchases) {
                // A purchase that fails the signature check is logged and skipped, while later
                // purchases in the same list are still handled.
                if (!verifyPurchaseSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                    Log.e("LoginActivity", "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
                    continue;
                }
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.e("LoginActivity", "onPurchasesUpdated: USER_CANCELED");
            AppController.isForeground = false;
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Nothing is bought here. Registration uses whatever purchaseToken and purchaseTime
            // are already set, since this result carries no purchase.
            Log.e("LoginActivity", "onPurchasesUpdated: ITEM_ALREADY_OWNED");
            AppController.isForeground = false;
            if (!TextUtils.isEmpty(AppController.getPrefString(LoginActivity.this, "device_serial_number")) && !AppController.getPrefString(LoginActivity.this, "device_serial_number").equalsIgnoreCase("null")) {
                registerDeviceOnServer();
            } else {
                fetchExistingProfiles();
            }
        } else {
            Log.e("LoginActivity", "onPurchasesUpdated" + billingResult.getResponseCode());
            AppController.isForeground = false;
        }
    }

    /**
     * Asks the server for the account's active device profiles and the device limit, then opens
     * the device dialog. A "User not found" error goes straight to registration, other server
     * messages show an error dialog, and without a network connection only a toast appears.
     */
    private void fetchExistingProfiles() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            // The wait dialog opens in showPleaseWaitDialog, which assigns progressDialog. The
            // response handler captures that dialog before anything replaces it.
            runOnUiThread(() -> showPleaseWaitDialog());

            ApiService apiService = ApiClient.createClientV2().create(ApiService.class);

            JsonObject reqObj = new JsonObject();
            reqObj.addProperty("google_access_token", googleAccessToken);

            Call<JsonObject> call = apiService.getExistUserProfiles(reqObj);
            Log.e("getExistUserProfiles", call.request().toString());

            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    Log.e("LoginActivity", "onResponse: ");
                    // registerDeviceOnServer below replaces progressDialog with its own.
                    ProgressDialog waitDialog = progressDialog;

                    if (response.body() != null) {
                        String respBody = response.body().toString();
                        Log.e("LoginActivity", "onResponse: Body : " + respBody);
                        try {
                            JSONObject jsonResponse = new JSONObject(respBody);
                            if (AppStateUtils.hasJsonKey(jsonResponse, "data")) {

                                JSONObject dataObj = jsonResponse.getJSONObject("data");

                                // A max_device value that is not an integer keeps the previous
                                // maxDevices and is only printed.
                                if (AppStateUtils.hasJsonKey(dataObj, "max_device")) {
                                    try {
                                        maxDevices = Integer.parseInt(dataObj.getString("max_device"));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // The list is replaced only when active_user_profiles is a JSON
                                // array. Otherwise the previous profiles stay and the dialog shows
                                // them.
                                if (AppStateUtils.hasJsonKey(dataObj, "active_user_profiles") && dataObj.get("active_user_profiles") instanceof JSONArray) {
                                    deviceProfiles = new ArrayList<>();
                                    JSONArray profilesArray = dataObj.getJSONArray("active_user_profiles");
                                    for (int i = 0; i < profilesArray.length(); i++) {
                                        // A profile missing id, profile_name or profile_id throws.
                                        // That abandons the whole loop, and the dialog is then not
                                        // shown.
                                        JSONObject profile = profilesArray.getJSONObject(i);
                                        AppEntry deviceProfile = new AppEntry();
                                        deviceProfile.setId(profile.getInt("id"));
                                        deviceProfile.setLabel(profile.getString("profile_name"));
                                        deviceProfile.setProfileId(profile.getString("profile_id"));
                                        deviceProfiles.add(deviceProfile);
                                    }
                                }
                                // The dialog opens even with zero profiles, in which case it
                                // offers only new-device registration.
                                showDeviceSelectionDialog();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (response.errorBody() != null) {
                            try {
                                String errorMsg = response.errorBody().string();
                                Log.e("LoginActivity", "onResponse: " + errorMsg);
                                if (!TextUtils.isEmpty(errorMsg)) {
                                    if (errorMsg.startsWith("{") && errorMsg.endsWith("}")) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(errorMsg);
                                            if (AppStateUtils.hasJsonKey(jsonObject, "responseMessage")) {
                                                // Any message starting with "User not found" counts
                                                // as a new account. The user gets no dialog and
                                                // registration starts with the serial already
                                                // stored, if any.
                                                if (!jsonObject.getString("responseMessage").equalsIgnoreCase("User not found.") && !jsonObject.getString("responseMessage").startsWith("User not found")) {
                                                    dialogHelper.showErrorDialog(appContext, jsonObject.getString("responseMessage"));
                                                } else {
                                                    // registerDeviceOnServer assigns its own
                                                    // progressDialog, which is why the lookup's dialog
                                                    // was captured in waitDialog above.
                                                    registerDeviceOnServer();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Dismisses the lookup's own wait dialog, leaving any dialog opened by
                    // registration in place.
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Log.e("LoginActivity", "onFailure: ");
                    // On network failure, the dialog is dismissed through the field, which at this
                    // point is the lookup's own dialog unless something has replaced it.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        } else {
            Toast.makeText(appContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates and shows a new wait dialog and makes it the current progressDialog.
     */
    private void showPleaseWaitDialog() {
        progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setMessage("Please wait");
        progressDialog.show();
    }

    /**
     * Same as showPleaseWaitDialog. appContext is this activity, so the two differ only in how the
     * context is named.
     */
    private void showPleaseWaitDialogCtx() {
        progressDialog = new ProgressDialog(appContext);
        progressDialog.setMessage("Please wait");
        progressDialog.show();
    }

    /**
     * Clears the collected purchase data and closes the billing connection. Nulling the client
     * makes any later refresh or start call build a new connection.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        purchasedProductIds = new ArrayList<>();
        purchaseTokens = new HashMap<>();
        try {
            if (billingClient != null) {
                billingClient.endConnection();
                billingClient = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The forgot-password link, declared here and wired in onCreate to open the forgot-password
     * dialog.
     */
    TextView forgotPassView;
}
