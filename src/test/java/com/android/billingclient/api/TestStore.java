/*
 * Test-only hook into the Google Play Billing stand-in's store (PlayStore): lets a test own
 * purchases, make the next billing flow pay, or make the next consume or purchase query fail.
 */
package com.android.billingclient.api;

import org.robolectric.RuntimeEnvironment;

public final class TestStore {
    private TestStore() {
    }

    /** Adds an owned purchase (Purchase.PurchaseState.PURCHASED or PENDING) of an app product. */
    public static Purchase addOwned(String productType, String productId, int purchaseState) {
        Purchase purchase = PlayStore.newPurchase(RuntimeEnvironment.getApplication().getPackageName(),
                productId, purchaseState, null);
        PlayStore.own(purchase, productType);
        return purchase;
    }

    /** Makes the next billing flow buy its product, in the given purchase state. */
    public static void buyOnNextFlow(int purchaseState) {
        synchronized (PlayStore.class) {
            PlayStore.nextFlowState = purchaseState;
        }
    }

    /** Makes the next consume answer this response code and consume nothing. */
    public static void failNextConsume(int responseCode) {
        synchronized (PlayStore.class) {
            PlayStore.nextConsumeFailure = responseCode;
        }
    }

    /** Makes the next purchase query answer this response code with no purchases. */
    public static void failNextQuery(int responseCode) {
        synchronized (PlayStore.class) {
            PlayStore.nextQueryFailure = responseCode;
        }
    }

    /** Forgets every owned purchase and every outcome set above. */
    public static void reset() {
        PlayStore.reset();
    }
}
