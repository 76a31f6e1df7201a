/*
 * Stand-in for the Play Billing Library's BillingResult (see BillingClient for what the stand-in is):
 * the response code of one billing call.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
