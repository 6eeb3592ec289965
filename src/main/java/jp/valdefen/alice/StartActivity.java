/*
 * Hosts the Unity player and acts as the Java side of the app bridge. onCreate takes the
 * application's shared Config and initialises each helper with this activity. It then builds the
 * Play Games helper, audio manager and wake lock, and reads the launch intent's start parameters
 * last. onNewIntent overwrites both start parameters, so they describe the latest intent. Play
 * Games calls from Unity go through mGoogleGameHelper, whose listener callbacks come back here and
 * are forwarded to one Unity object as UnitySendMessage calls with comma-joined arguments.
 * mShowAchievementsAfterSignIn carries a pending achievements request across an asynchronous
 * sign-in.
 */
package jp.valdefen.alice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

import jp.valdefen.config.Config;
import jp.valdefen.libs.billing.BillingHelper;
import jp.valdefen.libs.fcm.ValdefenFCMHelper;
import jp.valdefen.libs.gms.GoogleGameHelper;
import jp.valdefen.libs.gms.GoogleGameHelperListener;
import jp.valdefen.unity.LocalNotificationAlarmReceiver;

/**
 * The launcher activity. It starts every helper, keeps the start parameters of its intent and
 * passes Play Games results on to Unity's NativeReceiver.
 */
public class StartActivity extends UnityPlayerActivity implements GoogleGameHelperListener {
	private static final String TAG = "StartActivity";
	private static final String UNITY_GAME_OBJECT = "NativeReceiver";
	private static final String EXTRA_NOTIFY_TAG = "notifytag";

	// 起動パラメタ（AppHelper から読み書きされる）
	public String mStartParam = "";
	public String mNotificationStartParam = "";

	// UnityPlayerActivity の mUnityPlayer を同じパッケージの AppHelper から参照するため
	protected UnityPlayer mUnityPlayer;
	public GoogleGameHelper mGoogleGameHelper;
	private Config mConfig;
	private boolean mEnableBackKey = true;
	private boolean mShowAchievementsAfterSignIn = false;
	private PowerManager.WakeLock mWakeLock;
	private AudioManager mAudioManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = super.mUnityPlayer;

		// The same Config instance created in ValdefenApplication.onCreate is handed to AppHelper
		// and HttpHelper, so they share it with this activity.
		mConfig = ((ValdefenApplication) getApplication()).getConfig();
		AppHelper.init(this);
		AppHelper.setConfig(mConfig);
		HttpHelper.init(this, mConfig);
		KumaApiHelper.init(this);
		KumaInstallChecker.Init(this);
		CheatAppsChecker.init(this);
		AnalyticsHelper.init(this);
		ValdefenFCMHelper.init(this);
		try {
			// A billing start-up failure is logged and swallowed, so the rest of onCreate still
			// runs and the game starts without billing.
			BillingHelper.Init(this);
		} catch (Exception e) {
			Log.e(TAG, "BillingHelper.Init failed", e);
		}
		NotificationChannelCreator.createChannel(this, getString(R.string.notification_channel),
				getString(R.string.app_name), getString(R.string.notification_title));
		mGoogleGameHelper = new GoogleGameHelper(this, this);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial lock keeps the CPU running with the screen off. It is only created here and is
		// held only between AcquireWakeLock and ReleaseWakeLock.
		mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alice:" + TAG);

		// Runs after ValdefenFCMHelper.init above, because it saves FCM data through that helper.
		takeStartParams(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent, so later getIntent calls see this intent and not the launch
		// one.
		setIntent(intent);
		takeStartParams(intent);
	}

	// データURIは mStartParam へ、通知のタグは mNotificationStartParam へ、FCMの内容は保存する
	private void takeStartParams(Intent intent) {
		Uri data = intent.getData();
		// A missing part becomes an empty string, not null, so readers of both fields always get a
		// string.
		mStartParam = (data != null) ? data.toString() : "";
		String tag = intent.getStringExtra(EXTRA_NOTIFY_TAG);
		mNotificationStartParam = (tag != null) ? tag : "";
		// getExtras returns null for an intent without extras, and that null is passed on as it
		// is.
		ValdefenFCMHelper.saveFcmMessageIfAvailable(intent.getExtras());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Once, from the running activity: the receiver's count takes it as started and resumed
		LocalNotificationAlarmReceiver.setup();
		mGoogleGameHelper.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result, so the helper can finish a sign-in that startSignInIntent began.
		mGoogleGameHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// バックキーが無効の間は何もしない
		if (mEnableBackKey) {
			super.onBackPressed();
		}
	}

