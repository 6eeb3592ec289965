/*
 * Stand-in for Google Play Billing's ConsumeResponseListener (com.android.billingclient.api):
 * hears the result of a consume, with the token it was for.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
