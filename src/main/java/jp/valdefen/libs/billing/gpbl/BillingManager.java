/*
 * Wraps a Play Billing client for one-time in-app products. The constructor builds the client with
 * this object as its purchase listener. Product-detail queries, purchase flows, consumes and
 * purchase queries all go through executeServiceRequest, which runs a request at once or
 * reconnects first. Purchases pushed by the client collect in mPurchases and go to a
 * BillingUpdatesListener, which also receives consume results. Purchase queries answer through
 * QueryPurchasesResponseListener with a ValdefenPurchaseResult. mIsServiceConnected, set only by
 * the connection callbacks, is the shared state that decides whether a request must wait for a
 * reconnect.
 */
package jp.valdefen.libs.billing.gpbl;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Static, so each constructor call overwrites it and it holds the key given to the most
     * recently created manager.
     */
    private static String BASE_64_ENCODED_PUBLIC_KEY;

    // Debugging
    private static final String TAG = "BillingManager";

    // The Helper object
    private BillingClient mBillingClient;
    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    /**
     * Filled by handlePurchase from onPurchasesUpdated and emptied only when a purchase query
     * finishes OK. Between queries it can therefore hold purchases from several updates, and the
     * whole list is what gets forwarded.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    /**
     * Created lazily by the first consumeAsync. Being a set, it keeps one entry per token even if
     * the same token is consumed twice.
     */
    private Set<String> mTokensToBeConsumed;

    /**
     * Starts false, so the first request made before init opens its own connection. It becomes
     * true only after a setup answer of OK and false after a disconnect callback.
     */
    private boolean mIsServiceConnected;

    public BillingManager(@NonNull final Activity activity, final BillingUpdatesListener updatesListener,
            String key) {
        Log.d(TAG, "Creating Billing client.");
        BASE_64_ENCODED_PUBLIC_KEY = key;
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;

        // Pending one-time purchases are enabled, so a purchase still awaiting payment can reach
        // onPurchasesUpdated; setListener(this) routes every purchase update there.
        PendingPurchasesParams params = PendingPurchasesParams.newBuilder().
        		enableOneTimeProducts().
        		build();
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).
        		enablePendingPurchases(params).
        		build();
    }

    public static boolean isOkResponse(@NonNull final ValdefenPurchaseResult result) {
        return isOkResponse(result.getResponseCode());
    }

    public static boolean isOkResponse(int resultCode) {
        return resultCode == BillingResponseCode.OK;
    }

    public static boolean isUserCancelled(int responseCode) {
        return responseCode == BillingClient.BillingResponseCode.USER_CANCELED;
    }

    /**
     * The listener's onBillingClientSetupFinished runs only when setup answers OK. On any other
     * code the listener is not called at all.
     */
    public void init() {
        Log.d(TAG, "Starting setup.");

        startServiceConnection( new Runnable() {
    		@Override
    		public void run() {
    			mBillingUpdatesListener.onBillingClientSetupFinished();
                Log.d(TAG, "Setup successful. Querying inventory.");
    		}
    	});
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
            	handlePurchase(purchase);
            }

            // A successful update without any collected purchase is reported as an error
            if (mPurchases.size() > 0) {
                // The listener gets the live mPurchases list, not a copy, so later updates or a
                // successful purchase query change what it holds.
                mBillingUpdatesListener.onPurchasesUpdated(responseCode, mPurchases);
            } else {
                Log.e(TAG, "onPurchasesUpdated successful. But valid purchases were nothing.");
                mBillingUpdatesListener.onPurchasesUpdated(BillingResponseCode.ERROR, null);
            }
        } else {
            mBillingUpdatesListener.onPurchasesUpdated(responseCode, null);
        }
    }

    /**
     * The purchase result does not come back here; it arrives later through onPurchasesUpdated.
     * The single product and the account id are packed into the flow parameters.
     */
    public void initiatePurchaseFlow(@NonNull final ProductDetails productDetails, final String obfuscatedUserId) {
        executeServiceRequest(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Launching in-app purchase flow. productId = " + productDetails.getProductId());
		        BillingFlowParams.ProductDetailsParams params =
		                BillingFlowParams.ProductDetailsParams.newBuilder().
		        			setProductDetails(productDetails).
		        			build();
		        // Double-brace initialization makes an anonymous ArrayList subclass holding just
		        // the one params entry.
		        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<BillingFlowParams.ProductDetailsParams>() {{
		                    add(params);
		                }};

		        BillingFlowParams flowParams =
		                BillingFlowParams.newBuilder().
		        			setProductDetailsParamsList(productDetailsParamsList).
		        			setObfuscatedAccountId(obfuscatedUserId).
		        			build();
                
		        mBillingClient.launchBillingFlow(mActivity, flowParams);
			}
		});
    }

    /**
     * The connection is ended and the reference cleared only when the client reports ready;
     * otherwise the client is kept as it is.
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");

        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Every id is wrapped as an INAPP product, so ids given here are always queried as in-app
     * products, never as subscriptions.
     */
    public void queryProductDetailsAsync(List<String> productIds, ProductDetailsResponseListener listener){
    	ArrayList<QueryProductDetailsParams.Product> list = new ArrayList<QueryProductDetailsParams.Product>();
    	for(String productId : productIds) {
    		list.add(QueryProductDetailsParams.Product.newBuilder().
    				setProductId(productId).
    				setProductType(BillingClient.ProductType.INAPP).build());
    	}
    	queryProductDetailsAsync(list, listener);
    }

    /**
     * The list is captured by the runnable, so if a reconnect is needed, the query uses the list's
     * contents at the time setup succeeds.
     */
    public void queryProductDetailsAsync(
    		final ArrayList<QueryProductDetailsParams.Product> queryParamProduct, 
    		final ProductDetailsResponseListener listener) {
    	executeServiceRequest(new Runnable() {
			@Override
			public void run() {
		        QueryProductDetailsParams queryProductDetailsParams =
		                QueryProductDetailsParams.newBuilder().
		                setProductList(queryParamProduct)
		                .build();
		        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
			}
		});
    }

    /**
     * productId and response are not sent to billing. They are captured and returned in
     * onConsumeFinished with the token and response code, so the caller can match the result to
     * its request.
     */
    public void consumeAsync(String purchaseToken, String productId, String response) {
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        }
        mTokensToBeConsumed.add(purchaseToken);

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
            	// This purchaseToken is the callback parameter, which shadows the outer argument
            	// and is the token the client reports.
            	mBillingUpdatesListener.onConsumeFinished(purchaseToken, billingResult.getResponseCode(), productId, response);
            }
        };

        // Creating a runnable from the request to use it inside our connection retry policy below
        executeServiceRequest(new Runnable() {
        	@Override
        	public void run() {
                // Consume the purchase async
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder().
                        	setPurchaseToken(purchaseToken).
                        	build();
                mBillingClient.consumeAsync(consumeParams, onConsumeListener);
        	}
        });
    }

    /**
     * Appends without checking for duplicates, so a purchase delivered twice appears twice.
     */
    private void handlePurchase(Purchase purchase) {
        mPurchases.add(purchase);
    }

    /**
     * Only an OK result with a live client clears mPurchases; the result's own list is not copied
     * in. Any other code, or a client nulled by destroy, only logs. The listener is called in both
     * cases when it is not null.
     */
    private void onQueryPurchasesFinished(ValdefenPurchaseResult result, QueryPurchasesResponseListener listener) {
        // Have we been disposed of in the meantime, or was the result code bad?
        if (mBillingClient == null || result.getResponseCode() != BillingResponseCode.OK) {
            Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad - quitting");
            
        } else {
        	Log.d(TAG, "Query inventory was successful.");

            mPurchases.clear();
        }

        if(listener != null) {
            listener.onQueryPurchaseFinished(result);        	
        }
    }

    /**
     * A synchronous check on mBillingClient with no reconnect of its own. queryPurchases calls it
     * only inside a request that executeServiceRequest runs once connected.
     */
    public boolean areSubscriptionsSupported() {
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingResponseCode.OK;
    }

    /**
     * Queries either subscription or in-app purchases and reports the result to the listener.
     */
    public void queryPurchases(QueryPurchasesResponseListener listener, boolean isSubs) {
        executeServiceRequest(new Runnable() {
			@Override
			public void run() {
		        // Start time for the elapsed-time log in ValdefenQueryPurchasesResponseListener.
		        long time = System.currentTimeMillis();
		        if(isSubs) {
			        // Subscription purchases are only queried when subscriptions are supported
			        if (areSubscriptionsSupported()) {
			        	mBillingClient.queryPurchasesAsync(
			        			QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
			        			new ValdefenQueryPurchasesResponseListener(time, listener));
			        } else {
			            Log.i(TAG, "Skipped subscription purchases query since they are not supported");
			            // A FEATURE_NOT_SUPPORTED result with an empty list is built locally and
			            // sent down the same path as a real answer, so the caller always gets one
			            // callback. Since the code is not OK, mPurchases is left unchanged.
			            onQueryPurchasesFinished(new ValdefenPurchaseResult(
			            		BillingResult.newBuilder().setResponseCode(BillingResponseCode.FEATURE_NOT_SUPPORTED).build(),
			            		new ArrayList<Purchase>()),
			            		listener);
			        }
		        } else {
		        	mBillingClient.queryPurchasesAsync(
                			QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                			new ValdefenQueryPurchasesResponseListener(time, listener));
		        }
			}
		});
    }

    /**
     * Each call registers a new state listener. executeOnSuccess runs only on an OK setup, so a
     * request waiting on a failed setup is dropped. A disconnect only clears the flag; the next
     * executeServiceRequest reconnects.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Log.d(TAG, "Setup finished. Response code: " + responseCode);

                if (responseCode == BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Example: after a disconnect, consumeAsync calls startConnection, and the consume runnable
     * runs inside onBillingSetupFinished once setup reports OK.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, reconnect and run the request once connected.
        	startServiceConnection(runnable);
        }
    }

    /**
     * Listener to the updates that happen when purchases list was updated or consumption of the
     * item was finished
     */
    public interface BillingUpdatesListener {
        /**
         * Called only from init's success path.
         */
        public void onBillingClientSetupFinished();

        /**
         * purchases is null whenever the code is not OK. On OK it is the mPurchases list itself.
         */
        public void onPurchasesUpdated(int responseCode, List<Purchase> purchases);

        /**
         * token is the one reported by the client; productId and response are passed back
         * unchanged from consumeAsync.
         */
        public void onConsumeFinished(String token, int result, String productId, String response);
    }

    /**
     * Wrapper of a BillingResult and the purchase list that came with it.
     */
    public class ValdefenPurchaseResult {
    	private BillingResult mBillingResult;
    	private List<Purchase> mPurchaseList;

    	ValdefenPurchaseResult(BillingResult billingResult, List<Purchase> purchaseList) {
    		mBillingResult = billingResult;
    		mPurchaseList = purchaseList;
    	}

    	public int getResponseCode() {
    		return mBillingResult.getResponseCode();
    	}

    	public List<Purchase> getPurchasesList() {
    		return mPurchaseList;
    	}
    }

    public static interface QueryPurchasesResponseListener {
    	void onQueryPurchaseFinished(ValdefenPurchaseResult valdefenPurchasesResult);
    }

    /**
     * Measures the time since the start value captured in queryPurchases and hands the client's
     * answer to onQueryPurchasesFinished.
     */
    private class ValdefenQueryPurchasesResponseListener implements PurchasesResponseListener {
    	private final long mTime;
    	private final QueryPurchasesResponseListener mListener;

    	ValdefenQueryPurchasesResponseListener(long time, QueryPurchasesResponseListener listener) {
    		mTime = time;
    		mListener = listener;
		}

		@Override
		public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
			Log.i(TAG, "Querying queryPurchases() result code: " + billingResult.getResponseCode());
			Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - mTime)
					+ "ms");
			if (billingResult.getResponseCode() != BillingResponseCode.OK) {
				Log.e(TAG, "queryPurchases() got an error response code: "
						+ billingResult.getResponseCode());
			}
			// Error results are wrapped and forwarded too, with the purchase list exactly as the
			// client gave it.
			onQueryPurchasesFinished(new ValdefenPurchaseResult(billingResult, purchases), mListener);
		}
    }
}
