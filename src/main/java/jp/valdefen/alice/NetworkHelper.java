package jp.valdefen.alice;

/**
 * URLs of the game server. The base URL is the setting server_base_url.
 */
public class NetworkHelper {
	private static String getBaseUrl() {
		return AppConsts.appContext.getString(R.string.server_base_url);
	}

	public static String getUrlForDepositWithAck() {
		return getBaseUrl() + "payment/deposit_ack";
	}

	public static String getUrlForPromotion() {
		return getBaseUrl() + "payment/promotion";
	}

	public static String getUrlForPoint() {
		return getBaseUrl() + "payment/point";
	}
}
