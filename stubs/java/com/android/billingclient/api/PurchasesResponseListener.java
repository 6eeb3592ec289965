/*
 * Stand-in for Google Play Billing's PurchasesResponseListener (com.android.billingclient.api):
 * hears the purchases owned for a product type.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
