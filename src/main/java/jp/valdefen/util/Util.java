/*
 * Writes debug log lines. A null message is logged as the text "null".
 */
package jp.valdefen.util;

import android.util.Log;

public class Util {
	private static final String TAG = "Util";

	// デバッグログ。tag が null のときは既定のタグを使う。
	public static void dLog(String tag, String message) {
		Log.d(tag == null ? TAG : tag, String.valueOf(message));
	}
}
