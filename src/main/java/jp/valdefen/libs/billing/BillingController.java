/*
 * Drives in-app purchases for one Activity through a BillingManager and reports outcomes to a
 * single BillingResultListener, using the ResultType codes. Init must run before any query,
 * purchase, consume or destroy call, because it creates the manager those methods use.
 * queryProductDetails fills the static mProductInfo cache, which is shared by all controllers;
 * startBilling and the confirm dialog read that cache. checkInventory and checkPending query owned
 * purchases, and checkInventory may open a restore dialog. mBillingRunning blocks overlapping
 * flows and is cleared by finishBillingRunning, which also fires onFinished; mRestoreProcessing
 * stops a consume made during restore from ending the flow.
 */
package jp.valdefen.libs.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.valdefen.alice.AppConsts;
import jp.valdefen.alice.R;
import jp.valdefen.libs.billing.gpbl.BillingManager;

/**
 * コントローラークラス.
 *
 */
public class BillingController implements BillingManager.BillingUpdatesListener {
    private static final String TAG = "BillingController";


    /**
     * 各種処理の戻り値.
     */
    public @interface ResultType {
        /**
         * Constants in an annotation type are implicitly public static final ints. Zero is plain
         * success, negative values are failures or refusals, and positive values tell the listener
         * which success path to take next.
         */
        int OK = 0;                     //ok
        int USER_CANCELLED = -1;       //ユーザー操作による処理キャンセル
        int CALL_QUERY_SKU_DETAILS = -2; //商品情報が未取得
        int API_ERROR = -3;             //google play との通信に失敗
        int ALREADY_RUNNING = -4;       //すでにビリング処理中
        int ITEM_NOT_FOUND = -5;        //所有しているアイテムが見つからない
        int NW_NOT_REACHABLE = -6;      //ネットワークに問題がある
        int NO_PERMITTED = -7;          //レシートが取得できない
        int ANOTHER_ERROR = -8;         //その他のエラー。基本的に想定されない。(event_error を送信する)
        // 処理成功時
        int NEW_PURCHASE = 1;           //アプリ内課金処理を開始する(=新規購入)
        int RESTORE = 2;                //所有済アイテムが存在するので、復元処理をする
        int CAN_START_BILLING = 3;      //復元必要アイテムが無いので、通常通りの処理を開始する
    }

    //商品IDごとの商品情報
    public static HashMap<String, ProductDetails> mProductInfo = new HashMap<>();

    /**
     * Used to read string resources, build dialogs, reach the UI thread and open the terms page.
     */
    private Activity mActivity;


    /* インスタンス変数 */
    private boolean mBillingRunning;           //ビリング処理実行中か否か
    /**
     * Never null after construction, because the constructor rejects null and no setter exists.
     */
    private BillingResultListener mBillingResultListener;

    /**
     * Kept so resetRunning can dismiss whichever dialog is open; each dialog callback sets its
     * field back to null.
     */
    private AlertDialog mNewPurchaseAlertDialog = null;
    private AlertDialog mInventoryFoundAlertDialog = null;
    /**
     * Set only through setRestoreProcessing and cleared by resetRunning; while true,
     * onConsumeFinished leaves the flow running.
     */
    private boolean mRestoreProcessing;

    /* ビリング処理 */
    private BillingManager mBillingManager;


    /**
     * Only stores state; the BillingManager is not created until Init, so no billing call works
     * before that.
     */
    public BillingController(
            Activity activity, BillingResultListener listener) throws Exception {
        super();

        // Checked up front so the callbacks below can call the listener directly.
        if(listener == null) {
            throw new Exception("listener must not be null.");
        }

        mActivity = activity;
        mBillingResultListener = listener;
        mBillingRunning = false;
        mRestoreProcessing = false;
    }

    /**
     * Open billing handler.
     */
    public void Init() {
        // Passes this as the update listener, so setup, purchase and consume results come back
        // through onBillingClientSetupFinished, onPurchasesUpdated and onConsumeFinished.
        mBillingManager = new BillingManager(mActivity, this, null);
        mBillingManager.init();
    }

