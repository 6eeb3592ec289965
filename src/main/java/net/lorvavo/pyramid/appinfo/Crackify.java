/*
 * Gives Unity yes/no checks of the device: root tools, emulator traits, the global ADB setting,
 * and whether this app may supply mock locations. Each check stands alone and needs
 * UnityPlayer.currentActivity to be set.
 */
package net.lorvavo.pyramid.appinfo;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public final class Crackify
{

/**
 * Returns true if the package manager cannot be obtained, if any listed su package is found, or if
 * starting "su" succeeds or fails with anything but IOException. It returns false only when all
 * five lookups report not-found and "su" raises IOException.
 */
static public boolean isJailbroken()
{
	// The do/while(false) lets break jump to the final false return.
	do {
		PackageManager pm;
		try {
			Activity activity = UnityPlayer.currentActivity;
			pm = activity.getPackageManager();
		} catch (Exception e) {
			return true;
		}

		int count = 0;
		String[] packages = {
			"com.noshufou.android.su",
			"com.noshufou.android.su.elite",
			"eu.chainfire.supersu",
			"eu.chainfire.newsupersu",
			"eu.chainfire.supersu.pro" };
		for (int i=0; i<packages.length; ++i) {
			try {
				pm.getApplicationInfo(packages[i], 0);
			} catch (PackageManager.NameNotFoundException e) {
				// パッケージなし
				++count;
				continue;
			} catch (Exception e) {
				// その他のエラー
				continue;
			}
		}
		boolean flag = false;

		try {
			Process process = Runtime.getRuntime().exec("su");
			// The process is destroyed at once, since only whether exec succeeded matters.
			process.destroy();
			flag = true;
		} catch(IOException e) {
			// 実行許可なし
		} catch(Exception e) {
			// その他のエラー
			flag = true;
		}

		if (packages.length == count && !flag) {
			// ジェイルブレイクされていない
			break;
		}

		// if (count < packages.length || flag) ならジェイルブレイクされている

		return true;
	} while (false);

	return false;
}

static public boolean isEmulator()
{
	try {
		Activity activity = UnityPlayer.currentActivity;
		ContentResolver cr = activity.getContentResolver();

		String name = android.provider.Settings.Secure.getString(cr,
			android.provider.Settings.Secure.ANDROID_ID);
		// A null ANDROID_ID, or a product name starting with "google_sdk" or "sdk", counts as an
		// emulator. Any exception, including one from the device-id lookup, makes the method
		// return false.
		if (name == null) {
			return true; // エミュレータ
		}

		if (Build.PRODUCT.startsWith("google_sdk")) {
			return true; // エミュレータ
		}

		if (Build.PRODUCT.startsWith("sdk")) {
			return true; // エミュレータ
		}

		TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm.getDeviceId().equals("00000000000000")) {
			return true; // エミュレータ
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	return false;
}

static public boolean isDebuggerConnected()
{
	try {
		Activity activity = UnityPlayer.currentActivity;
		// True when the global ADB_ENABLED setting is nonzero; an unset value counts as 0, and any
		// error gives false.
		return 0 != Settings.Global.getInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
	} catch (Exception e) {
		e.printStackTrace();
	}
	return false;
}

static public boolean isMockLocationAllowed()
{
	try {
		Activity activity = UnityPlayer.currentActivity;
		AppOpsManager opsManager = (AppOpsManager)activity.getSystemService(Context.APP_OPS_SERVICE);
		// True only when the mock-location app op is MODE_ALLOWED for this uid and package; any
		// other mode or an error gives false.
		int res = opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), activity.getPackageName());
		return res == AppOpsManager.MODE_ALLOWED;
	} catch (Exception e) {
		e.printStackTrace();
	}
	return false;
}

}
