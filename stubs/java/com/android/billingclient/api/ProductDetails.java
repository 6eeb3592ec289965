/*
 * Stand-in for Google Play Billing's ProductDetails (com.android.billingclient.api): a product
 * the store offers, with its id, type and title.
 */
package com.android.billingclient.api;

public final class ProductDetails {
    private final String mProductId;
    private final String mProductType;
    private final String mTitle;

    ProductDetails(String productId, String productType, String title) {
        mProductId = productId;
        mProductType = productType;
        mTitle = title;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getTitle() {
        return mTitle;
    }

    String getProductType() {
        return mProductType;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId=" + mProductId + ", productType=" + mProductType
                + ", title=" + mTitle + "}";
    }
}
