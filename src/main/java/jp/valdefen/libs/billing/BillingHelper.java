/*
 * Connects a Unity game to Google Play billing through BillingController, with the game receiving
 * every result as a UnityPlayer message. Init must run first, because it creates the controller,
 * the activity reference and the main-thread handler that every other method uses. StartBilling,
 * CheckInventory and CheckAndGivePromotionItems set the shared flags isRestore and
 * isPromoAndPoint, and those flags later choose the Unity receiver and which purchases to keep.
 * The listener callbacks then run a chain: queue the purchases, post one to the server, consume
 * it, and take the next one when the consume finishes. Purchases saved in the depohelper
 * preferences are re-posted before any inventory check or new purchase.
 */
package jp.valdefen.libs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import android.app.AlertDialog;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdefen.alice.AppConsts;
import jp.valdefen.alice.NetworkHelper;
import jp.valdefen.alice.R;
import jp.valdefen.alice.StartActivity;
import jp.valdefen.network.HttpPostAsyncTask;
import jp.valdefen.network.HttpRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {
	// オリジナルJSONキー
	private static final String PURCHASE_JSON_KEY_SIGNATURE = "signature";
	/**
	 * Keys inside the JSON value stored for each order id in the depohelper preferences;
	 * getPurchaseFromJsonString reads both to rebuild a Purchase.
	 */
	private static final String PURCHASE_JSON_KEY_ORGJSON = "orgjson";

	// DeBugTag
	private static final String TAG = "BillingHelper";

	// callUnityMethod Const
	private static final String START_RESTORE_MODE = "RestoreMode";
	/**
	 * Mode strings sent to NativeReceiver.OnCompletePurchase, as opposed to the empty string or
	 * the server response JSON sent by the same method elsewhere.
	 */
	private static final String START_PENDING_MODE = "PendingMode";

	// BillingController 生成、メッセージ送受用
	private static BillingController billingController;
	/**
	 * Set by Init and used for resources, dialogs and SharedPreferences, so every method that
	 * touches them needs Init first.
	 */
	private static Activity mActivity;
	/**
	 * Main-looper handler; the dialog helpers post through it so dialogs are built on the UI
	 * thread whichever thread calls them.
	 */
	private static Handler mUiHandler;

	// 処理種別
	private static boolean isRestore = false;
	/**
	 * Together with isRestore, chooses which ShopReceiver method NotifyToUnity calls and which
	 * items getRestorePurchases keeps; each public entry point overwrites both.
	 */
	private static boolean isPromoAndPoint = false;

	/**
	 * 各リスナーからの戻り値Type
	 */
	private static final int RESULT_TYPE_USER_CANCELLED = -1;   // キャンセル
	/**
	 * Compared with the type argument of the listener callbacks from BillingController.
	 */
	private static final int RESULT_TYPE_OK = 0;                // 購入・リストア等の完了
	private static final int RESULT_TYPE_NEW_PURCHASE = 1;      // 新規購入完了確認用
	private static final int RESULT_TYPE_RESTORE = 2;        	// リストア完了
	private static final int RESULT_TYPE_CAN_START_BILLING = 3; // 所持アイテムが無い場合に購入に移行

	/**
	 * エラータイプ
	 */
	private static final int RESULT_TYPE_CALL_QUERY_SKU_DETAILS = -2;
	/**
	 * GetErrorMessage turns -2, -4 and -8 into a message with the type number, -5 into an
	 * invalid-item message, and anything else into a message with the API code.
	 */
	private static final int RESULT_TYPE_API_ERROR = -3;
	private static final int RESULT_TYPE_ALREADY_RUNNING = -4;
	private static final int RESULT_TYPE_ITEM_NOT_FOUND = -5;
	private static final int RESULT_TYPE_NW_NOT_REACHABLE = -6;
	private static final int RESULT_TYPE_NO_PERMITTED = -7;
	private static final int RESULT_TYPE_ANOTHER_ERROR = -8;

	/**
	 * サーバーPOSTリクエストの戻り値ステータスコード
	 */
	private static final int DEPOSIT_RESPONSE_CODE_OK = 100;                // アイテムの配布に成功（コンシューム処理開始）
	/**
	 * The deposit listeners treat 100, 101, 300, 203 and 401 alike, so an invalid-request reply
	 * still leads to a consume.
	 */
	private static final int DEPOSIT_RESPONSE_CODE_INVALID_REQUEST = 101;   // 不正なリクエスト

	/**
	 * BillingClient のレスポンスコード
	 */
	private static final int RESPONSE_CODE_SERVICE_DISCONNECTED = -1;
	/**
	 * Compared with the consume result in onConsumeFinished and with the status in
	 * showCompleteDialog.
	 */
	private static final int RESPONSE_CODE_OK = 0;
	private static final int RESPONSE_CODE_USER_CANCELED = 1;
	private static final int RESPONSE_CODE_SERVICE_UNAVAILABLE = 2;
	private static final int RESPONSE_CODE_BILLING_UNAVAILABLE = 3;
	private static final int RESPONSE_CODE_ITEM_UNAVAILABLE = 4;
	private static final int RESPONSE_CODE_DEVELOPER_ERROR = 5;
	private static final int RESPONSE_CODE_ERROR = 6;
	private static final int RESPONSE_CODE_ITEM_ALREADY_OWNED = 7;
	private static final int RESPONSE_CODE_ITEM_NOT_OWNED = 8;
	private static final int RESPONSE_CODE_SERVICE_TIMEOUT = -3;
	private static final int RESPONSE_CODE_FEATURE_NOT_SUPPORTED = -2;
	private static final int RESPONSE_CODE_NETWORK_ERROR = 12;

	// Restore・PendingStates共通
	private static boolean isSetupFinished = false;
	/**
	 * Preferences file whose keys are order ids and whose values are JSON with signature and
	 * orgjson fields, holding purchases not yet deposited.
	 */
	private static final String DEPO_PREF_NAME = "depohelper";

	/**
	 * Restore用　個数カウンター／リスト
	 */
	private static int mRestoreProgressIndex = 0;
	/**
	 * Queue of purchases to deposit one after another; mRestoreProgressIndex is the next one to
	 * post. A null list makes onConsumeFinished finish after a single consume.
	 */
	private static ArrayList<Purchase> mRestoreItemList;

	/**
	 * ネイティブ完了・エラーダイアログをUnityに戻すタイミング
	 */
	private static boolean isShowNativeCompleteDialog = false;
	// エラーメッセージは必ず表示
	private static final boolean isShowNativeErrorDialog = true;

	/**
	 * ペンディング機能向け追加パラメータ
	 */
	// ペンディングステート
	private static boolean isPending = false;
	/**
	 * Written only by onCheckedPending; CheckPending clears isPendingChecked, so GetPendingChecked
	 * returns false until the next callback arrives.
	 */
	private static boolean isPendingChecked = false;

	/**
	 * Controls whether showCompleteDialog shows a native dialog before notifying Unity; error
	 * dialogs are shown in either case.
	 */
	public static void EnableNativeCompleteDialog() {
		isShowNativeCompleteDialog = true;
	}

	public static void DisableNativeCompleteDialog() {
		isShowNativeCompleteDialog = false;
	}

	/**
	 * @return Type as String
	 */
	public static String GetPurchaseType() {
		String type = "";

		Log.d(TAG, "GetPurchaseType : type = " + type);
		return type;
	}

	/**
	 * @return Pendingステートを返す
	 */
	public static boolean GetPendingState() {
		return isPending;
	}

	/**
	 * @return Pendingステートを確認済かを返す
	 */
	public static boolean GetPendingChecked() {
		return isPendingChecked;
	}

	/**
	 * BillingController の破棄
	 */
	public static void destroy() {
		// Null-guarded, so calling this before Init does nothing.
		if (billingController != null) {
			billingController.destroy();
		}
	}

	/**
	 * 実行中状態をリセットする
	 */
	public static void resetRunning() {
		if (billingController != null) {
			billingController.resetRunning();
		}
	}

	/**
	 * ストア初期設定
	 *
	 * @param activity
	 * @throws Exception
	 */
	public static void Init(final Activity activity) throws Exception {

		Log.d(TAG, "init start.");

		// UIーIDハンドル
		mActivity = activity;
		// Main looper, so the posted dialog code runs on the UI thread.
		mUiHandler = new Handler(Looper.getMainLooper());

		// Every branch of this listener ends in a Unity message, a dialog that later notifies
		// Unity, or the next deposit in the chain.
		billingController = new BillingController(activity, new BillingResultListener() {
			@Override
			public void onSetupFinished() {
				Log.d(TAG, "on Setup Finished.");
				// 商品情報を取得
				billingController.queryProductDetails(Arrays.asList(AppConsts.itemCodeId));

				isSetupFinished = true;
			}

			@Override
			public void onProductDataReceived(List<ProductDetails> productDetails, int type) {
				Log.d(TAG, "on Product Data Received.");
			}

			@Override
			public void onInventoryChecked(List<Purchase> inventoryList, int type, int responseCode, boolean hasPurchase, String productId, String devPayload) {
				Log.d(TAG, "on Inventory Checked.");

				// No owned items. Empty productId and devPayload, which CheckInventory and
				// CheckAndGivePromotionItems pass, mean there is nothing to buy, so the no-restore
				// dialog is shown instead of a purchase.
				if (type == RESULT_TYPE_CAN_START_BILLING) {
					// 購入対象が指定されていない場合はリストア対象なしのダイアログを出す
					if (productId.isEmpty() && devPayload.isEmpty()) {
						showNoRestoredDialog();
					} else {
						billingController.startBilling(productId, devPayload);
					}
				} else if ((type == RESULT_TYPE_RESTORE && hasPurchase == false) ||
						(type == RESULT_TYPE_OK && hasPurchase && isPromoAndPoint)) {
					// Unity側へRestoreモードを通達
					UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", START_RESTORE_MODE);
					// Taken for RESTORE without a purchase, or for OK with a purchase during a
					// promo/point check; the owned items are filtered by getRestorePurchases and
					// then deposited from index 0.
					isRestore = true;
					mRestoreItemList = getRestorePurchases(inventoryList);
					mRestoreProgressIndex = 0;
					billingController.setRestoreProcessing(true);
					// No deposit and consume chain will follow, so Unity gets an empty message
					// here and the running state is released.
					if (mRestoreItemList.isEmpty()) {
						UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", "");
						resetRunning();
						return;
					}

					// Only the first item is posted here; onConsumeFinished posts each later one
					// after the previous consume succeeds, so deposits never overlap.
					Purchase purchase = mRestoreItemList.get(mRestoreProgressIndex);
					++mRestoreProgressIndex;
					depositRequest((StartActivity) activity, purchase);
				} else if (type == RESULT_TYPE_USER_CANCELLED) {
					// ユーザーキャンセル時
					NotifyToUnity("");
				} else if (type != RESULT_TYPE_OK) {
					// Other non-OK types show an error dialog that resets the running state and
					// then notifies Unity.
					showErrorDialog(GetErrorMessage(type, responseCode), true, true);
				} else {
					NotifyToUnity("");
				}
			}

			@Override
			public void onPurchasesUpdated(List<Purchase> purchases, int type, int responseCode) {
				Log.d(TAG, "on Purchases Updated.");

				if (type == RESULT_TYPE_NEW_PURCHASE || type == RESULT_TYPE_RESTORE) {
					if (type == RESULT_TYPE_RESTORE) {
						// リストアの場合はUnity側をRestore表記に切り替える
						UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", START_RESTORE_MODE);
						isRestore = true;
					}

					// Unlike the inventory branch, the purchases delivered here are queued without
					// the promo/point filtering.
					mRestoreItemList = new ArrayList<>(purchases);
					mRestoreProgressIndex = 0;
					billingController.setRestoreProcessing(true);

					Purchase purchase = mRestoreItemList.get(mRestoreProgressIndex);
					++mRestoreProgressIndex;
					depositRequest((StartActivity) activity, purchase);
				} else if (type == RESULT_TYPE_USER_CANCELLED) {
					NotifyToUnity("");
				} else {
					Log.e(TAG, "OnPurchasesUpdated GetErrorMessage: type{" + type + "}, responseCode={" + responseCode + "}");
					showErrorDialog(GetErrorMessage(type, responseCode), true, true);
				}
			}

			@Override
			public void onConsumeFinished(String token, String productId, int result, String resultJson) {
				Log.d(TAG, "on Consume Finished.");

				// With three queued purchases the index is 1 after the first post. Consume 1 gives
				// 1<3, so item 2 is posted and the index becomes 2. Consume 2 gives 2<3, so item 3
				// is posted. Consume 3 gives 3<3 false, so the last branch finishes the chain.
				if (result == RESPONSE_CODE_OK) {
					if (mRestoreItemList == null) {
						showCompleteDialog(productId, result);
						UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", resultJson);
					} else if (mRestoreProgressIndex < mRestoreItemList.size()) {
						UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", resultJson);
						Purchase purchase = mRestoreItemList.get(mRestoreProgressIndex);
						++mRestoreProgressIndex;
						depositRequest((StartActivity) activity, purchase);
					} else {
						showCompleteDialog(productId, result);
						UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", resultJson);
						mRestoreItemList = null;
						mRestoreProgressIndex = 0;
						// Every queued item has been consumed, so the controller leaves restore
						// processing and the queue is cleared for the next flow.
						billingController.setRestoreProcessing(false);
					}
				} else {
					// A failed consume resets the running state but does not notify Unity, because
					// the third argument is false.
					showErrorDialog(null, true, false);
				}
			}

			@Override
			public void onFinished() {
				Log.d(TAG, "on Finished.");
				UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", "");
			}

			@Override
			public void onCheckedPending(boolean queued, boolean resume) {
				// Set on every callback; when a purchase is pending, Unity is switched to
				// PendingMode and the running state is released.
				isPendingChecked = true;
				if (queued == false) { // ペンディングなし
					isPending = false;
				} else { // ペンディングあり
					isPending = true;
					UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", START_PENDING_MODE);
					resetRunning();
				}
			}
		});

		billingController.Init();
	}

	/**
	 * 未精算確認。未精算の場合は自動リストアする
	 * サーバーからのアイテムリストが取得できたらONCheckedInventoryが発火する
	 *
	 */

	public static void CheckInventory(boolean isRestore) {
		// The parameter isRestore shadows the field: the field is always forced to true, while the
		// parameter is only passed on to the controller. Stored undeposited purchases take
		// priority over the inventory query.
		Log.d(TAG, "CheckInventory");
		isPromoAndPoint = false;
		BillingHelper.isRestore = true;
		// 未精算などでUnDepositedPurchaseがある場合はRestoreリスナー
		mRestoreItemList = null;
		mRestoreProgressIndex = 0;

		List<Purchase> list = getUnDepositedPurchase();
		if (list.isEmpty() == true) {
			billingController.checkInventory(false, "", "", isPromoAndPoint, isRestore);
		} else {
			restoreUnDepositPurchase(list);
		}
	}

	/**
	 * I：プロモアイテムを付与する
	 *
	 */
	public static void CheckAndGivePromotionItems() {
		Log.d(TAG, "CheckAndGivePromotionItems");
		isPromoAndPoint = true;
		isRestore = true;

		// Before setup finishes, Unity is answered at once with an empty string; isPromoAndPoint
		// is already true, so the answer goes to OnCompleteGooglePromoAndPoint.
		if (!isSetupFinished) {
			NotifyToUnity("");
			return;
		}

		boolean isPromotionGiving = true;
		// The last argument is false here, while CheckInventory passes its own restore argument in
		// that position.
		billingController.checkInventory(isPromotionGiving, "", "", isPromoAndPoint, false);
	}

	/**
	 * 購入処理を開始する
	 *
	 * @param productIdInput product ID
	 * @param signatureBase
	 */
	public static void StartBilling(String productIdInput, String signatureBase) {

		Log.d(TAG, "StartBilling productId: " + productIdInput);

		// A fresh purchase flow starts with both flags cleared; if stored purchases exist, they
		// are recovered instead and the requested product is not bought in this call.
		isRestore = false;
		isPromoAndPoint = false;

		// RestoreList開始
		mRestoreItemList = null;
		mRestoreProgressIndex = 0;

		// UnDepositedPurchase が存在する場合は復帰処理に移行する
		List<Purchase> list = getUnDepositedPurchase();
		if (list.isEmpty()) {
			billingController.checkInventory(false, productIdInput, signatureBase, isPromoAndPoint, false);
		} else {
			// 復帰フローに入ったことを示すフラグを入れる
			isRestore = true;
			restoreUnDepositPurchase(list);
		}
	}

	/**
	 * アイテムを消費する
	 *
	 * @param token
	 * @param productId
	 * @param resultJson
	 */
	private static void ConsumePurchase(String token, String productId, String resultJson) {
		billingController.consumePurchase(token, productId, resultJson);
	}

	/**
	 * 商品IDから商品名を取得する
	 *
	 * @param productId
	 * @return
	 */
	public static String GetProductNameById(String productId) {
		// Returns an empty string when there are no details for the id, for example before the
		// product query has answered.
		ProductDetails details = billingController.getProductDetails(productId);
		if (details != null) {
			return details.getTitle();
		} else {
			return "";
		}
	}

	/**
	 * リストア対象のアイテムだけを抽出する。プロモ/ポイント処理時はプロモ/ポイントアイテムのみ、それ以外は通常アイテムのみ
	 *
	 * @param purchases
	 * @return
	 */
	private static ArrayList<Purchase> getRestorePurchases(List<Purchase> purchases) {
		// Only the first product id of each purchase is checked. Ids containing the promo or point
		// tag are kept only during promo/point processing and only when listed exactly in
		// AppConsts; other ids are kept only outside it. For example, a normal restore drops a
		// promo item.
		ArrayList<Purchase> restoreItems = new ArrayList<>();

		String promoString = mActivity.getString(R.string.promo_tag);
		String pointString = mActivity.getString(R.string.point_tag);
		for (Purchase p : purchases) {
			List<String> products = p.getProducts();
			String productId = products.get(0);//TODO ListID0だけでは不安
			if (productId.contains(promoString) || productId.contains(pointString)) {
				if (isPromoAndPoint) {
					// A promo match skips the point list; the promo loop has no break, so an id
					// listed twice in promoItemId would be added twice.
					boolean isMine = false;
					for (String promo : AppConsts.promoItemId) {
						if (productId.equals(promo)) {
							restoreItems.add(p);
							isMine = true;
						}
					}

					if (isMine == false) {
						for (String point : AppConsts.pointItemId) {
							if (productId.equals(point)) {
								restoreItems.add(p);
								break;
							}
						}
					}
				}
			} else {
				if (!isPromoAndPoint) {
					restoreItems.add(p);
				}
			}
		}
		return restoreItems;
	}

	/**
	 * 　サーバーPOSTリクエストを送信する
	 *
	 * @param activity
	 * @param p
	 * @param listener
	 */
	private static void PostRequest(StartActivity activity, Purchase p, HttpRequestListener listener) {
		// The deposit-with-ack URL is the default; a promo or point tag switches it only when
		// isPromoAndPoint is set. If an id contains both tags, the point URL wins because it is
		// checked last.
		String promoString = activity.getString(R.string.promo_tag);
		String pointString = activity.getString(R.string.point_tag);

		String productId = p.getProducts().get(0);//TODO ListID0だけでは不安
		String url_receipt = NetworkHelper.getUrlForDepositWithAck();

		if (productId.contains(promoString)) { // プロモアイテム
			if (isPromoAndPoint) {
				url_receipt = NetworkHelper.getUrlForPromotion();
			}
		}

		if (productId.contains(pointString)) { // ポイントアイテム
			if (isPromoAndPoint) {
				url_receipt = NetworkHelper.getUrlForPoint();
			}
		}

		// The server receives the purchase JSON and its signature, the session id from the
		// activity, a fixed iabver of 3 and the app version code; the post runs asynchronously and
		// its result goes to the listener.
		Map<String, String> params = new HashMap<>();
		params.put("signedData", p.getOriginalJson());
		params.put("signature", p.getSignature());
		params.put("mainToken", activity.getSid());
		String iabVersion = "3";
		params.put("iabver", iabVersion);
		params.put("apv", String.valueOf(activity.getAppVersionCode()));  // アプリバージョン付き

		HttpPostAsyncTask postReceiptAsync = new HttpPostAsyncTask(url_receipt, params, activity);
		postReceiptAsync.setListener(listener);
		postReceiptAsync.execute();
	}

	/**
	 * サーバーにトランザクション情報を送信
	 *
	 * @param activity
	 * @param p
	 */
	private static void depositRequest(final StartActivity activity, Purchase p) {
		PostRequest(activity, p, new depositRequestListener(p));
	}

	/**
	 * Keeps the posted purchase so the consume can use its token and product id.
	 */
	private static class depositRequestListener implements HttpRequestListener {
		private Purchase mPurchase;

		depositRequestListener(Purchase p) {
			mPurchase = p;
		}

		@Override
		public void onReceiveResponse(HttpPostAsyncTask task, String response) {
			try {
				// The response must be JSON with result.status; bad JSON or a missing key throws
				// JSONException and shows the error dialog.
				final JSONObject json = new JSONObject(response);
				final JSONObject result = json.getJSONObject("result");
				final int resultCode = result.getInt("status");

				switch (resultCode) {
					case BillingHelper.DEPOSIT_RESPONSE_CODE_OK:
					case BillingHelper.DEPOSIT_RESPONSE_CODE_INVALID_REQUEST:
					case 300:
					case 203:
					case 401:
						// コンシューム処理
						String productId = mPurchase.getProducts().get(0);//TODO ListID0だけでは不安
						// The whole server response is passed along, and onConsumeFinished
						// forwards it to Unity.
						billingController.consumePurchase(mPurchase.getPurchaseToken(), productId, response); // OnConsumeFinishedリスナーへ飛ばす
						break;
					default:
						showErrorDialog(null, true, true);
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showErrorDialog(null, true, true);
			}
		}

		@Override
		public void onReceiveError(HttpPostAsyncTask task, Exception exception) {
			Log.e(TAG, "[IABV3] postDepositAsync.onReceiveError : " + exception.getMessage());

			showErrorDialog(null, true, true);
		}
	}

	/**
	 * In a restore flow the dialog shows promotion text when the id contains the promo tag, and
	 * already-deposited text otherwise. Outside a restore, a status that is neither 100 nor 0 also
	 * shows already-deposited text; otherwise no dialog appears. OK or cancel then runs
	 * OnCompleteCompleteDialog once.
	 */
	private static void showCompleteDialog(final String productId, final int statusCode) {
		if (isShowNativeCompleteDialog) {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					String title;
					String message;
					if (isRestore) {
						final String promoString = mActivity.getString(R.string.promo_tag);
						if (productId.contains(promoString)) {
							title = mActivity.getString(R.string.notification_promotion_title);
							message = mActivity.getString(R.string.notification_promotion_message);
						} else {
							title = mActivity.getString(R.string.payment_no_purchased_item_title);
							message = mActivity.getString(R.string.notification_already_deposited);
						}
					} else if (statusCode != DEPOSIT_RESPONSE_CODE_OK && statusCode != RESPONSE_CODE_OK) {
						title = mActivity.getString(R.string.payment_no_purchased_item_title);
						message = mActivity.getString(R.string.notification_already_deposited);
					} else {
						OnCompleteCompleteDialog(productId, statusCode);
						return;
					}

					AlertDialog dialog = new AlertDialog.Builder(mActivity)
							.setTitle(title)
							.setMessage(message)
							.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									OnCompleteCompleteDialog(productId, statusCode);
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									OnCompleteCompleteDialog(productId, statusCode);
								}
							})
							.create();

					dialog.show();
				}
			});
		} else {
			OnCompleteCompleteDialog(productId, statusCode);
		}
	}

	private static void OnCompleteCompleteDialog(String productId, int statusCode) {
		// Only status 100 sends the product id. The consume path passes 0, so Unity gets an empty
		// string there, while a recovered purchase with server status 100 sends its id.
		if (statusCode == DEPOSIT_RESPONSE_CODE_OK) {
			NotifyToUnity(productId);
		} else {
			NotifyToUnity("");
		}
	}

	private static void showNoRestoredDialog() {
		// The dialog is skipped during promo/point processing; both paths end with a reset and an
		// empty notification.
		if (isPromoAndPoint == false) {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					String title = mActivity.getString(R.string.payment_no_purchased_item_title);
					String message = mActivity.getString(R.string.payment_no_purchased_item_message);
					AlertDialog dialog = new AlertDialog.Builder(mActivity)
							.setTitle(title)
							.setMessage(message)
							.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									OnCompleteNoRestoredDialog();
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									OnCompleteNoRestoredDialog();
								}
							})
							.create();

					dialog.show();
				}
			});
		} else {
			OnCompleteNoRestoredDialog();
		}
	}

	private static void OnCompleteNoRestoredDialog() {
		resetRunning();
		NotifyToUnity("");
	}

	private static void showErrorDialog(final ErrorMessage errorMessage, final boolean isReset, final boolean isNotifyToUnity) {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				String title;
				String message;
				// A null message, which every server and deposit failure passes, falls back to the
				// generic server-error strings.
				if (errorMessage != null) {
					title = errorMessage.title;
					message = errorMessage.message;
				} else {
					title = mActivity.getString(R.string.payment_server_error_title);
					message = mActivity.getString(R.string.payment_server_error_message);
				}

				AlertDialog dialog = new AlertDialog.Builder(mActivity)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								OnCompleteErrorDialog(isReset, isNotifyToUnity);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								OnCompleteErrorDialog(isReset, isNotifyToUnity);
							}
						})
						.create();

				dialog.show();
			}
		});
	}

	private static void OnCompleteErrorDialog(boolean isReset, boolean isNotifyToUnity) {
		if (isReset) {
			resetRunning();
		}
		// isShowNativeErrorDialog is a constant true, so only isNotifyToUnity decides whether
		// Unity is notified.
		if (isNotifyToUnity && isShowNativeErrorDialog) {
			NotifyToUnity("");
		}
	}

	static class ErrorMessage {
		String title;
		String message;

		ErrorMessage(String title, String message) {
			this.title = title;
			this.message = message;
		}
	}

	// TODO:タイトルや内容をリソースから取得する様にする(Activity取る？＆別スレッド実行の考慮)
	private static ErrorMessage GetErrorMessage(int type, int apiCode) {
		String title = null;
		String message = null;

		// Examples: type -4 gives "エラーが発生しました(-4)", type -3 with apiCode 6 gives "(api:6)", and -1
		// leaves message null, so null is returned.
		switch (type) {
			case RESULT_TYPE_ITEM_NOT_FOUND:
				title = "アイテムを購入できません";
				message = "選択されたアイテムは無効です。\n別の種類のアイテムを選択してください。";
				break;

			case RESULT_TYPE_CALL_QUERY_SKU_DETAILS:
			case RESULT_TYPE_ALREADY_RUNNING:
			case RESULT_TYPE_ANOTHER_ERROR:
				title = "エラー";
				message = "エラーが発生しました(" + type + ")";
				break;

			case RESULT_TYPE_USER_CANCELLED:
				// キャンセル時はメッセージなし
				break;

			default:
				title = "エラー";
				message = "エラーが発生しました(api:" + apiCode + ")";
				break;
		}
		if (message != null) {
			return new ErrorMessage(title, message);
		}
		return null;
	}

	/**
	 * Entries that fail to parse are removed from the preferences as they are found; each value is
	 * cast to String.
	 */
	private static ArrayList<Purchase> getUnDepositedPurchase() {
		SharedPreferences pref = mActivity.getSharedPreferences(DEPO_PREF_NAME, Context.MODE_PRIVATE);
		Map<String, ?> depositMap = pref.getAll();
		ArrayList<Purchase> purchases = new ArrayList<>();
		for (Map.Entry<String, ?> item : depositMap.entrySet()) {
			Purchase p = getPurchaseFromJsonString((String) item.getValue());
			if (p == null) {
				removeUnDepositedPurchaseByOrderId(item.getKey());
				continue;
			}
			purchases.add(p);
		}
		return purchases;
	}

	private static boolean removeUnDepositedPurchaseByOrderId(String orderId) {
		if (orderId == null || orderId.isEmpty()) {
			return false;
		}

		// commit writes synchronously and returns whether the removal was stored.
		return mActivity.getSharedPreferences(DEPO_PREF_NAME, Context.MODE_PRIVATE).edit().remove(orderId).commit();
	}

	private static boolean removeUnDepositedPurchase(Purchase p) {
		if (p == null) {
			return false;
		}
		// An empty order id returns false, which restoreUnDepositPurchase treats as a failed
		// recovery.
		final String orderId = p.getOrderId();
		if (orderId.isEmpty()) {
			return false;
		}

		return removeUnDepositedPurchaseByOrderId(orderId);
	}

	private static Purchase getPurchaseFromJsonString(String jsonString) {
		try {
			// A missing key or bad JSON returns null, and getUnDepositedPurchase then deletes the
			// entry.
			JSONObject json = new JSONObject(jsonString);
			String signature = json.getString(PURCHASE_JSON_KEY_SIGNATURE);
			String originalJson = json.getString(PURCHASE_JSON_KEY_ORGJSON);
			return new Purchase(originalJson, signature);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static void restoreUnDepositPurchase(final List<Purchase> purchases) {
		isRestore = true;
		// Nothing is posted until the user confirms. Confirming posts every stored purchase at
		// once, without a consume; cancelling only sends an empty message to Unity.
		new AlertDialog.Builder(mActivity).setTitle(R.string.dialog_title_terms_recovery).setMessage(mActivity.getString(R.string.dialog_message_terms_recovery2)).setPositiveButton(R.string.dialog_button_terms_conditions_exec, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				for (final Purchase p : purchases) {
					PostRequest((StartActivity) mActivity, p, new HttpRequestListener() {
						@Override
						public void onReceiveResponse(HttpPostAsyncTask task, String response) {
							boolean success = false;
							try {
								final JSONObject json = new JSONObject(response);
								final JSONObject result = json.getJSONObject("result");
								final int resultCode = result.getInt("status");
								switch (resultCode) {
									case BillingHelper.DEPOSIT_RESPONSE_CODE_OK:
									case BillingHelper.DEPOSIT_RESPONSE_CODE_INVALID_REQUEST:
									case 300:
									case 203:
									case 401:
										// The pref entry must be removed for success; if the
										// removal fails, control falls through to default and
										// reaches the error path below.
										success = removeUnDepositedPurchase(p);
										if (success) {
											String productId = p.getProducts().get(0);//TODO ListID0だけでは不安
											showCompleteDialog(productId, resultCode);
											UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", response);
											UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", "");
											return;
										}
									default:
										break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// Reached on bad JSON, an unlisted status or a failed removal; the
							// running state is not reset here.
							showErrorDialog(null, false, true);
							UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", "");
						}

						@Override
						public void onReceiveError(HttpPostAsyncTask task, Exception exception) {
							showErrorDialog(null, false, true);
							UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", "");
						}
					});
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", "");
			}
		}).create().show();
	}

	private static void NotifyToUnity(String param) {
		// The flags are static, so the receiver is chosen by whichever entry point set them last:
		// promo/point first, then restore, otherwise buyItem.
		if (isPromoAndPoint) {
			UnityPlayer.UnitySendMessage("ShopReceiver", "OnCompleteGooglePromoAndPoint", param);
		} else {
			if (isRestore) {
				UnityPlayer.UnitySendMessage("ShopReceiver", "OnRestoreGoogleItem", param);
			} else {
				UnityPlayer.UnitySendMessage("ShopReceiver", "buyItem", param);
			}
		}
	}

	/**
	 * Pendingステート確認用
	 *
	 */
	public static void CheckPending() {
		// Cleared before the controller call so a result is only seen as checked after this call's
		// onCheckedPending.
		isPendingChecked = false;
		billingController.checkPending();
	}
}
