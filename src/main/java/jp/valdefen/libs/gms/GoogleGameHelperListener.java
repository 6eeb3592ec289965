package jp.valdefen.libs.gms;

/**
 * Callbacks from GoogleGameHelper, delivered from Play Games task completion listeners.
 */
public interface GoogleGameHelperListener {
	/**
	 * サインインに成功した際に呼び出されるコールバック関数
	 */
	void onSignInSucceeded();

	/**
	 * サインインに失敗した際に呼び出されるコールバック関数
	 * - サインインボタンを介さない場合、(暗黙的)silentSignInで失敗する可能性があるので注意
	 * @param isDisplayError エラーを表示する必要があるか
	 * @param isReconnect リコネクションする場合はtrue
	 */
	void onSignInFailed(boolean isDisplayError, boolean isReconnect);

	/**
	 * 指定された実績ID（文字列）のアンロック結果を通知するコールバック
	 * @param achievementId 実績ID（文字列）
	 * @param isSuccess true / false
	 */
	void onAchievementUnlocked(String achievementId, boolean isSuccess);

	/**
	 * 全ての実績の解除結果の通知を受け取るコールバック関数
	 * @param isSuccess true / false
	 * @param achievementIds 解除した実績IDの配列を"achievementIds"に持つJSON文字列
	 */
	void onUnlockedAchievementSynced(boolean isSuccess, String achievementIds);

	/**
	 * onSignOutの実行結果を通知をする
	 * @param isSuccess サインアウトに成功した場合はtrue, 失敗した場合はfalse
	 */
	void onSignOutResult(boolean isSuccess);
}
