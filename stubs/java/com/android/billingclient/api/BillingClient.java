/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api): a client of
 * the device's store (PlayStore), which connects, describes products and answers unpaid. Every
 * listener is called later on the main looper, as the real client answers asynchronously.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    private final Context mContext;
    private final PurchasesUpdatedListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mReady;
    private volatile boolean mClosed;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mContext = context;
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(final BillingClientStateListener listener) {
        if (mClosed) {
            // A closed client cannot be reused.
            post(() -> listener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.DEVELOPER_ERROR)));
            return;
        }
        post(() -> {
            if (!mClosed) {
                mReady = true;
                listener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK));
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void endConnection() {
        mReady = false;
        mClosed = true;
    }

    /**
     * Only SUBSCRIPTIONS ever gives OK here; every other feature gives FEATURE_NOT_SUPPORTED, even
     * one that a current Play Store supports.
     */
    public BillingResult isFeatureSupported(String feature) {
        if (!mReady) {
            return BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        return BillingResult.of(FeatureType.SUBSCRIPTIONS.equals(feature)
                ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    /**
     * Every product asked for comes back as found, titled from its id and with no prices or
     * offers, while the real store answers only products set up for the app, with their set titles
     * and prices.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            final ProductDetailsResponseListener listener) {
        if (!mReady) {
            post(() -> listener.onProductDetailsResponse(
                    BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<ProductDetails>()));
            return;
        }
        final List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProducts()) {
            details.add(new ProductDetails(product.getProductId(), product.getProductType(),
                    titleOf(product.getProductId())));
        }
        post(() -> listener.onProductDetailsResponse(BillingResult.of(BillingResponseCode.OK), details));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        if (!mReady) {
            post(() -> listener.onQueryPurchasesResponse(
                    BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<Purchase>()));
            return;
        }
        Integer failure = PlayStore.takeQueryFailure();
        final BillingResult result = BillingResult.of(failure != null ? failure : BillingResponseCode.OK);
        final List<Purchase> purchases = failure != null
                ? new ArrayList<Purchase>() : PlayStore.ownedOfType(params.getProductType());
        post(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    /**
     * Shows the store's purchase screen for the one product asked. The store takes no payment, so
     * the flow ends as the user leaving it, unless a test has set what the next flow buys.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mReady) {
            return BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        // No purchase screen is shown, unlike the real client, which opens the Play purchase sheet
        // over the activity; the listener hears the outcome chosen here without any user action.
        ProductDetails product = params.getProductDetailsParamsList().get(0).getProductDetails();
        final BillingResult result;
        final List<Purchase> purchases;
        boolean alreadyOwned = PlayStore.ownsProduct(product.getProductId());
        Integer state = alreadyOwned ? null : PlayStore.takeFlowState();
        if (alreadyOwned) {
            result = BillingResult.of(BillingResponseCode.ITEM_ALREADY_OWNED);
            purchases = null;
        } else if (state == null) {
            result = BillingResult.of(BillingResponseCode.USER_CANCELED);
            purchases = null;
        } else {
            Purchase purchase = PlayStore.newPurchase(activity.getPackageName(), product.getProductId(),
                    state, params.getObfuscatedAccountId());
            PlayStore.own(purchase, product.getProductType());
            result = BillingResult.of(BillingResponseCode.OK);
            purchases = Collections.singletonList(purchase);
        }
        post(() -> mListener.onPurchasesUpdated(result, purchases));
        return BillingResult.of(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        final BillingResult result = BillingResult.of(mReady
                ? PlayStore.consume(token) : BillingResponseCode.SERVICE_DISCONNECTED);
        post(() -> listener.onConsumeResponse(result, token));
    }

    /** The title the store shows: the product id without the app's package prefix. */
    private String titleOf(String productId) {
        String prefix = mContext.getPackageName() + ".";
        if (productId.startsWith(prefix) && productId.length() > prefix.length()) {
            return productId.substring(prefix.length());
        }
        return productId;
    }

    private void post(Runnable callback) {
        mMainHandler.post(callback);
    }

    public static final class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;
        private PendingPurchasesParams mPendingPurchasesParams;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            mPendingPurchasesParams = params;
            return this;
        }

        public BillingClient build() {
            if (mContext == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (mListener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (mPendingPurchasesParams == null || !mPendingPurchasesParams.isOneTimeProductsEnabled()) {
                throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            }
            return new BillingClient(mContext.getApplicationContext() != null
                    ? mContext.getApplicationContext() : mContext, mListener);
        }
    }

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /**
     * Only SUBSCRIPTIONS is declared, while the real FeatureType lists more features.
     */
    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }
}
