/*
 * Stand-in for the Play Store app's own records behind Google Play Billing: the purchases owned
 * on this device. It answers unpaid; only test code in this package may change that.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class PlayStore {
    /** Owned purchases by purchase token, each with its product type. */
    static final Map<String, Owned> owned = new LinkedHashMap<>();
    /** Purchase state the next billing flow buys with; null: the flow ends unpaid. */
    static Integer nextFlowState;
    /** Response code of the next consume; null: consume normally. */
    static Integer nextConsumeFailure;
    /** Response code of the next purchase query; null: answer normally. */
    static Integer nextQueryFailure;

    private static final Random sRandom = new Random();

    private PlayStore() {
    }

    static final class Owned {
        final Purchase purchase;
        final String productType;

        Owned(Purchase purchase, String productType) {
            this.purchase = purchase;
            this.productType = productType;
        }
    }

    /** Writes a new purchase as the store does: its JSON record and the store's signature. */
    static Purchase newPurchase(String packageName, String productId, int purchaseState,
            String obfuscatedAccountId) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", String.format("GPA.%04d-%04d-%04d-%05d", sRandom.nextInt(10000),
                    sRandom.nextInt(10000), sRandom.nextInt(10000), sRandom.nextInt(100000)));
            json.put("packageName", packageName);
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", purchaseState);
            json.put("purchaseToken", newToken());
            if (obfuscatedAccountId != null && !obfuscatedAccountId.isEmpty()) {
                json.put("obfuscatedAccountId", obfuscatedAccountId);
            }
            String originalJson = json.toString();
            return new Purchase(originalJson, sign(originalJson));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized void own(Purchase purchase, String productType) {
        owned.put(purchase.getPurchaseToken(), new Owned(purchase, productType));
    }

    static synchronized boolean ownsProduct(String productId) {
        for (Owned o : owned.values()) {
            if (o.purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    static synchronized List<Purchase> ownedOfType(String productType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Owned o : owned.values()) {
            if (o.productType.equals(productType)) {
                purchases.add(o.purchase);
            }
        }
        return purchases;
    }

    /** Consumes a bought purchase; returns the response code. */
    static synchronized int consume(String purchaseToken) {
        if (nextConsumeFailure != null) {
            int code = nextConsumeFailure;
            nextConsumeFailure = null;
            return code;
        }
        Owned o = owned.get(purchaseToken);
        if (o == null || o.purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        }
        owned.remove(purchaseToken);
        return BillingClient.BillingResponseCode.OK;
    }

    static synchronized Integer takeFlowState() {
        Integer state = nextFlowState;
        nextFlowState = null;
        return state;
    }

    static synchronized Integer takeQueryFailure() {
        Integer code = nextQueryFailure;
        nextQueryFailure = null;
        return code;
    }

    static synchronized void reset() {
        owned.clear();
        nextFlowState = null;
        nextConsumeFailure = null;
        nextQueryFailure = null;
    }

    private static String newToken() {
        StringBuilder token = new StringBuilder();
        String letters = "abcdefghijklmnopqrstuvwxyz";
        for (int i = 0; i < 24; i++) {
            token.append(letters.charAt(sRandom.nextInt(letters.length())));
        }
        return token.append(".AO-J1O").append(Long.toString(sRandom.nextLong() & Long.MAX_VALUE, 36))
                .toString();
    }

    private static String sign(String originalJson) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(originalJson.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
