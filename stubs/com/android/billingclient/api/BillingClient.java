/*
 * Stand-in for the Play Billing Library's BillingClient (the 5.x/6.x API, only the members the app
 * calls). Play billing has no service here, so this is a store that answers unpaid: it connects,
 * lists the products asked for (SkuDetails built from the ids in the request; it knows no prices),
 * and holds no purchase, so the purchase history is empty. launchBillingFlow offers the product in a
 * dialog that takes no payment and can only be cancelled, after which the PurchasesUpdatedListener
 * hears USER_CANCELED. Consume and acknowledge act on held purchases only. As from the real library,
 * every answer comes on the main thread, and the connection is made on it too.
 *
 * Only test code adds a purchase (as if bought earlier on this account): the held list is
 * package-private, and the one class that fills it lies among the tests
 * (src/test/java/com/android/billingclient/api/BillingForTests.java).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    // purchases held by the account: type ("subs" / "inapp") and the purchase JSON
    static final List<HeldPurchase> HELD = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private boolean closed;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return connected && !closed;
    }

    public void startConnection(BillingClientStateListener listener) {
        closed = false;
        mainHandler.post(() -> {
            if (!closed) {
                connected = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        closed = true;
        connected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!isReady()) {
            mainHandler.post(() -> listener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        List<SkuDetails> skuDetailsList = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                JSONObject json = new JSONObject().put("productId", sku).put("type", params.getSkuType());
                skuDetailsList.add(new SkuDetails(json.toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), skuDetailsList));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        if (!isReady()) {
            mainHandler.post(() -> listener.onPurchaseHistoryResponse(disconnected(), null));
            return;
        }
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        try {
            synchronized (HELD) {
                for (HeldPurchase held : HELD) {
                    if (held.skuType.equals(skuType)) {
                        records.add(new PurchaseHistoryRecord(held.json.toString(), ""));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), records));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return disconnected();
        }
        SkuDetails skuDetails = params.getSkuDetails();
        new AlertDialog.Builder(activity)
                .setTitle(skuDetails.getSku())
                .setMessage("Buy " + skuDetails.getSku() + " (" + skuDetails.getType() + ")?\n"
                        + "This store takes no payment, so nothing can be bought here.")
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> purchasesUpdatedListener.onPurchasesUpdated(
                        result(BillingResponseCode.USER_CANCELED), null))
                .show();
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult answer;
        if (!isReady()) {
            answer = disconnected();
        } else {
            HeldPurchase held = findHeld(params.getPurchaseToken());
            if (held == null) {
                answer = result(BillingResponseCode.ITEM_NOT_OWNED);
            } else {
                synchronized (HELD) {
                    HELD.remove(held);
                }
                answer = result(BillingResponseCode.OK);
            }
        }
        mainHandler.post(() -> listener.onConsumeResponse(answer, params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult answer;
        if (!isReady()) {
            answer = disconnected();
        } else {
            HeldPurchase held = findHeld(params.getPurchaseToken());
            if (held == null) {
                answer = result(BillingResponseCode.ITEM_NOT_OWNED);
            } else {
                try {
                    held.json.put("acknowledged", true);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                answer = result(BillingResponseCode.OK);
            }
        }
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(answer));
    }

    private static HeldPurchase findHeld(String purchaseToken) {
        synchronized (HELD) {
            for (HeldPurchase held : HELD) {
                if (held.json.optString("purchaseToken").equals(purchaseToken)) {
                    return held;
                }
            }
        }
        return null;
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode);
    }

    static final class HeldPurchase {
        final String skuType;
        final JSONObject json;

        HeldPurchase(String skuType, JSONObject json) {
            this.skuType = skuType;
            this.json = json;
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }
}
