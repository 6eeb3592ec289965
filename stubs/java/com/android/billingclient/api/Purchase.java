/*
 * Stand-in for Google Play Billing's Purchase (com.android.billingclient.api): a purchase as the
 * store wrote it (a JSON object) with the store's signature; the getters read that JSON.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mParsedJson;

    public Purchase(String originalJson, String signature) throws JSONException {
        mOriginalJson = originalJson;
        mSignature = signature;
        mParsedJson = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    /**
     * Reads only a single productId, while the real Purchase also reads a productIds array for
     * purchases of several products.
     */
    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        if (mParsedJson.has("productId")) {
            products.add(mParsedJson.optString("productId"));
        }
        return products;
    }

    public String getPurchaseToken() {
        return mParsedJson.optString("purchaseToken");
    }

    public String getOrderId() {
        return mParsedJson.optString("orderId");
    }

    public int getPurchaseState() {
        switch (mParsedJson.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE)) {
            case PurchaseState.PURCHASED:
                return PurchaseState.PURCHASED;
            case PurchaseState.PENDING:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    @Override
    public String toString() {
        return "Purchase{json=" + mOriginalJson + "}";
    }

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