    /**
     * BillingController 内での ViewにAccessする終了処理.
     */
    public void destroy() {
        Log.e(TAG, "destroy");
        // Requires Init to have run first, since mBillingManager is null until then.
        mBillingManager.destroy();
    }

    /**
     * BillingControllerの生存中であってある程度状態をリセットする.
     */
    public void resetRunning() {
        // Acts only while a flow is running; check-only inventory checks and checkPending never
        // set the flag, so they are untouched here.
        if(mBillingRunning) {
            Log.e(TAG, "resetRunning");
            /* 各種表示の終了 */
            if (mNewPurchaseAlertDialog != null) {
                // dismiss, unlike cancel, does not run the dialog's cancel listener, so no
                // USER_CANCELLED is sent for a dialog closed this way.
                mNewPurchaseAlertDialog.dismiss();
                mNewPurchaseAlertDialog = null;
            }

            if (mInventoryFoundAlertDialog != null) {
                mInventoryFoundAlertDialog.dismiss();
                mInventoryFoundAlertDialog = null;
            }

            /* 終了処理を呼び出し＆動作中にリセットする */
            mBillingRunning = false;
            mRestoreProcessing = false;

            /* 動作終了を通知する */
            finishBillingRunning();

        }
    }


    /**
     * Returns null for an id that was not in the last successful query, or when nothing has been
     * queried yet.
     */
    public ProductDetails getProductDetails(String productID) {
        return mProductInfo.get(productID);
    }

