package jp.valdefen.libs.billing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * 課金処理系のcallback用リスナー.
 *
 */
public interface BillingResultListener {
	/**
	 * InventoryCheck処理終了時の通知.(Restoreable Billing Item check)
	 * @param purchases 購入済みアイテム一覧
	 * @param checkOnly 確認のみで終了するかどうかのフラグ
	 */
	void onInventoryChecked(
			List<Purchase> purchases, int result_type, int response, boolean checkOnly,
			String sku, String developerPayload);

	/**
	 * 通常購課金処理の終了の通知.
	 * @param items 成功時、購入したアイテム一覧
	 */
	void onPurchasesUpdated(List<Purchase> items, int result_type, int response);

	/**
	 * 監査系処理後の課金終了の通知.
	 * @param responseCode 通知されるレスポンス
	 */
	void onConsumeFinished(String purchaseToken, String productId, int responseCode, String response);

	/**
	 * データ受け取り時の通知.
	 * @param productDetails 受け取った Goodsデータ
	 * @param responseCode Google Play Service からのレスポンス
	 */
	void onProductDataReceived(List<ProductDetails> productDetails, int responseCode);

	/**
	 * すべてのビリング処理の終了の通知.
	 *
	 */
    void onFinished();

	/**
	 * GooglePlay の起動が完了の通知.
	 *
	 */
	void onSetupFinished();

	/**
	 * 未完了アイテムチェック終了の通知.
	 * @param purchaseExists 未完了アイテムの存在
	 * @param checked チェックが成功したかどうか
	 */
	void onCheckedPending(boolean purchaseExists, boolean checked);
}
