/*
 * Stand-in for Google Play Billing's PendingPurchasesParams (com.android.billingclient.api):
 * whether the app accepts pending one-time purchases.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    private final boolean mOneTimeProducts;

    private PendingPurchasesParams(boolean oneTimeProducts) {
        mOneTimeProducts = oneTimeProducts;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    boolean isOneTimeProductsEnabled() {
        return mOneTimeProducts;
    }

    /**
     * Lacks the real builder's enablePrepaidPlans option.
     */
    public static final class Builder {
        private boolean mOneTimeProducts;

        private Builder() {
        }

        public Builder enableOneTimeProducts() {
            mOneTimeProducts = true;
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams(mOneTimeProducts);
        }
    }
}