    public void queryProductDetails(List<String> productIdList) {
        // Asynchronous: the method returns at once, and the cache changes only when the callback
        // below runs.
        mBillingManager.queryProductDetailsAsync(productIdList, new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        int responseCode = billingResult.getResponseCode();
                        // On a failed query the cache keeps its previous contents.
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            Log.e(TAG, "Unsuccessful query. Error code: " + responseCode);
                        } else {
                            if (productDetailsList == null) {
                                Log.e(TAG, "ProductDetails is null");
                            } else {
                                // The cache is cleared before refilling, so ids absent from the
                                // latest response disappear. The map is static, so this also
                                // changes what other controllers see.
                                BillingController.mProductInfo.clear();
                                StringBuilder productDetailsStr = new StringBuilder();
                                for (ProductDetails productDetails : productDetailsList) {
                                    BillingController.mProductInfo.put(productDetails.getProductId(), productDetails);
                                    productDetailsStr.append(productDetails.toString()).append(", ");
                                }
                                Log.e(TAG, "GetProductDetails result=" + productDetailsStr);
                            }
                        }
                        // Runs for success, error and null-list cases alike, so the receiver must
                        // check both the list (which may be null) and the raw response code.
                        mBillingResultListener.onProductDataReceived(productDetailsList, responseCode);
                    }
                });
    }

    /**
     * Check inventory.(check current orders item)
     */
    public void checkInventory(boolean check_only, final String productId, final String obfuscatedUserId,
                               boolean isPromoAndPoint, boolean justBeforeRestore) {

        /* 課金処理中の再度のコールは拒否 */
        if(mBillingRunning) {
            // A rejected call still reports through onInventoryChecked, with ALREADY_RUNNING,
            // ITEM_UNAVAILABLE and an empty sku and payload. The running flow is not disturbed.
            Log.d(TAG, "[IABV3] Billing Process is already running");
            mBillingResultListener.onInventoryChecked(
                    new ArrayList<Purchase>(), BillingController.ResultType.ALREADY_RUNNING, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, check_only, "", "");
            return;
        }

        /* 状態を処理中に変更（リスナーに登録された側での終了フラグチェックのため InventoryCheckだけが特別扱い。*/
        if (!check_only) {
            // A check-only call never sets the flag, and its result paths never call
            // finishBillingRunning, so it neither blocks nor ends a real flow.
            mBillingRunning = true;
        }

        Log.d(TAG, "[IABV3] checkInventory start querying inventory");

        BillingManager.QueryPurchasesResponseListener queryPurchasesResponseListener =
                new BillingManager.QueryPurchasesResponseListener(){
                    @Override
                    public void onQueryPurchaseFinished(BillingManager.ValdefenPurchaseResult result) {
                        // On a failed query, a non-check-only flow ends here. On success,
                        // processCheckInventoryResult decides what happens next.
                        if (!BillingManager.isOkResponse(result)) {
                            Log.e(TAG, "[IABV3] onQueryPurchaseFinished problem : " + result.getResponseCode());
                            mBillingResultListener.onInventoryChecked(
                                    new ArrayList<Purchase>(), BillingController.ResultType.API_ERROR, result.getResponseCode(), check_only, "", "");
                            if (!check_only) {
                                finishBillingRunning();
                            }
                        } else {
                            Log.d(TAG, "[IABV3] onQueryPurchaseFinished success");
                            processCheckInventoryResult(
                                    result, check_only, productId, obfuscatedUserId, isPromoAndPoint);
                        }
                    }
                };

        // The listener above receives the result; checkInventory itself returns before the query
        // completes.
        mBillingManager.queryPurchases(queryPurchasesResponseListener, justBeforeRestore);
    }

    /**
     * Keeps only PURCHASED items, then either reports them (check only) or applies the promo and
     * point rules to decide between a restore dialog and a normal purchase start.
     */
    private void processCheckInventoryResult(final BillingManager.ValdefenPurchaseResult result,
                                             final boolean check_only, final String productId, final String obfuscatedUserId,
                                             boolean isPromoAndPoint) {
        /* Check this item is purchased and save to Inventory. */
        final ArrayList<Purchase> purchases = new ArrayList<>();

        if (result.getPurchasesList() != null) {
            Log.d(TAG, "[IABV3] processCheckInventoryResult " + result.getPurchasesList().size());
        }

        if (result.getPurchasesList() != null && result.getPurchasesList().size() > 0) {
            for (final Purchase purchase : result.getPurchasesList()) {
                // Pending and other non-purchased states are skipped, so they can never trigger a
                // restore prompt.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchases.add(purchase);
                } else {
                    Log.d(TAG, "[IABV3] skip purchase Purchase = " + purchase);
                }
            }
        }

        /* check only は復元リスト作成のためここで終了 */
        if (check_only) {
            // Check-only mode returns every purchased item without the promo and point filtering
            // below.
            mBillingResultListener.onInventoryChecked(
                    purchases, BillingController.ResultType.OK, result.getResponseCode(), true, "", "");
            return;
        } else {

            //プロモコード or ポイントで検索する場合
            final ArrayList<Purchase> targetPurchases = new ArrayList<>();

            // A substring match on these tags decides a product's category; an exact match against
            // the AppConsts id lists decides whether it is selected.
            final String PROMO = mActivity.getString(R.string.promo_tag);
            final String POINT = mActivity.getString(R.string.point_tag);
            //購入済みアイテムのループ
            for (Purchase purchase : purchases) {
                List<String> skuList = purchase.getProducts();
                // Only the first product id of each purchase is inspected.
                String sku = skuList.get(0);
                // With isPromoAndPoint true, a tagged id equal to an AppConsts promo or point
                // entry is selected, while a tagged id matching neither list is dropped. With it
                // false, untagged ids are kept and all tagged ids are dropped.
                if (sku.contains(PROMO) || sku.contains(POINT)) { //プロモまたはポイント商品の場合
                    if (isPromoAndPoint) { //プロモ、ポイントで検索の場合
                        boolean hit = false;
                        //プロモ商品で検索
                        for (String promoSKU : AppConsts.promoItemId) {
                            if (sku.equals(promoSKU)) {
                                targetPurchases.add(purchase);
                                hit = true;
                            }
                        }
                        //ポイントで検索の場合
                        if (!hit) {
                            for (String pointSKU : AppConsts.pointItemId) {
                                if (sku.equals(pointSKU)) {
                                    targetPurchases.add(purchase);
                                    break;
                                }
                            }
                        }
                    }
                } else {//それ以外の商品の場合
                    if (!isPromoAndPoint) { //プロモ、ポイントで検索の場合以外
                        targetPurchases.add(purchase);
                    }
                }
            }

            if (targetPurchases.size() == 0) { //未購入の場合、コールバック呼んで通常フローへ
                mBillingResultListener.onInventoryChecked(
                        purchases, BillingController.ResultType.CAN_START_BILLING, result.getResponseCode(), false, productId, obfuscatedUserId);
                return;
            }

            /* 購入済みアイテムが存在したので復元する：復元処理フロー開始 */
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    String message = mActivity.getString(R.string.dialog_message_terms_recovery2);

                    mInventoryFoundAlertDialog = new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.dialog_title_terms_recovery)
                            .setMessage(message)
                            .setPositiveButton(R.string.dialog_button_terms_conditions_exec,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // 復元するをタップした場合
                                            mInventoryFoundAlertDialog = null;

                                            // Passes all purchased items, not only the selected
                                            // ones. The flow stays running, because restore
                                            // continues in the caller and the flag is cleared
                                            // later by finishBillingRunning or resetRunning.
                                            mBillingResultListener.onInventoryChecked(
                                                    purchases, BillingController.ResultType.RESTORE, result.getResponseCode(), false, "", "");
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // BACK KEY
                                    mInventoryFoundAlertDialog = null;
                                    // Back key: reports USER_CANCELLED, then ends the flow so a
                                    // new check can start.
                                    mBillingResultListener.onInventoryChecked(
                                            purchases, BillingController.ResultType.USER_CANCELLED, result.getResponseCode(), false, "", "");
                                    finishBillingRunning();
                                }
                            })
                            .create();
                    mInventoryFoundAlertDialog.show();
                }
            });
        }
    }



    /*
     * 購入処理の開始フロー.
     */
    public void startBilling(final String productId, final String obfuscatedUserId) {
        // 該当 Sku を取得する
        final ProductDetails productDetails = mProductInfo.get(productId);

        // Example: with an empty cache the caller gets CALL_QUERY_SKU_DETAILS, meaning query
        // first. With two cached products and an unknown id it gets ITEM_NOT_FOUND. Either way the
        // flow ends here.
        if(productDetails == null) {
            mBillingResultListener.onPurchasesUpdated(
                    new ArrayList<Purchase>(),
                    mProductInfo.size() == 0 ?
                            ResultType.CALL_QUERY_SKU_DETAILS : ResultType.ITEM_NOT_FOUND,
                    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
            finishBillingRunning();
            return;

        }

        //タイトルをタップ⇒ダイアログ表示へ
        showPurchaseDialog(productId, obfuscatedUserId);
    }

    /**
     * 課金開始ダイアログを表示する.
     * @param productId 課金アイテム
     * @param developerPayload
     */
    private void showPurchaseDialog(final String productId, final String developerPayload) {
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                //アイテム購入ダイアログ
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.dialog_title_terms_conditions)
                        .setMessage(R.string.dialog_message_terms_conditions2)

                        .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener()	{
                            // Cancel reports USER_CANCELLED with response OK, because Google Play
                            // was never contacted.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // キャンセル
                                mBillingResultListener.onPurchasesUpdated(
                                        new ArrayList<Purchase>(), BillingController.ResultType.USER_CANCELLED, BillingClient.BillingResponseCode.OK);
                                mNewPurchaseAlertDialog = null;
                                finishBillingRunning();
                            }
                        })

                        .setNeutralButton(R.string.dialog_button_terms_conditions_check_contract,
                                new DialogInterface.OnClickListener() {
                                    // Viewing the terms counts as a cancel: the flow ends before
                                    // the browser opens, so the user must start the purchase
                                    // again.
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 利用規約を見るをタップした場合
                                        mBillingResultListener.onPurchasesUpdated(
                                                new ArrayList<Purchase>(), BillingController.ResultType.USER_CANCELLED, BillingClient.BillingResponseCode.OK);
                                        finishBillingRunning();
                                        mNewPurchaseAlertDialog = null;
                                        // The terms URL comes from a string resource and is opened
                                        // with a generic ACTION_VIEW intent.
                                        Uri uri = Uri.parse(mActivity.getString(R.string.url_terms));

                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        mActivity.startActivity(intent);
                                    }
                                })

                        .setPositiveButton(R.string.dialog_button_terms_conditions_continue,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 同意して続けるをタップした場合
                                        final Handler handler = new Handler();
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mNewPurchaseAlertDialog = null;
                                                // Reads the cache entry at tap time rather than the
                                                // one checked in startBilling, so a refill in
                                                // between is picked up.
                                                mBillingManager.initiatePurchaseFlow(mProductInfo.get(productId), developerPayload);
                                            }
                                        });
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mNewPurchaseAlertDialog = null;
                                // BACK KEY
                                mBillingResultListener.onPurchasesUpdated(
                                        new ArrayList<Purchase>(), BillingController.ResultType.USER_CANCELLED, BillingClient.BillingResponseCode.OK);
                                finishBillingRunning();
                            }
                        });

                // Keeps the reference so resetRunning can dismiss the dialog.
                mNewPurchaseAlertDialog = builder.create();
                mNewPurchaseAlertDialog.show();
            }
        });
    }

    /**
     * Forwards the manager's setup completion unchanged to the listener.
     */
    @Override
    public void onBillingClientSetupFinished() {
        mBillingResultListener.onSetupFinished();
    }

    /**
     * Purchase-flow callback. Failures show a dialog and end the flow; success either hands
     * PURCHASED items to the listener or falls back to checkPending when none is PURCHASED.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        Log.d(TAG, "[IABV3] onPurchasesUpdated: " + responseCode + ", purchase: " + purchases);

        if (!BillingManager.isOkResponse(responseCode)) { // Fail.
            Log.e(TAG, "[IABV3] onPurchasesUpdated : " + responseCode);

            // A cancel code gives the platform's cancel title and the user-cancelled message. Any
            // other non-OK code gives the network error title and the network_purchase_error
            // string formatted with that code.
            final int dialogTitleId = BillingManager.isUserCancelled(responseCode) ? // Is user cancelled?
                    (android.R.string.cancel) : R.string.network_error;
            final String dialogMessage = BillingManager.isUserCancelled(responseCode) ?
                    mActivity.getString(R.string.payment_user_cancelled) :
                    String.format(mActivity.getString(R.string.network_purchase_error), responseCode);
            showSimpleDialog(
                    dialogTitleId, dialogMessage, R.string.dialog_button_ok);
            // Forwards the list as received, with USER_CANCELLED or API_ERROR, then ends the flow.
            mBillingResultListener.onPurchasesUpdated(
                    purchases, BillingManager.isUserCancelled(responseCode) ?
                            ResultType.USER_CANCELLED : ResultType.API_ERROR, responseCode);
            finishBillingRunning();


        } else { // 購入成功
            ArrayList<Purchase> purchasedList = new ArrayList<>();
            for (final Purchase record : purchases) {
                if (record.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchasedList.add(record);
                } else {
                    Log.d(TAG, "[IABV3] onPurchasesUpdated skip purchase Purchase = " + record);
                }
            }
            // Reached when every returned purchase is pending or the list is empty. The flag is
            // cleared directly, without onFinished, so checkPending is not rejected as already
            // running and can report a pending item through onCheckedPending.
            if (purchasedList.size() == 0) { // 購入アイテムなし
                Log.w(TAG, "[IABV3] onPurchasesUpdated skipped purchase.");
                mBillingRunning = false;
                checkPending();

            } else {  // 課金成功、デポジット
                Log.d(TAG, "[IABV3] onPurchasesUpdated successful. Start deposit.");
                // The flow stays running; it ends when the caller consumes the purchase and
                // onConsumeFinished runs outside restore mode.
                mBillingResultListener.onPurchasesUpdated(
                        purchasedList, ResultType.NEW_PURCHASE, responseCode);
            }
        }
    }

    /*
     * 各種監査系初期化処理後の課金終了
     */
    public void consumePurchase(String purchaseToken, String productId, String response) {
        // The result arrives asynchronously in onConsumeFinished, which carries productId and
        // response back unchanged.
        mBillingManager.consumeAsync(purchaseToken, productId, response);
    }

    @Override
    public void onConsumeFinished(String purchaseToken, int responseCode,
                                  final String productId, final String response) {
        // The listener is notified before the flow may end, so it sees the consume result while
        // the flow is still running.
        mBillingResultListener.onConsumeFinished(purchaseToken, productId, responseCode, response);
        /* 復元中の consume 完了時は、この時点で離脱しない。*/
        if(!mRestoreProcessing) {
            finishBillingRunning();
        }
    }


    /**
     * A dialog with one button and no click handler, used only for purchase failure messages.
     */
    private void showSimpleDialog(
            int titleId, String message , int btnMsgId) {

        new AlertDialog.Builder(mActivity)
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(btnMsgId, null)
                .create().show();
    }

    /**
     * 課金処理の終了を触るイベント.
     */
    private void finishBillingRunning() {
        // The listener runs before the flag is cleared, so a checkInventory or checkPending
        // started inside onFinished is still rejected as already running.
        mBillingResultListener.onFinished();

        mBillingRunning = false;
    }

    /**
     * Lets the caller mark a restore in progress so consumes do not end the flow one by one.
     */
    public void setRestoreProcessing(boolean restoreProcessing) {
        mRestoreProcessing = restoreProcessing;
    }


    /**
     * 未完了アイテムをチェックする
     */
    BillingManager.QueryPurchasesResponseListener mGotCheckPendingInventoryListener =
            new BillingManager.QueryPurchasesResponseListener(){
                // Only the failure branch calls finishBillingRunning; success reports through
                // onCheckedPending and leaves the flag as it was.
                @Override
                public void onQueryPurchaseFinished(final BillingManager.ValdefenPurchaseResult result) {
                    if (!BillingManager.isOkResponse(result)) {
                        Log.e(TAG, "[IABV3] onQueryPurchaseFinished (checkPending) problem : " + result.getResponseCode());

                        mBillingResultListener.onCheckedPending(false, false);
                        finishBillingRunning();

                    } else {
                        Log.d(TAG, "[IABV3] onQueryPurchaseFinished (checkPending) success ");

                        // Is Item exists ?
                        boolean purchaseExists = false;
                        List<Purchase> purchases = result.getPurchasesList();
                        if (purchases != null && purchases.size() > 0) {
                            for (final Purchase purchase : purchases) {
                                // Only PENDING purchases count, and a single one is enough to
                                // report purchaseExists as true.
                                if (purchase.getPurchaseState() != Purchase.PurchaseState.PENDING) {
                                    Log.e(TAG, "(checkPending) Skip Purchase p = "
                                            + purchase);
                                } else {
                                    purchaseExists = true;
                                }
                            }
                        }

                        if (mBillingResultListener != null) {
                            // checked is true because the query succeeded, whether or not a
                            // pending item was found.
                            mBillingResultListener.onCheckedPending(purchaseExists, true);
                        }
                    }
                }
            };


    public void checkPending() {
        // A rejection reports (false, false), the same as a failed query, so the receiver cannot
        // tell the two apart.
        if(mBillingRunning) {
            Log.d(TAG, "[IABV3] Billing Process is already running");
            mBillingResultListener.onCheckedPending(false, false);
            return;
        }

        Log.d(TAG, "[IABV3] checkPending start querying inventory");
        // Passes false for the justBeforeRestore flag that checkInventory otherwise forwards from
        // its caller.
        mBillingManager.queryPurchases(mGotCheckPendingInventoryListener, false);
    }
}
