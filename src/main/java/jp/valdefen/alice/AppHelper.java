/*
 * Static bridge between the game engine side and the Android activity: init stores the
 * StartActivity and a main-thread handler, and almost every other method goes through that
 * activity, so init must run first. setConfig must likewise come before the methods that read
 * config. It covers the quit dialog and process termination, an install-referrer check that can
 * open an affiliate page once, browser and package queries, screen and orientation flags,
 * clipboard, wake lock and launch-parameter passthroughs, notification permission via reflection,
 * headset detection and copying a private file into MediaStore. Methods that touch windows,
 * dialogs or the clipboard post their work with runOnUiThread, because callers may be on another
 * thread.
 */
package jp.valdefen.alice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import jp.valdefen.adid.AdidHelper;
import jp.valdefen.config.Config;
import jp.valdefen.util.Util;

public class AppHelper {
	/**
	 * Names looked up by reflection on AppOpsManager in checkPermissionOfNotification.
	 */
	private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
	private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
	/**
	 * Set by init; nearly every method dereferences it.
	 */
	public static StartActivity activity;
	private static String version;
	/**
	 * Guards quit against stacking dialogs; each button and the back-key cancel clear it again.
	 */
	public static boolean isQuitDialogOpened = false;
	private static Handler handler;
	private static boolean isShowingDialog;
	private static boolean shopMode;
	private static Config config;
    /**
     * Read by the game side through getSoundResume.
     */
    public static int soundResume = 0;

	/**
	 * Fallback for isLockOrientation when the system setting is missing.
	 */
	static final int DEFAULT_ACCELEROMETER_ROTATION = 0;

