package com.android.billingclient.api;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Test code alone makes the billing stand-in hold a purchase, as if bought earlier on this account. */
public final class BillingForTests {
    public static Purchase addPurchase(String skuType, String sku) {
        try {
            JSONObject json = new JSONObject()
                    .put("productId", sku)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("acknowledged", false);
            synchronized (BillingClient.HELD) {
                BillingClient.HELD.add(new BillingClient.HeldPurchase(skuType, json));
            }
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void clearPurchases() {
        synchronized (BillingClient.HELD) {
            BillingClient.HELD.clear();
        }
    }
}