	/**
	 * While the flag is false, onBackPressed drops the key. The flag starts out true.
	 */
	public void setEnabelBackKey(boolean enable) {
		mEnableBackKey = enable;
	}

	// WakeLock: どちらも状態が変わったときに true を返す
	public boolean isWakeLock() {
		return mWakeLock.isHeld();
	}

	/**
	 * The lock is reference counted by default, so each acquire would need its own release. The
	 * isHeld guards keep it at one hold, and a second acquire returns false.
	 */
	public boolean AcquireWakeLock() {
		if (mWakeLock.isHeld()) {
			return false;
		}
		// No timeout is given, so the lock stays held until ReleaseWakeLock.
		mWakeLock.acquire();
		return true;
	}

	public boolean ReleaseWakeLock() {
		if (!mWakeLock.isHeld()) {
			return false;
		}
		mWakeLock.release();
		return true;
	}

	public AudioManager getAudioManager() {
		return mAudioManager;
	}

	public String getSid() {
		return mConfig.getSid();
	}

	/**
	 * Returns 0 when the package manager cannot find this package.
	 */
	public int getAppVersionCode() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	// Google Play Games
	public String getPlayerId() {
		return mGoogleGameHelper.getCurrentPlayerId();
	}

	public void signin() {
		mGoogleGameHelper.startSignInIntent();
	}

	public void connect() {
		mGoogleGameHelper.signInSilently();
	}

	public boolean isSignedIn() {
		return mGoogleGameHelper.isSignedIn();
	}

	public boolean isConnected() {
		return mGoogleGameHelper.isSignedIn();
	}

	public void showAchievementsList() {
		mGoogleGameHelper.showAchievementList();
	}

	/**
	 * When already signed in, the list opens at once. Otherwise the flag is set and the sign-in UI
	 * starts; onSignInSucceeded opens the list later, and onSignInFailed clears the flag.
	 */
	public void signInAndShowAchievement() {
		if (mGoogleGameHelper.isSignedIn()) {
			showAchievementsList();
		} else {
			mShowAchievementsAfterSignIn = true;
			signin();
		}
	}

	public void unlockAchievement(String achievementId) {
		mGoogleGameHelper.unlockAchievement(achievementId);
	}

	public void syncUnlockedAchievements(ArrayList<String> achievementIds) {
		mGoogleGameHelper.syncUnlockedAchievements(achievementIds);
	}

	// GoogleGameHelperListener
	@Override
	public void onSignInSucceeded() {
		// Unity hears of the sign-in before any pending achievements list is shown.
		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "OnSignInSucceeded", "");
		if (mShowAchievementsAfterSignIn) {
			mShowAchievementsAfterSignIn = false;
			showAchievementsList();
		}
	}

	@Override
	public void onSignInFailed(boolean isDisplayError, boolean isReconnect) {
		mShowAchievementsAfterSignIn = false;
		// Both flags travel as one string, for example "true,false".
		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "OnSignInFailed", isDisplayError + "," + isReconnect);
	}

	@Override
	public void onAchievementUnlocked(String achievementId, boolean isSuccess) {
		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "OnAchievementUnlocked", achievementId + "," + isSuccess);
	}

	@Override
	public void onUnlockedAchievementSynced(boolean isSuccess, String achievementIds) {
		// On failure the ids are dropped and an empty string is sent.
		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "OnUnlockedAchievementsSynced", isSuccess ? achievementIds : "");
	}

	@Override
	public void onSignOutResult(boolean isSuccess) {
		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "OnSignOutResult", String.valueOf(isSuccess));
	}
}