	/**
	 * The cast requires a StartActivity; if the package lookup fails, version stays empty.
	 */
	public static void init(final Activity activity) {

		AppHelper.activity = (StartActivity) activity;
		AppHelper.version = "";
		try {
			AppHelper.version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		handler = new Handler(Looper.getMainLooper());
	}

	public static void setShopMode(boolean shopMode) {
		AppHelper.shopMode = shopMode;
	}

	public static boolean getShopMode() {
		return shopMode;
	}

	public static void setConfig(Config config) {
		AppHelper.config = config;
	}

	/**
	 * Returned as the strings "true" or "false" for the caller.
	 */
	public static String getScreenLockMode() {
		if (config.getScreenLockMode()) return "true";
		else return "false";
	}

    public static int getSoundResume() {
        return soundResume;
    }

	/**
	 * Inverted flag: 0 while ads are enabled, 1 when they are removed.
	 */
	public static int isAdsRemoved() {
		return config.getEnableAdView() ? 0 : 1;
	}

    public static String getApplicationBootTime() {
        return config.getLastBootTime(false);
    }

	/**
	 * The flag is set before the dialog is posted, so repeated calls while it is queued or shown
	 * are ignored.
	 */
	public static void quit() {
		if (isQuitDialogOpened) {
			return;
		} else {
			isQuitDialogOpened = true;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						AppHelper.activity);
				builder.setTitle(AppHelper.activity
						.getString(R.string.dialog_title_quit_fullname));
				builder.setMessage(AppHelper.activity
						.getString(R.string.dialog_message_quit));
				builder.setPositiveButton(
						AppHelper.activity.getString(R.string.dialog_button_quit),
						new DialogInterface.OnClickListener() {
							// Quits by killing the process directly, without finishing the
							// activity.
							public void onClick(DialogInterface dialog, int which) {
								isQuitDialogOpened = false;
								android.os.Process
										.killProcess(android.os.Process.myPid());
							}
						});
				builder.setNegativeButton(
						AppHelper.activity.getString(R.string.dialog_button_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Util.dLog(null, "Cancel");
								isQuitDialogOpened = false;
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Util.dLog(null, "Back key Cancel");
						isQuitDialogOpened = false;
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Notifies the game object "PlayerStatus" so it can react before ProcessKillCommit ends the
	 * activity and the process.
	 */
	public static void PrepareKillProcess()
	{
		AppHelper.activity.mUnityPlayer.UnitySendMessage("PlayerStatus", "ApplicationTerminate", "");
	}

	public static void ProcessKillCommit()
	{
		AppHelper.activity.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Always 0.
	 */
	public static int getPurchaseType(){ return 0; }

	/**
	 * Country code of the current configuration locale; it may be empty when the locale has no
	 * country.
	 */
	public static String getLocale(){
		Locale locale = AppHelper.activity.getResources().getConfiguration().locale;
		String country = locale.getCountry();
		Util.dLog("CLIENT LOCALE", country);
		return country;
	}

	// インストールレファラーを返す。
	public static String GetInstallReferrerAtInstall(){
		// Reads the referrer through the application's Config, so the application must be a
		// ValdefenApplication.
		ValdefenApplication app = (ValdefenApplication) activity.getApplicationContext();
		final Config config = app.getConfig();
		return config.getReferrerAtInstalled();
	}

	// レファラーのcが4000番台または6000番台ならアフィリエイト用にブラウザ起動
	// 戻り値でブラウザ起動を行ったかどうかを返す
	public static boolean CheckReferrerSendToAppBrowser(){
		String referrer = GetInstallReferrerAtInstall();
		Util.dLog("REFERRER - CHECKSTATE : ", referrer);
		// Parses a query-style string; e.g. "a=x&p=y&c=4012" yields a="x", p="y", c="4012". A pair
		// without '=' gives an empty value, and only the text before a second '=' is kept.
		String[] vals = referrer.split("&");
		String a = "";
		String p = "";
		String c = "";
		for (String v : vals){
			String[] kv = v.split("=");
			try {
				String k = URLDecoder.decode(kv[0], "UTF-8");
				String vv = "";
				if (kv.length > 1) {
					vv = URLDecoder.decode(kv[1], "UTF-8");
				}
				switch (k) {
					case "a": a = vv; break;
					case "p": p = vv; break;
					case "c": c = vv; break;
				}
			} catch(UnsupportedEncodingException e){
			}
		}
		// The combined code is only logged here.
		String promotionCode = a + ":" + p + ":" + c;
		Util.dLog("UserManager", "SetPromotionCode " + promotionCode);

		// c from 4000 to 4999 opens the cnt page and 6000 to 6999 the cnt2 page; a missing or
		// non-numeric c throws NumberFormatException and returns false.
		try{
			int cc = Integer.valueOf(c);
			if (4000 <= cc && cc <= 4999)
				return BootAffiliateBrowser(false);
			if (6000 <= cc && cc <= 6999)
				return BootAffiliateBrowser(true);
		}catch(NumberFormatException e){
		}
		return false;
	}

	// すでに送信済みかどうかを確認し、
	// 送信していなければブラウザ起動する
	public static boolean BootAffiliateBrowser(boolean isCnt2){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHelper.activity.getApplicationContext());
		// Once the flag is stored, the browser is never opened again and the method returns false.
		if (prefs.getBoolean("ALREADY_REFERRER_SENT", false)){ return false; }
		String referrer = GetInstallReferrerAtInstall();

		// 文字列を URI クエリ文字列に必須の URL エンコードへ変換
		String encodedReferrer = "";
		try{
			// The whole referrer is encoded as one query value.
			encodedReferrer = URLEncoder.encode(referrer, "utf-8");
		}
		catch (UnsupportedEncodingException e){
			// エンコード失敗時は空文字のまま
		}
		String url = "http://s.example/ad/" + 
			(isCnt2 ? "cnt2_alice.php" : "cnt_alice.php") +
			"?referrer=" + encodedReferrer;
		// 送信済みフラグを保存
		SharedPreferences.Editor editor = prefs.edit();
		// The flag is saved before the browser starts, so this launch counts as sent even if it
		// does not open.
		editor.putBoolean("ALREADY_REFERRER_SENT", true).apply();
		// ブラウザ起動
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Uses request code 556677 together with FLAG_ACTIVITY_NEW_TASK.
		activity.startActivityForResult(intent, 556677);
		return true;
	}
	// インテントでブラウザを起動する
	public static void OpenURL(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(intent);
	}
	// 第一引数URLをインテントでブラウザ起動する
	public static void BootBrowserIntent(String url){
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(intent);
	}
	// 第一引数パッケージでアプリインストール済みかを調べる
	// 戻り値<br>
	// 0:未インストール<br>
	// 1:インストール済み<br>
	public static int checkInstallPackage( String packageName )
	{
		// Returns 1 only for a matching non-system app; a system package with that name gives 0.
		int ret = 0;
		// インストール済みのアプリ一覧を取得
		List<ApplicationInfo> apps = activity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for(ApplicationInfo app : apps){
			// システムアプリはインストールアプリから除外する
			if( (app.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM ){
				continue;
			}
			// packageNameが一致(インストール済み)
			if( packageName.equals( app.packageName ) ){
				ret = 1;
				break;
			}
		}
		return ret;
	}

	// スクリーンオフ防止フラグを設定
	public static void SetKeepScreenOn() {
		activity.runOnUiThread( new Runnable() {
			public void run() {
				Log.d("AppHelper", "SetKeepScreenOn Add");
				AppHelper.activity.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	// SetKeepScreenOn()の対
	// スクリーンオフ防止フラグを解除
	public static void ClearKeepScreenOn() {
		activity.runOnUiThread( new Runnable() {
			public void run() {
				Log.d("AppHelper", "SetKeepScreenOn Clear");
				AppHelper.activity.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	// ゲームサービスのプレイヤーIDを返す
	public static String getGameServicePlayerId(){
		return AppHelper.activity.getPlayerId();
	}

	// ユーザーIDとともに広告IDを送信する
	public static void sendAdidWithUid(String uid, boolean is_debug) {
		// Maps the boolean to DEBUG or RELEASE, so DEFAULT, which AdidHelper rejects, is never
		// passed.
		AdidHelper.sendAdidWithUid(activity.getApplication(), uid, (is_debug ? AdidHelper.BuildMode.DEBUG : AdidHelper.BuildMode.RELEASE));
	}
	
	// 第一引数文字列をクリップボードに保存
	public static void copyToClipboard(String copyText){
		activity.runOnUiThread( new Runnable() {
			public void run() {
				ClipboardManager cm = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData cd = ClipData.newPlainText("CopyText", copyText);
				cm.setPrimaryClip(cd);
			}
		});
	}

	// WakeLock操作
	public static boolean isWakeLock() {
		return activity.isWakeLock();
	}
	public static boolean ReleaseWakeLock() {
		return activity.ReleaseWakeLock();
	}
	public static boolean AcquireWakeLock() {
		return activity.AcquireWakeLock();
	}

	// 起動パラメタの取得
	public static String GetStartParam(){
		return AppHelper.activity.mStartParam;
	}
	public static String GetNotificationStartParam(){
		return AppHelper.activity.mNotificationStartParam;
	}
	// 上記の起動パラメタを初期化する。
	public static void ResetStartParams()
	{
		AppHelper.activity.mStartParam = "";
		AppHelper.activity.mNotificationStartParam = "";
	}
	// Unity側からアプリバックキー操作の可否を変更する
	public static void setEnableBackKey(boolean flg){
		activity.setEnabelBackKey(flg);
	}

    // 通知許可状態をUnity側で取得する
	public static boolean checkPermissionOfNotification() {

		// Stays -1 if any reflective step throws, which makes the method return false.
		int ret = -1;
		try {
			//必要なオブジェクトを先に生成する
			Context context = activity.getApplicationContext();
			Object argObj[];
			argObj = new Object[3];

			//アプリのオペレーションを管理するオブジェクトと通知用のオペレーションフラグを用意しておく
			AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			ApplicationInfo appInfo = context.getApplicationInfo();
			String packageName = context.getApplicationContext().getPackageName();
			int uid = appInfo.uid;

			// reflectionでクラスとメソッドを登録する
			Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
			// Looks up checkOpNoThrow(int, int, String) by name instead of calling it directly.
			Method checkOp = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);

			//通知フラグを取得した上でアプリ所属のUID及びパッケージ名を取得する
			Field value = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);
			// The field is static, so the object passed to get is ignored.
			int opPostNotificationValue = (Integer) value.get(Integer.class);
			//上で取得したフラグをもとに引数の配列を用意する
			argObj[0] = opPostNotificationValue;
			argObj[1] = uid;
			argObj[2] = packageName;

			//作成したメソッドを呼び出し、通知権限の状態を取得する
			ret = (int) checkOp.invoke(appOpsManager, argObj);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		//結果が0(MODE_ALLOWED)の場合にのみ許可状態とみなす
		return ( ret == AppOpsManager.MODE_ALLOWED);
	}

	// Unityから画面の向きを変更するために呼び出す
	public static void setOrientation(boolean flag){
		if(flag){
			// true requests sensor portrait, false sensor landscape.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	// Unityから画面の向きロック状況を取得するために呼び出す
	public static boolean isLockOrientation(){
		int ori = Settings.System.getInt(activity.getApplicationContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, DEFAULT_ACCELEROMETER_ROTATION);

		// True when the system auto-rotate setting is 1.
		return (ori == 1);
	}

	// ヘッドホン装着状態の取得
	public static boolean isHeadsetConnected() {

		AudioManager am = activity.getAudioManager();
		// Returns true at the first wired headphone, wired headset or Bluetooth A2DP or SCO
		// output; other outputs are ignored.
		AudioDeviceInfo[] ain = am.getDevices( AudioManager.GET_DEVICES_OUTPUTS );
		int deviceType = 0;
		for( int i = 0, n = ain.length; i < n; i++ )
		{
			deviceType = ain[ i ].getType();
			if( deviceType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET || deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO )
			{
				return( true );
			}
		}
		return( false );
	}

	// アプリ専用領域のファイルをMediaStore(共有領域)へコピーし、元ファイルを削除する
	public static boolean movePrivateToPublic(String filePath, String relativePath, String filename, String mime_type) {
		boolean result = false;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mime_type);
		values.put(MediaStore.MediaColumns.TITLE, filename);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
		// Always inserts into the primary external Images collection, whatever mime_type is given.
		Uri contentUri = MediaStore.Images.Media.getContentUri("external_primary");
		ContentResolver resolver = activity.getApplicationContext().getContentResolver();
		Uri uri = resolver.insert(contentUri, values);
		OutputStream out = null;

		int ret = 0;
		FileInputStream fis = null;
		File file = null;
		try {
			file = new File(filePath);
			fis = new FileInputStream(file);
			// If the insert failed, out stays null, nothing is copied and result ends up false, so
			// the source file is kept.
			if (uri != null) {
				out = resolver.openOutputStream(uri, "wt");
			}
			if (out != null) {
				byte[] buf = new byte[4096];
				while ((ret = fis.read(buf)) != -1) {
					out.write(buf, 0, ret);
				}
			}
			// True only when an output stream opened and the whole file was copied without an
			// IOException.
			result = (out != null);
		} catch (IOException e) {
			result = false;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (out != null) {
					out.close();
				}
				// The source file is deleted only once the copy is complete.
				if (result && file != null) {
					file.delete();
				}
			} catch (IOException e) {
				// A close failure also marks the move as failed and skips deleting the source.
				result = false;
			}
		}
		return result;
	}

	public static boolean hasOverlayPermission(){
		// Always false.
		return false;
	}
	}
