/*
 * Shows a screen offering two Play Billing subscriptions and two one-time products, and hides the
 * buttons for products the user already holds. onCreate first sets button visibility from the
 * saved "subscription_id" preference, then refreshSubscriptions and refreshInAppPurchases ask Play
 * for purchase history. The history callbacks re-set visibility and add product ids to
 * purchasedProductIds. A button click stores selectedProductId, reuses or builds billingClient,
 * checks that product's history and, only when it is absent, fetches its SkuDetails and launches
 * the billing flow on the UI thread. onPurchasesUpdated then saves token, time and product id,
 * consumes and acknowledges the purchase, and refreshes again; billingClient is shared state that
 * is rebuilt per connection and ended on cancel, error or destroy.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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
import com.google.gson.Gson;
import com.safetytools.plugin.R;

import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.utils.AppStateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeSubscriptionActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Each button maps to one product id set in its click handler: pd_1_device and pd_3_device go
     * through the "subs" path, and the two _onetime ids go through the "inapp" path.
     */
    private Button oneDeviceButton, threeDeviceButton, oneDeviceOneTimeButton, threeDeviceOneTimeButton;
    private ImageView closeIcon;
    /**
     * Shared connection used by every query and flow. It is null until the first connection and is
     * replaced whenever a start or refresh finds it missing or not ready. onPurchasesUpdated (on
     * any non-success code) and onDestroy end it and set it back to null.
     */
    BillingClient billingClient;
    /**
     * Product id of the last clicked button. onPurchasesUpdated stores it as subscription_id, and
     * handlePurchase matches each purchase's productId against it. It stays empty until a button
     * is clicked.
     */
    String selectedProductId = "";
    private TextView noSubscriptionText;
    /**
     * Product ids collected from both the subscription and the in-app history callbacks. Both
     * callbacks only append and never clear, so each refresh can add duplicates. The checks only
     * use contains, so duplicates do not change the outcome.
     */
    private List<String> purchasedProductIds;

    /**
     * The activity itself, kept so that lambdas and billing callbacks can show toasts and read or
     * write preferences.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_subscription);
        // Stored before any preference read below, because every AppController.getPrefString call
        // in this class passes it.
        context = this;

        oneDeviceButton = findViewById(R.id.btn_one_device);
        threeDeviceButton = findViewById(R.id.btn_three_device);
        oneDeviceOneTimeButton = findViewById(R.id.btn_one_device_one_time);
        threeDeviceOneTimeButton = findViewById(R.id.btn_three_device_one_time);
        noSubscriptionText = findViewById(R.id.tv_no_subscription);
        closeIcon = findViewById(R.id.ic_close);


        // Listeners are attached before visibility is decided, so hidden buttons keep their
        // handlers if a later callback shows them again.
        setButtonListeners();
        // The "no subscription" text stays hidden unless a later history or purchase result finds
        // that everything is owned.
        noSubscriptionText.setVisibility(View.GONE);
        purchasedProductIds = new ArrayList<>();
        // Hides only the button whose product id matches the saved preference, compared
        // case-insensitively, and shows the other three. For example, a saved "pd_3_device" hides
        // threeDeviceButton and leaves the other three visible. An empty or unrecognised id shows
        // all four.
        if (! TextUtils.isEmpty(AppController.getPrefString(context, "subscription_id"))) {
            if (AppController.getPrefString(context, "subscription_id").equalsIgnoreCase("pd_1_device")) {
                oneDeviceButton.setVisibility(View.GONE);
                threeDeviceButton.setVisibility(View.VISIBLE);
                oneDeviceOneTimeButton.setVisibility(View.VISIBLE);
                threeDeviceOneTimeButton.setVisibility(View.VISIBLE);
            } else if (AppController.getPrefString(context, "subscription_id").equalsIgnoreCase("pd_3_device")) {
                oneDeviceButton.setVisibility(View.VISIBLE);
                threeDeviceButton.setVisibility(View.GONE);
                oneDeviceOneTimeButton.setVisibility(View.VISIBLE);
                threeDeviceOneTimeButton.setVisibility(View.VISIBLE);
            } else if (AppController.getPrefString(context, "subscription_id")
                    .equalsIgnoreCase("pd_1_device_onetime")) {
                oneDeviceButton.setVisibility(View.VISIBLE);
                threeDeviceButton.setVisibility(View.VISIBLE);
                oneDeviceOneTimeButton.setVisibility(View.GONE);
                threeDeviceOneTimeButton.setVisibility(View.VISIBLE);
            } else if (AppController.getPrefString(context, "subscription_id")
                   .equalsIgnoreCase("pd_3_device_onetime")) {
                oneDeviceButton.setVisibility(View.VISIBLE);
                threeDeviceButton.setVisibility(View.VISIBLE);
                oneDeviceOneTimeButton.setVisibility(View.VISIBLE);
                threeDeviceOneTimeButton.setVisibility(View.GONE);
            } else {
                oneDeviceButton.setVisibility(View.VISIBLE);
                threeDeviceButton.setVisibility(View.VISIBLE);
                oneDeviceOneTimeButton.setVisibility(View.VISIBLE);
                threeDeviceOneTimeButton.setVisibility(View.VISIBLE);
            }
        } else {
            oneDeviceButton.setVisibility(View.VISIBLE);
            threeDeviceButton.setVisibility(View.VISIBLE);
            oneDeviceOneTimeButton.setVisibility(View.VISIBLE);
            threeDeviceOneTimeButton.setVisibility(View.VISIBLE);
        }
        // Both refreshes start after the preference-based setup, so their asynchronous history
        // results, whenever they arrive, override the visibility chosen above.
        refreshSubscriptions();
        refreshInAppPurchases();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ending the connection here releases the billing service when the screen goes away.
        // Nulling the field makes any later start call build a fresh client.
        try {
            if (billingClient != null) {
                billingClient.endConnection();
                billingClient = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void setButtonListeners() {
        oneDeviceButton.setOnClickListener(this::onOneDeviceClick);
        threeDeviceButton.setOnClickListener(this::onThreeDeviceClick);
        oneDeviceOneTimeButton.setOnClickListener(this::onOneDeviceOneTimeClick);
        threeDeviceOneTimeButton.setOnClickListener(this::onThreeDeviceOneTimeClick);
        closeIcon.setOnClickListener(this::onCloseClick);
    }

    /**
     * Reuses a ready client and checks subscription history at once. Otherwise it builds a new
     * client whose setup callback runs the same check. isForeground is set before either path;
     * onPurchasesUpdated's non-success branches and onConsumeResponse set it back to false.
     */
    private void startSubscriptionPurchase(String productId) {
        AppController.isForeground = true;
        if (billingClient != null && billingClient.isReady()) {
            querySubsPurchases(productId);
        } else {
            startSubsBillingConnection(productId);
        }
    }

    /**
     * One-time counterpart of startSubscriptionPurchase, using "inapp" history and the in-app
     * connection path.
     */
    private void startOneTimePurchase(String productId) {
        AppController.isForeground = true;
        if (billingClient != null && billingClient.isReady()) {
            queryInAppPurchases(productId);
        } else {
            startInAppBillingConnection(productId);
        }
    }

    /**
     * Builds a new client with pending purchases enabled and this activity as the purchase
     * listener, then assigns it to the shared field. A non-empty productId continues to a purchase
     * check. An empty one only reloads owned in-app items for the buttons.
     */
    private void startInAppBillingConnection(final String productId) {
        BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(this);
        billingClientBuilder.enablePendingPurchases();
        billingClientBuilder.setListener(this);
        billingClient = billingClientBuilder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                Log.e("UpgradeSubscription", "onBillingSetupFinished: " + billingResult.getResponseCode());
                // Response code 0 is the billing success code. Any other code shows a toast that
                // includes the code.
                if (billingResult.getResponseCode() == 0) {
                    if (billingClient.isReady()) {
                        if (! TextUtils.isEmpty(productId)) {
                            queryInAppPurchases(productId);
                        } else {
                            queryOwnedInAppPurchases();
                        }
                    } else {
                        // Setup callbacks may arrive off the main thread, so every toast in these
                        // listeners is posted with runOnUiThread.
                        runOnUiThread(() -> Toast.makeText(context, "Billing client not ready", Toast.LENGTH_SHORT).show());

                    }
                } else {
                    runOnUiThread(() -> Toast.makeText(context, "Failed to connect billing" + billingResult.getResponseCode(), Toast.LENGTH_SHORT).show());
                }
            }

            // A disconnect only informs the user. isReady then reports false, so the next start or
            // refresh call builds a new client instead of reusing this one.
            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
                runOnUiThread(() -> Toast.makeText(context, "You are disconnect from billing", Toast.LENGTH_SHORT).show());

            }
        });
    }

    /**
     * Looks up past "inapp" purchases and passes the clicked product id along, so
     * onInAppPurchaseHistory can skip an item that was already bought.
     */
    private void queryInAppPurchases(String productId) {
        billingClient.queryPurchaseHistoryAsync("inapp", (billingResult, list) -> onInAppPurchaseHistory(productId, billingResult, list));
    }

    /**
     * Same as startInAppBillingConnection, except an empty productId reloads owned subscriptions
     * and a non-empty one checks subscription history.
     */
    private void startSubsBillingConnection(final String productId) {
        BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(this);
        billingClientBuilder.enablePendingPurchases();
        billingClientBuilder.setListener(this);
        billingClient = billingClientBuilder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                Log.e("UpgradeSubscription", "onBillingSetupFinished: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == 0) {
                    if (billingClient.isReady()) {
                        if (! TextUtils.isEmpty(productId)) {
                            querySubsPurchases(productId);
                        } else {
                            queryOwnedSubscriptions();
                        }
                    } else {
                        runOnUiThread(() -> Toast.makeText(context, "Billing client not ready", Toast.LENGTH_SHORT).show());

                    }
                } else {
                    runOnUiThread(() -> Toast.makeText(context, "Failed to connect billing" + billingResult.getResponseCode(), Toast.LENGTH_SHORT).show());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
                runOnUiThread(() -> Toast.makeText(context, "You are disconnect from billing", Toast.LENGTH_SHORT).show());

            }
        });
    }

    /**
     * Looks up past "subs" purchases for the clicked product before any purchase flow is started.
     */
    private void querySubsPurchases(String productId) {
        billingClient.queryPurchaseHistoryAsync("subs", (billingResult, list) -> onSubsPurchaseHistory(productId, billingResult, list));
    }

    /**
     * skuList starts empty for each history result and holds only that result's product ids.
     * purchasedProductIds, by contrast, keeps growing across calls.
     */
    private void queryOwnedInAppPurchases() {
        List<String> skuList = new ArrayList<>();
        billingClient.queryPurchaseHistoryAsync("inapp", (billingResult, list) -> updateInAppButtons(skuList, billingResult, list));
    }

    /**
     * Requests details for one in-app product. The result is passed to onInAppSkuDetailsResponse,
     * which launches the billing flow.
     */
    private void queryInAppSkuDetails(String productId) {
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType("inapp");
        billingClient.querySkuDetailsAsync(params.build(), (billingResult, list) -> onInAppSkuDetailsResponse(billingResult, list));
    }

    /**
     * Subscription counterpart of queryOwnedInAppPurchases; its result goes to updateSubsButtons
     * with a fresh, empty skuList.
     */
    private void queryOwnedSubscriptions() {
        List<String> skuList = new ArrayList<>();
        billingClient.queryPurchaseHistoryAsync("subs", (billingResult, list) -> updateSubsButtons(skuList, billingResult, list));
    }

    /**
     * Requests details for one subscription product. A billing flow follows only if Play returns
     * at least one entry.
     */
    private void querySubsSkuDetails(String productId) {
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType("subs");
        billingClient.querySkuDetailsAsync(params.build(), (billingResult, list) -> onSubsSkuDetailsResponse(billingResult, list));
    }

    /**
     * Only the first returned SkuDetails is used. A null or empty list ends the attempt with no
     * flow and no message, and the result code is not checked.
     */
    private void onSubsSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        Log.e("UpgradeSubscription", "onSkuDetailsResponse: ");
        if (skuDetailsList != null && skuDetailsList.size() > 0) {
            SkuDetails skuDetails = skuDetailsList.get(0);
            launchBillingFlowOnUiThread(skuDetails);
        }
    }

    private void onInAppSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        Log.e("UpgradeSubscription", "onSkuDetailsResponse: ");
        if (skuDetailsList != null && skuDetailsList.size() > 0) {
            SkuDetails skuDetails = skuDetailsList.get(0);
            launchBillingFlowOnUiThread(skuDetails);
        }
    }

    /**
     * The details callback may run off the main thread, while launching the purchase UI from the
     * activity is done on the UI thread.
     */
    private void launchBillingFlowOnUiThread(SkuDetails skuDetails) {
        runOnUiThread(() -> launchBillingFlow(skuDetails));
    }

    /**
     * Both subscription and one-time purchases reach this method. The params always carry
     * SubscriptionUpdateParams built from the saved purchase_token, with replacement mode 3, plus
     * the chosen SkuDetails. The outcome arrives later in onPurchasesUpdated.
     */
    private void launchBillingFlow(SkuDetails skuDetails) {
        Log.e("UpgradeSubscription", "upgradeOrDowngradePurchase: " + AppController.getPrefString(context, "purchase_token"));
        BillingFlowParams.SubscriptionUpdateParams.Builder updateParamsBuilder = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
        updateParamsBuilder.setOldPurchaseToken(AppController.getPrefString(context, "purchase_token"));
        updateParamsBuilder.setReplaceProrationMode(3);
        BillingFlowParams.SubscriptionUpdateParams updateParams = updateParamsBuilder.build();
        BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder();
        paramsBuilder.setSubscriptionUpdateParams(updateParams);
        paramsBuilder.setSkuDetails(skuDetails);
        BillingFlowParams params = paramsBuilder.build();
        // Launch the billing flow
        billingClient.launchBillingFlow(this, params);
    }

    /**
     * Scans the in-app history for a record whose JSON productId equals the requested id, ignoring
     * case. A match returns silently, so nothing is bought twice. For example, with history
     * [pd_1_device_onetime], clicking pd_3_device_onetime finds no match and goes on to the
     * details query. A record whose JSON fails to parse is skipped, and only that record.
     */
    private void onInAppPurchaseHistory(String productId, BillingResult billingResult, List<PurchaseHistoryRecord> list) {
        if (billingResult.getResponseCode() == 0) {
            if (list != null) {
                for (PurchaseHistoryRecord purchase : list) {
                    Log.e("UpgradeSubscription", "queryPurchaseProductHistory : " + new Gson().toJson(purchase));
                    if (! TextUtils.isEmpty(purchase.getOriginalJson())) {
                        try {
                            Log.e("UpgradeSubscription", "onBillingSetupFinished: Purchase JSON " + purchase.getOriginalJson());
                            JSONObject jsonObject = new JSONObject(purchase.getOriginalJson());
                            if (AppStateUtils.hasJsonKey(jsonObject, "productId")) {
                                if (jsonObject.getString("productId")
                                        .equalsIgnoreCase(productId)) {
                                    // An early return leaves no flow, no toast, and isForeground
                                    // still true from startOneTimePurchase.
                                    return;
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // This line is also reached when the history query fails or returns null, so a failed
        // check still proceeds to a purchase attempt.
        queryInAppSkuDetails(productId);
    }

    /**
     * Subscription version of onInAppPurchaseHistory. It has the same matching rule, the same
     * silent return on a match, and the same fall-through to the details query on failure.
     */
    private void onSubsPurchaseHistory(String productId, BillingResult billingResult, List<PurchaseHistoryRecord> list) {
        if (billingResult.getResponseCode() == 0) {
            if (list != null) {
                for (PurchaseHistoryRecord purchase : list) {
                    Log.e("UpgradeSubscription", "queryPurchaseHistoryAsync : " + new Gson().toJson(purchase));
                    if (! TextUtils.isEmpty(purchase.getOriginalJson())) {
                        try {
                            Log.e("UpgradeSubscription", "onBillingSetupFinished: Purchase JSON " + purchase.getOriginalJson());
                            JSONObject jsonObject = new JSONObject(purchase.getOriginalJson());
                            if (AppStateUtils.hasJsonKey(jsonObject, "productId")) {
                                if (jsonObject.getString("productId")
                                        .equalsIgnoreCase(productId)) {
                                    return;
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        querySubsSkuDetails(productId);
    }

    /**
     * Play calls this purchase listener after a billing flow. Code 0 with at least one purchase
     * saves and processes each purchase. Code 1 (user cancelled), code 7 (already owned) and any
     * other code all reset isForeground and end the connection, so the next click reconnects.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() == 0 && list != null && list.size() > 0) {
            // Saved before handlePurchase runs. handlePurchase overwrites it with the purchase's
            // own productId when that id matches selectedProductId.
            AppController.setPrefString(this, "subscription_id", selectedProductId);
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == 1) {
            Log.e("UpgradeSubscription", "onPurchasesUpdated: USER_CANCELED");
            AppController.isForeground = false;
            // Returns early when the client was already ended, which avoids calling endConnection
            // on null.
            if (billingClient == null) {
                return;
            }
            billingClient.endConnection();
            billingClient = null;
        } else if (billingResult.getResponseCode() == 7) {
            Log.e("UpgradeSubscription", "onPurchasesUpdated: ITEM_ALREADY_OWNED");
            AppController.isForeground = false;
            if (billingClient == null) {
                return;
            }
            billingClient.endConnection();
            billingClient = null;
        } else {
            Log.e("UpgradeSubscription", "onPurchasesUpdated" + billingResult.getResponseCode());
            AppController.isForeground = false;
            if (billingClient == null) {
                return;
            }
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * For a purchase whose JSON productId matches selectedProductId, saves token, time and product
     * id, then requests consumption; onConsumeResponse handles the result. When the original JSON
     * is empty, only token and time are saved. A JSON parse error skips the saving and consuming
     * but still continues to acknowledgment and the button update.
     */
    private void handlePurchase(Purchase purchase) {
        Log.e("UpgradeSubscription", "handlePurchase: " + purchase.getProducts() + " : " + purchase.getPurchaseToken());
        Log.e("UpgradeSubscription", "handlePurchase: Purchase Time : " + purchase.getPurchaseTime());
        Log.e("UpgradeSubscription", "handlePurchase: Purchase JSON : " + new Gson().toJson(purchase));
        if (! TextUtils.isEmpty(purchase.getOriginalJson())) {
            try {
                JSONObject jsonObject = new JSONObject(purchase.getOriginalJson());
                if (AppStateUtils.hasJsonKey(jsonObject, "productId")) {
                    if (jsonObject.getString("productId").equalsIgnoreCase(selectedProductId)) {
                        AppController.setPrefString(this, "purchase_token", purchase.getPurchaseToken());
                        AppController.setPrefString(this, "purchase_time", String.valueOf(purchase.getPurchaseTime()));
                        AppController.setPrefString(context, "subscription_id", jsonObject.getString("productId"));
                        purchase.getPurchaseToken();
                        String.valueOf(purchase.getPurchaseTime());
                        ConsumeParams.Builder consumeParamsBuilder = ConsumeParams.newBuilder();
                        consumeParamsBuilder.setPurchaseToken(purchase.getPurchaseToken());
                        ConsumeParams consumeParams = consumeParamsBuilder.build();
                        ConsumeResponseListener listener = (billingResult, purchaseToken) -> onConsumeResponse(billingResult, purchaseToken);
                        billingClient.consumeAsync(consumeParams, listener);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            AppController.setPrefString(this, "purchase_token", purchase.getPurchaseToken());
            AppController.setPrefString(this, "purchase_time", String.valueOf(purchase.getPurchaseTime()));
        }

        // Acknowledge purchase
        if (purchase.getPurchaseState() == 1) {
            // Acknowledgment is sent only for purchases in state 1 that are not yet acknowledged.
            // Its result is logged and is not acted on.
            if (! purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder();
                acknowledgePurchaseParams.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgePurchaseParams2 = acknowledgePurchaseParams.build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams2, billingResult -> {
                    // Handle the result of the acknowledgement
                    Log.e("UpgradeSubscription", "handlePurchase: ");
                    int responseCode = billingResult.getResponseCode();
                });
            }
        }
        // Re-derives visibility from the possibly updated subscription_id, in the same way as
        // onCreate with one difference. For "pd_3_device_onetime" this method hides all four
        // buttons and shows noSubscriptionText, whereas onCreate hides only
        // threeDeviceOneTimeButton.
        if (! TextUtils.isEmpty(AppController.getPrefString(context, "subscription_id"))) {
            if (AppController.getPrefString(context, "subscription_id").equalsIgnoreCase("pd_1_device")) {
                oneDeviceButton.setVisibility(View.GONE);
                threeDeviceButton.setVisibility(View.VISIBLE);
                oneDeviceOneTimeButton.setVisibility(View.VISIBLE);
                threeDeviceOneTimeButton.setVisibility(View.VISIBLE);
            } else if (AppController.getPrefString(context, "subscription_id").equalsIgnoreCase("pd_3_device")) {
                oneDeviceButton.setVisibility(View.VISIBLE);
                threeDeviceButton.setVisibility(View.GONE);
                oneDeviceOneTimeButton.setVisibility(View.VISIBLE);
                threeDeviceOneTimeButton.setVisibility(View.VISIBLE);
            } else if (AppController.getPrefString(context, "subscription_id")
                    .equalsIgnoreCase("pd_1_device_onetime")) {
                oneDeviceButton.setVisibility(View.VISIBLE);
                threeDeviceButton.setVisibility(View.VISIBLE);
                oneDeviceOneTimeButton.setVisibility(View.GONE);
                threeDeviceOneTimeButton.setVisibility(View.VISIBLE);
            } else if (AppController.getPrefString(context, "subscription_id")
                    .equalsIgnoreCase("pd_3_device_onetime")) {
                noSubscriptionText.setVisibility(View.VISIBLE);
                threeDeviceButton.setVisibility(View.GONE);
                oneDeviceButton.setVisibility(View.GONE);
                oneDeviceOneTimeButton.setVisibility(View.GONE);
                threeDeviceOneTimeButton.setVisibility(View.GONE);
            } else {
                oneDeviceButton.setVisibility(View.VISIBLE);
                threeDeviceButton.setVisibility(View.VISIBLE);
                oneDeviceOneTimeButton.setVisibility(View.VISIBLE);
                threeDeviceOneTimeButton.setVisibility(View.VISIBLE);
            }
        } else {
            oneDeviceButton.setVisibility(View.VISIBLE);
            threeDeviceButton.setVisibility(View.VISIBLE);
            oneDeviceOneTimeButton.setVisibility(View.VISIBLE);
            threeDeviceOneTimeButton.setVisibility(View.VISIBLE);
        }
        // Reloads history so the buttons reflect Play's records. Each reload appends its ids to
        // purchasedProductIds again.
        refreshSubscriptions();
        refreshInAppPurchases();
    }

    /**
     * Collects productIds from the in-app history into skuList and purchasedProductIds. It then
     * applies the subscription rules from purchasedProductIds, which may already hold ids from the
     * subscription callback. Finally it applies the in-app rules from skuList. A non-zero code or
     * null list leaves the UI unchanged. Example: history [pd_1_device_onetime] leaves both
     * subscription buttons and threeDeviceOneTimeButton visible and hides oneDeviceOneTimeButton.
     */
    private void updateInAppButtons(List<String> skuList, BillingResult billingResult, List<PurchaseHistoryRecord> list) {
        boolean oneTimeSubsExists = false;
        if (billingResult.getResponseCode() == 0 && list != null) {
            for (PurchaseHistoryRecord purchase : list) {
                Log.e("UpgradeSubscription", "queryPurchaseHistoryAsync : " + new Gson().toJson(purchase));
                if (! TextUtils.isEmpty(purchase.getOriginalJson())) {
                    try {
                        Log.e("UpgradeSubscription", "onBillingSetupFinished: Purchase JSON " + purchase.getOriginalJson());
                        JSONObject jsonObject = new JSONObject(purchase.getOriginalJson());
                        if (AppStateUtils.hasJsonKey(jsonObject, "productId")) {
                            if (jsonObject.getString("productId")
                                    .equalsIgnoreCase("pd_3_device_onetime")) {
                                purchase.getPurchaseToken();
                                String.valueOf(purchase.getPurchaseTime());
                            }
                            if (jsonObject.getString("productId")
                                    .equalsIgnoreCase("pd_1_device_onetime")) {
                                if (! skuList.contains("pd_3_device_onetime")) {
                                    purchase.getPurchaseToken();
                                    String.valueOf(purchase.getPurchaseTime());
                                }
                            }
                            // The id is recorded in both lists only when the record has a
                            // productId key. Records that fail to parse, or have no productId key,
                            // add nothing and do not set the flag.
                            skuList.add(jsonObject.getString("productId"));
                            purchasedProductIds.add(jsonObject.getString("productId"));
                            oneTimeSubsExists = true;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The list is created in onCreate before any query starts. It is non-empty only after
            // some history callback has added ids.
            if (purchasedProductIds != null && purchasedProductIds.size() > 0) {
                // Owning both subscriptions hides both subscription buttons and shows the text.
                // The one-time buttons are not changed in this block.
                if (purchasedProductIds.contains("pd_1_device") && purchasedProductIds
                        .contains("pd_3_device")) {
                    noSubscriptionText.setVisibility(View.VISIBLE);
                    threeDeviceButton.setVisibility(View.GONE);
                    oneDeviceButton.setVisibility(View.GONE);
                } else {
                    noSubscriptionText.setVisibility(View.GONE);
                    if (purchasedProductIds.contains("pd_1_device")) {
                        threeDeviceButton.setVisibility(View.VISIBLE);
                        oneDeviceButton.setVisibility(View.GONE);

                    }
                    if (purchasedProductIds.contains("pd_3_device")) {
                        threeDeviceButton.setVisibility(View.GONE);
                        oneDeviceButton.setVisibility(View.VISIBLE);

                    }
                }
            }
            // The flag is set only when at least one record with a productId was added to skuList.
            // An empty history therefore leaves the one-time buttons as they were.
            if (oneTimeSubsExists) {
                if (skuList.size() > 0) {
                    // pd_3_device_onetime takes priority over everything else: all four buttons
                    // are hidden, the text is shown, and the method returns before any later rule
                    // can show a button again.
                    if (skuList.contains("pd_3_device_onetime")) {
                        noSubscriptionText.setVisibility(View.VISIBLE);
                        threeDeviceButton.setVisibility(View.GONE);
                        oneDeviceButton.setVisibility(View.GONE);
                        oneDeviceOneTimeButton.setVisibility(View.GONE);
                        threeDeviceOneTimeButton.setVisibility(View.GONE);
                        return;
                    } else {
                        // Each present id then applies its rule in the order pd_1_device,
                        // pd_3_device, pd_1_device_onetime. A later match overwrites the
                        // visibility set by an earlier one.
                        noSubscriptionText.setVisibility(View.GONE);
                        if (skuList.contains("pd_1_device")) {
                            threeDeviceButton.setVisibility(View.VISIBLE);
                            oneDeviceButton.setVisibility(View.GONE);
                            oneDeviceOneTimeButton.setVisibility(View.VISIBLE);
                            threeDeviceOneTimeButton.setVisibility(View.VISIBLE);
                        }
                        if (skuList.contains("pd_3_device")) {
                            threeDeviceButton.setVisibility(View.GONE);
                            oneDeviceButton.setVisibility(View.VISIBLE);
                            oneDeviceOneTimeButton.setVisibility(View.VISIBLE);
                            threeDeviceOneTimeButton.setVisibility(View.VISIBLE);
                        }
                        if (skuList.contains("pd_1_device_onetime")) {
                            threeDeviceButton.setVisibility(View.VISIBLE);
                            oneDeviceButton.setVisibility(View.VISIBLE);
                            oneDeviceOneTimeButton.setVisibility(View.GONE);
                            threeDeviceOneTimeButton.setVisibility(View.VISIBLE);
                        }
                        if (skuList.contains("pd_3_device_onetime")) {
                            noSubscriptionText.setVisibility(View.VISIBLE);
                            threeDeviceButton.setVisibility(View.GONE);
                            oneDeviceButton.setVisibility(View.GONE);
                            oneDeviceOneTimeButton.setVisibility(View.GONE);
                            threeDeviceOneTimeButton.setVisibility(View.GONE);
                            return;
                        }
                    }
                } else {
                    noSubscriptionText.setVisibility(View.GONE);
                    threeDeviceButton.setVisibility(View.VISIBLE);
                    oneDeviceButton.setVisibility(View.VISIBLE);
                    oneDeviceOneTimeButton.setVisibility(View.VISIBLE);
                    threeDeviceOneTimeButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Collects subscription productIds as updateInAppButtons does. Owning both subscriptions hides
     * both subscription buttons; owning one hides only its own button. After that, and whatever
     * the result code, combined rules run over purchasedProductIds, which may include in-app ids.
     * Because the two history queries can finish in either order, the last callback to run decides
     * the final visibility.
     */
    private void updateSubsButtons(List<String> skuList, BillingResult billingResult, List<PurchaseHistoryRecord> list) {
        boolean subsExists = false;
        if (billingResult.getResponseCode() == 0 && list != null) {
            for (PurchaseHistoryRecord purchase : list) {
                Log.e("UpgradeSubscription", "queryPurchaseHistoryAsync : " + new Gson().toJson(purchase));
                if (! TextUtils.isEmpty(purchase.getOriginalJson())) {
                    try {
                        Log.e("UpgradeSubscription", "onBillingSetupFinished: Purchase JSON " + purchase.getOriginalJson());
                        JSONObject jsonObject = new JSONObject(purchase.getOriginalJson());
                        if (AppStateUtils.hasJsonKey(jsonObject, "productId")) {
                            if (jsonObject.getString("productId")
                                    .equalsIgnoreCase("pd_3_device")) {
                                purchase.getPurchaseToken();
                                String.valueOf(purchase.getPurchaseTime());
                            }
                            if (jsonObject.getString("productId")
                                    .equalsIgnoreCase("pd_1_device")) {
                                if (! skuList.contains("pd_3_device")) {
                                    purchase.getPurchaseToken();
                                    String.valueOf(purchase.getPurchaseTime());
                                }
                            }
                            skuList.add(jsonObject.getString("productId"));
                            purchasedProductIds.add(jsonObject.getString("productId"));
                            subsExists = true;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (subsExists) {
                if (skuList.size() > 0) {
                    if (skuList.contains("pd_1_device") && skuList
                            .contains("pd_3_device")) {
                        noSubscriptionText.setVisibility(View.VISIBLE);
                        threeDeviceButton.setVisibility(View.GONE);
                        oneDeviceButton.setVisibility(View.GONE);
                    } else {
                        noSubscriptionText.setVisibility(View.GONE);
                        if (skuList.contains("pd_1_device")) {
                            threeDeviceButton.setVisibility(View.VISIBLE);
                            oneDeviceButton.setVisibility(View.GONE);

                        }
                        if (skuList.contains("pd_3_device")) {
                            threeDeviceButton.setVisibility(View.GONE);
                            oneDeviceButton.setVisibility(View.VISIBLE);

                        }
                    }
                } else {
                    noSubscriptionText.setVisibility(View.GONE);
                    threeDeviceButton.setVisibility(View.VISIBLE);
                    oneDeviceButton.setVisibility(View.VISIBLE);
                }
            }
        }
        // The rules run in order and later matches overwrite earlier ones. Example:
        // purchasedProductIds [pd_1_device] hides oneDeviceButton and shows threeDeviceButton and
        // both one-time buttons. Any pd_3_device_onetime entry goes to the else branch, which
        // hides all four buttons and shows the text.
        if (purchasedProductIds != null && purchasedProductIds.size() > 0) {
            if (! purchasedProductIds.contains("pd_3_device_onetime")) {
                noSubscriptionText.setVisibility(View.GONE);
                if (purchasedProductIds.contains("pd_1_device")) {
                    threeDeviceButton.setVisibility(View.VISIBLE);
                    oneDeviceButton.setVisibility(View.GONE);
                    oneDeviceOneTimeButton.setVisibility(View.VISIBLE);
                    threeDeviceOneTimeButton.setVisibility(View.VISIBLE);
                }
                if (purchasedProductIds.contains("pd_3_device")) {
                    threeDeviceButton.setVisibility(View.GONE);
                    oneDeviceButton.setVisibility(View.VISIBLE);
                    oneDeviceOneTimeButton.setVisibility(View.VISIBLE);
                    threeDeviceOneTimeButton.setVisibility(View.VISIBLE);
                }
                if (purchasedProductIds.contains("pd_1_device_onetime")) {
                    threeDeviceButton.setVisibility(View.VISIBLE);
                    oneDeviceButton.setVisibility(View.VISIBLE);
                    oneDeviceOneTimeButton.setVisibility(View.GONE);
                    threeDeviceOneTimeButton.setVisibility(View.VISIBLE);
                }
                if (purchasedProductIds.contains("pd_3_device_onetime")) {
                    noSubscriptionText.setVisibility(View.VISIBLE);
                    threeDeviceButton.setVisibility(View.GONE);
                    oneDeviceButton.setVisibility(View.GONE);
                    oneDeviceOneTimeButton.setVisibility(View.GONE);
                    threeDeviceOneTimeButton.setVisibility(View.GONE);
                    return;
                }
            } else {
                noSubscriptionText.setVisibility(View.VISIBLE);
                threeDeviceButton.setVisibility(View.GONE);
                oneDeviceButton.setVisibility(View.GONE);
                oneDeviceOneTimeButton.setVisibility(View.GONE);
                threeDeviceOneTimeButton.setVisibility(View.GONE);
                return;
            }
        }
    }

    /**
     * Reuses a ready client to reload owned subscriptions. Otherwise it connects with an empty id,
     * and the setup callback then calls queryOwnedSubscriptions.
     */
    private void refreshSubscriptions() {
        if (billingClient != null && billingClient.isReady()) {
            queryOwnedSubscriptions();
        } else {
            startSubsBillingConnection("");
        }
    }


    /**
     * With a ready client this reloads owned in-app items. Otherwise it calls queryInAppSkuDetails
     * with an empty id on whatever client is currently assigned. In onCreate, that is the client
     * refreshSubscriptions has just built.
     */
    private void refreshInAppPurchases() {
        if (billingClient != null && billingClient.isReady()) {
            queryOwnedInAppPurchases();
        } else {
            queryInAppSkuDetails("");
        }
    }

    /**
     * On code 0, sets is_subscription_enable and stores the consumed token as purchase_token,
     * which later replacement flows read in launchBillingFlow. Both outcomes reset isForeground.
     * The toasts are posted to the UI thread because this callback may arrive elsewhere.
     */
    private void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        Log.e("UpgradeSubscription", "onConsumeResponse: " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == 0) {
            AppController.setPrefBoolean(this, "is_subscription_enable", true);
            AppController.setPrefString(this, "purchase_token", purchaseToken);
            runOnUiThread(() -> showConsumeSuccess(purchaseToken));
            AppController.isForeground = false;
        } else {
            AppController.isForeground = false;
            runOnUiThread(() -> showConsumeFailure());
        }
    }

    /**
     * Runs on the UI thread via runOnUiThread from onConsumeResponse.
     */
    private void showConsumeFailure() {
        Toast.makeText(context, "onConsumeResponse: Fail : ", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the consumed token in the toast text, and runs on the UI thread.
     */
    private void showConsumeSuccess(String purchaseToken) {
        Toast.makeText(context, "onConsumeResponse: Success : " + purchaseToken, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * selectedProductId must be set before the purchase starts, because onPurchasesUpdated and
     * handlePurchase read it after the asynchronous flow returns.
     */
    private void onOneDeviceClick(View view) {
        selectedProductId = "pd_1_device";
        startSubscriptionPurchase(selectedProductId);
    }

    /**
     * Uses the same "subs" path as the one-device button, but with the three-device product id.
     */
    private void onThreeDeviceClick(View view) {
        selectedProductId = "pd_3_device";
        startSubscriptionPurchase(selectedProductId);
    }

    /**
     * One-time products use the "inapp" history and details path through startOneTimePurchase.
     */
    private void onOneDeviceOneTimeClick(View view) {
        selectedProductId = "pd_1_device_onetime";
        startOneTimePurchase(selectedProductId);
    }

    /**
     * Uses the same "inapp" path as the one-device one-time button, but with the three-device
     * one-time product id.
     */
    private void onThreeDeviceOneTimeClick(View view) {
        selectedProductId = "pd_3_device_onetime";
        startOneTimePurchase(selectedProductId);
    }

    private void onCloseClick(View view) {

        // Finishing leads to onDestroy, which ends the billing connection.
        finish();

    }
}
