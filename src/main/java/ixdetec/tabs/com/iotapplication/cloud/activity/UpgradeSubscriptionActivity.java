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

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g_2;
import com.android.billingclient.api.h_2;
import com.android.billingclient.api.i_2;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;
import com.safetytools.plugin.R;

import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.utils.AppStateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeSubscriptionActivity extends AppCompatActivity implements k {

    private Button oneDeviceButton, threeDeviceButton, oneDeviceOneTimeButton, threeDeviceOneTimeButton;
    private ImageView closeIcon;
    c_2 billingClient;
    String selectedProductId = "";
    private TextView noSubscriptionText;
    private List<String> purchasedProductIds;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_subscription);
        context = this;

        oneDeviceButton = findViewById(R.id.btn_one_device);
        threeDeviceButton = findViewById(R.id.btn_three_device);
        oneDeviceOneTimeButton = findViewById(R.id.btn_one_device_one_time);
        threeDeviceOneTimeButton = findViewById(R.id.btn_three_device_one_time);
        noSubscriptionText = findViewById(R.id.tv_no_subscription);
        closeIcon = findViewById(R.id.ic_close);


        setButtonListeners();
        noSubscriptionText.setVisibility(View.GONE);
        purchasedProductIds = new ArrayList<>();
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
        refreshSubscriptions();
        refreshInAppPurchases();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (billingClient != null) {
                billingClient.c();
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

    private void startSubscriptionPurchase(String productId) {
        AppController.isForeground = true;
        if (billingClient != null && billingClient.d()) {
            querySubsPurchases(productId);
        } else {
            startSubsBillingConnection(productId);
        }
    }

    private void startOneTimePurchase(String productId) {
        AppController.isForeground = true;
        if (billingClient != null && billingClient.d()) {
            queryInAppPurchases(productId);
        } else {
            startInAppBillingConnection(productId);
        }
    }

    private void startInAppBillingConnection(final String productId) {
        c_2.a_2 billingClientBuilder = c_2.f(this);
        billingClientBuilder.b();
        billingClientBuilder.c(this);
        billingClient = billingClientBuilder.a();
        billingClient.i(new com.android.billingclient.api.e_2() {
            @Override
            public void a(final g_2 billingResult) {
                Log.e("UpgradeSubscription", "onBillingSetupFinished: " + billingResult.a());
                if (billingResult.a() == 0) {
                    if (billingClient.d()) {
                        if (! TextUtils.isEmpty(productId)) {
                            queryInAppPurchases(productId);
                        } else {
                            queryOwnedInAppPurchases();
                        }
                    } else {
                        runOnUiThread(() -> Toast.makeText(context, "Billing client not ready", Toast.LENGTH_SHORT).show());

                    }
                } else {
                    runOnUiThread(() -> Toast.makeText(context, "Failed to connect billing" + billingResult.a(), Toast.LENGTH_SHORT).show());
                }
            }

            @Override
            public void b() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
                runOnUiThread(() -> Toast.makeText(context, "You are disconnect from billing", Toast.LENGTH_SHORT).show());

            }
        });
    }

    private void queryInAppPurchases(String productId) {
        billingClient.g("inapp", (billingResult, list) -> onInAppPurchaseHistory(productId, billingResult, list));
    }

    private void startSubsBillingConnection(final String productId) {
        c_2.a_2 billingClientBuilder = c_2.f(this);
        billingClientBuilder.b();
        billingClientBuilder.c(this);
        billingClient = billingClientBuilder.a();
        billingClient.i(new com.android.billingclient.api.e_2() {
            @Override
            public void a(final g_2 billingResult) {
                Log.e("UpgradeSubscription", "onBillingSetupFinished: " + billingResult.a());
                if (billingResult.a() == 0) {
                    if (billingClient.d()) {
                        if (! TextUtils.isEmpty(productId)) {
                            querySubsPurchases(productId);
                        } else {
                            queryOwnedSubscriptions();
                        }
                    } else {
                        runOnUiThread(() -> Toast.makeText(context, "Billing client not ready", Toast.LENGTH_SHORT).show());

                    }
                } else {
                    runOnUiThread(() -> Toast.makeText(context, "Failed to connect billing" + billingResult.a(), Toast.LENGTH_SHORT).show());
                }
            }

            @Override
            public void b() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
                runOnUiThread(() -> Toast.makeText(context, "You are disconnect from billing", Toast.LENGTH_SHORT).show());

            }
        });
    }

    private void querySubsPurchases(String productId) {
        billingClient.g("subs", (billingResult, list) -> onSubsPurchaseHistory(productId, billingResult, list));
    }

    private void queryOwnedInAppPurchases() {
        List<String> skuList = new ArrayList<>();
        billingClient.g("inapp", (billingResult, list) -> updateInAppButtons(skuList, billingResult, list));
    }

    private void queryInAppSkuDetails(String productId) {
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        l.a_2 params = l.c();
        params.b(skuList);
        params.c("inapp");
        billingClient.h(params.a(), (billingResult, list) -> onInAppSkuDetailsResponse(billingResult, list));
    }

    private void queryOwnedSubscriptions() {
        List<String> skuList = new ArrayList<>();
        billingClient.g("subs", (billingResult, list) -> updateSubsButtons(skuList, billingResult, list));
    }

    private void querySubsSkuDetails(String productId) {
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        l.a_2 params = l.c();
        params.b(skuList);
        params.c("subs");
        billingClient.h(params.a(), (billingResult, list) -> onSubsSkuDetailsResponse(billingResult, list));
    }

    private void onSubsSkuDetailsResponse(g_2 billingResult, List<SkuDetails> skuDetailsList) {
        Log.e("UpgradeSubscription", "onSkuDetailsResponse: ");
        if (skuDetailsList != null && skuDetailsList.size() > 0) {
            SkuDetails skuDetails = skuDetailsList.get(0);
            launchBillingFlowOnUiThread(skuDetails);
        }
    }

    private void onInAppSkuDetailsResponse(g_2 billingResult, List<SkuDetails> skuDetailsList) {
        Log.e("UpgradeSubscription", "onSkuDetailsResponse: ");
        if (skuDetailsList != null && skuDetailsList.size() > 0) {
            SkuDetails skuDetails = skuDetailsList.get(0);
            launchBillingFlowOnUiThread(skuDetails);
        }
    }

    private void launchBillingFlowOnUiThread(SkuDetails skuDetails) {
        runOnUiThread(() -> launchBillingFlow(skuDetails));
    }

    private void launchBillingFlow(SkuDetails skuDetails) {
        Log.e("UpgradeSubscription", "upgradeOrDowngradePurchase: " + AppController.getPrefString(context, "purchase_token"));
        f_2.b_2.a_2 updateParamsBuilder = f_2.b_2.c();
        updateParamsBuilder.b(AppController.getPrefString(context, "purchase_token"));
        updateParamsBuilder.c(3);
        f_2.b_2 updateParams = updateParamsBuilder.a();
        f_2.a_2 paramsBuilder = f_2.b();
        paramsBuilder.c(updateParams);
        paramsBuilder.b(skuDetails);
        f_2 params = paramsBuilder.a();
        // Launch the billing flow
        billingClient.e(this, params);
    }

    private void onInAppPurchaseHistory(String productId, g_2 billingResult, List<PurchaseHistoryRecord> list) {
        if (billingResult.a() == 0) {
            if (list != null) {
                for (PurchaseHistoryRecord purchase : list) {
                    Log.e("UpgradeSubscription", "queryPurchaseProductHistory : " + new c.b.c.e_2().r(purchase));
                    if (! TextUtils.isEmpty(purchase.a())) {
                        try {
                            Log.e("UpgradeSubscription", "onBillingSetupFinished: Purchase JSON " + purchase.a());
                            JSONObject jsonObject = new JSONObject(purchase.a());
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
        queryInAppSkuDetails(productId);
    }

    private void onSubsPurchaseHistory(String productId, g_2 billingResult, List<PurchaseHistoryRecord> list) {
        if (billingResult.a() == 0) {
            if (list != null) {
                for (PurchaseHistoryRecord purchase : list) {
                    Log.e("UpgradeSubscription", "queryPurchaseHistoryAsync : " + new c.b.c.e_2().r(purchase));
                    if (! TextUtils.isEmpty(purchase.a())) {
                        try {
                            Log.e("UpgradeSubscription", "onBillingSetupFinished: Purchase JSON " + purchase.a());
                            JSONObject jsonObject = new JSONObject(purchase.a());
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

    @Override
    public void e(g_2 billingResult, List<Purchase> list) {
        if (billingResult.a() == 0 && list != null && list.size() > 0) {
            AppController.setPrefString(this, "subscription_id", selectedProductId);
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        } else if (billingResult.a() == 1) {
            Log.e("UpgradeSubscription", "onPurchasesUpdated: USER_CANCELED");
            AppController.isForeground = false;
            if (billingClient == null) {
                return;
            }
            billingClient.c();
            billingClient = null;
        } else if (billingResult.a() == 7) {
            Log.e("UpgradeSubscription", "onPurchasesUpdated: ITEM_ALREADY_OWNED");
            AppController.isForeground = false;
            if (billingClient == null) {
                return;
            }
            billingClient.c();
            billingClient = null;
        } else {
            Log.e("UpgradeSubscription", "onPurchasesUpdated" + billingResult.a());
            AppController.isForeground = false;
            if (billingClient == null) {
                return;
            }
            billingClient.c();
            billingClient = null;
        }
    }

    private void handlePurchase(Purchase purchase) {
        Log.e("UpgradeSubscription", "handlePurchase: " + purchase.b() + " : " + purchase.e());
        Log.e("UpgradeSubscription", "handlePurchase: Purchase Time : " + purchase.d());
        Log.e("UpgradeSubscription", "handlePurchase: Purchase JSON : " + new c.b.c.e_2().r(purchase));
        if (! TextUtils.isEmpty(purchase.a())) {
            try {
                JSONObject jsonObject = new JSONObject(purchase.a());
                if (AppStateUtils.hasJsonKey(jsonObject, "productId")) {
                    if (jsonObject.getString("productId").equalsIgnoreCase(selectedProductId)) {
                        AppController.setPrefString(this, "purchase_token", purchase.e());
                        AppController.setPrefString(this, "purchase_time", String.valueOf(purchase.d()));
                        AppController.setPrefString(context, "subscription_id", jsonObject.getString("productId"));
                        purchase.e();
                        String.valueOf(purchase.d());
                        h_2.a_2 consumeParamsBuilder = h_2.b();
                        consumeParamsBuilder.b(purchase.e());
                        h_2 consumeParams = consumeParamsBuilder.a();
                        i_2 listener = (billingResult, purchaseToken) -> onConsumeResponse(billingResult, purchaseToken);
                        billingClient.b(consumeParams, listener);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            AppController.setPrefString(this, "purchase_token", purchase.e());
            AppController.setPrefString(this, "purchase_time", String.valueOf(purchase.d()));
        }

        // Acknowledge purchase
        if (purchase.c() == 1) {
            if (! purchase.g()) {
                a_2.a_3 acknowledgePurchaseParams = a_2.b();
                acknowledgePurchaseParams.b(purchase.e());
                a_2 acknowledgePurchaseParams2 = acknowledgePurchaseParams.a();
                billingClient.a(acknowledgePurchaseParams2, billingResult -> {
                    // Handle the result of the acknowledgement
                    Log.e("UpgradeSubscription", "handlePurchase: ");
                    int responseCode = billingResult.a();
                });
            }
        }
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
        refreshSubscriptions();
        refreshInAppPurchases();
    }

    private void updateInAppButtons(List<String> skuList, g_2 billingResult, List<PurchaseHistoryRecord> list) {
        boolean oneTimeSubsExists = false;
        if (billingResult.a() == 0 && list != null) {
            for (PurchaseHistoryRecord purchase : list) {
                Log.e("UpgradeSubscription", "queryPurchaseHistoryAsync : " + new c.b.c.e_2().r(purchase));
                if (! TextUtils.isEmpty(purchase.a())) {
                    try {
                        Log.e("UpgradeSubscription", "onBillingSetupFinished: Purchase JSON " + purchase.a());
                        JSONObject jsonObject = new JSONObject(purchase.a());
                        if (AppStateUtils.hasJsonKey(jsonObject, "productId")) {
                            if (jsonObject.getString("productId")
                                    .equalsIgnoreCase("pd_3_device_onetime")) {
                                purchase.c();
                                String.valueOf(purchase.b());
                            }
                            if (jsonObject.getString("productId")
                                    .equalsIgnoreCase("pd_1_device_onetime")) {
                                if (! skuList.contains("pd_3_device_onetime")) {
                                    purchase.c();
                                    String.valueOf(purchase.b());
                                }
                            }
                            skuList.add(jsonObject.getString("productId"));
                            purchasedProductIds.add(jsonObject.getString("productId"));
                            oneTimeSubsExists = true;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (purchasedProductIds != null && purchasedProductIds.size() > 0) {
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
            if (oneTimeSubsExists) {
                if (skuList.size() > 0) {
                    if (skuList.contains("pd_3_device_onetime")) {
                        noSubscriptionText.setVisibility(View.VISIBLE);
                        threeDeviceButton.setVisibility(View.GONE);
                        oneDeviceButton.setVisibility(View.GONE);
                        oneDeviceOneTimeButton.setVisibility(View.GONE);
                        threeDeviceOneTimeButton.setVisibility(View.GONE);
                        return;
                    } else {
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

    private void updateSubsButtons(List<String> skuList, g_2 billingResult, List<PurchaseHistoryRecord> list) {
        boolean subsExists = false;
        if (billingResult.a() == 0 && list != null) {
            for (PurchaseHistoryRecord purchase : list) {
                Log.e("UpgradeSubscription", "queryPurchaseHistoryAsync : " + new c.b.c.e_2().r(purchase));
                if (! TextUtils.isEmpty(purchase.a())) {
                    try {
                        Log.e("UpgradeSubscription", "onBillingSetupFinished: Purchase JSON " + purchase.a());
                        JSONObject jsonObject = new JSONObject(purchase.a());
                        if (AppStateUtils.hasJsonKey(jsonObject, "productId")) {
                            if (jsonObject.getString("productId")
                                    .equalsIgnoreCase("pd_3_device")) {
                                purchase.c();
                                String.valueOf(purchase.b());
                            }
                            if (jsonObject.getString("productId")
                                    .equalsIgnoreCase("pd_1_device")) {
                                if (! skuList.contains("pd_3_device")) {
                                    purchase.c();
                                    String.valueOf(purchase.b());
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

    private void refreshSubscriptions() {
        if (billingClient != null && billingClient.d()) {
            queryOwnedSubscriptions();
        } else {
            startSubsBillingConnection("");
        }
    }


    private void refreshInAppPurchases() {
        if (billingClient != null && billingClient.d()) {
            queryOwnedInAppPurchases();
        } else {
            queryInAppSkuDetails("");
        }
    }

    private void onConsumeResponse(g_2 billingResult, String purchaseToken) {
        Log.e("UpgradeSubscription", "onConsumeResponse: " + billingResult.a());
        if (billingResult.a() == 0) {
            AppController.setPrefBoolean(this, "is_subscription_enable", true);
            AppController.setPrefString(this, "purchase_token", purchaseToken);
            runOnUiThread(() -> showConsumeSuccess(purchaseToken));
            AppController.isForeground = false;
        } else {
            AppController.isForeground = false;
            runOnUiThread(() -> showConsumeFailure());
        }
    }

    private void showConsumeFailure() {
        Toast.makeText(context, "onConsumeResponse: Fail : ", Toast.LENGTH_SHORT).show();
    }

    private void showConsumeSuccess(String purchaseToken) {
        Toast.makeText(context, "onConsumeResponse: Success : " + purchaseToken, Toast.LENGTH_SHORT)
                .show();
    }

    private void onOneDeviceClick(View view) {
        selectedProductId = "pd_1_device";
        startSubscriptionPurchase(selectedProductId);
    }

    private void onThreeDeviceClick(View view) {
        selectedProductId = "pd_3_device";
        startSubscriptionPurchase(selectedProductId);
    }

    private void onOneDeviceOneTimeClick(View view) {
        selectedProductId = "pd_1_device_onetime";
        startOneTimePurchase(selectedProductId);
    }

    private void onThreeDeviceOneTimeClick(View view) {
        selectedProductId = "pd_3_device_onetime";
        startOneTimePurchase(selectedProductId);
    }

    private void onCloseClick(View view) {

        finish();

    }
}
