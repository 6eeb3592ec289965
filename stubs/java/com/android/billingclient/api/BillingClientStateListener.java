/*
 * Stand-in for Google Play Billing's BillingClientStateListener (com.android.billingclient.api):
 * hears the end of a connection attempt and a lost connection.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
