/*
 * Holds the app's persistent settings. Boot times, the install referrer and the session id live in
 * the default SharedPreferences, and the version name comes from the package manager. Every setter
 * uses commit, so it blocks until the value is written. Unset string keys read as an empty string.
 */
package jp.valdefen.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

import java.util.UUID;

import jp.valdefen.alice.R;

/**
 * App settings, backed by the default SharedPreferences. Values that nothing in the app writes
 * (screen lock mode, ad view) are read from res/values.
 */
public class Config {
	private static final String KEY_LAST_BOOT_TIME_LOCAL = "LAST_BOOT_TIME_LOCAL";
	private static final String KEY_LAST_BOOT_TIME_SERVER = "LAST_BOOT_TIME_SERVER";
	private static final String KEY_REFERRER_AT_INSTALLED = "REFERRER_AT_INSTALLED";
	private static final String KEY_SID = "SID";

	private final Context context;
	private final SharedPreferences prefs;

	public Config(Context context) {
		// Keeps the application context, so a Config built from an activity or a receiver does not
		// hold that component.
		this.context = context.getApplicationContext();
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
	}

	public boolean getScreenLockMode() {
		return context.getResources().getBoolean(R.bool.screen_lock_mode);
	}

	public boolean getEnableAdView() {
		return context.getResources().getBoolean(R.bool.enable_ad_view);
	}

	public String getLastBootTime(boolean local) {
		// local true picks the local key and false picks the server key. The two times are stored
		// separately.
		return prefs.getString(local ? KEY_LAST_BOOT_TIME_LOCAL : KEY_LAST_BOOT_TIME_SERVER, "");
	}

	public void setLastBootTime(boolean local, String time) {
		prefs.edit().putString(local ? KEY_LAST_BOOT_TIME_LOCAL : KEY_LAST_BOOT_TIME_SERVER, time).commit();
	}

	public String getReferrerAtInstalled() {
		return prefs.getString(KEY_REFERRER_AT_INSTALLED, "");
	}

	public void setReferrerAtInstalled(String referrer) {
		prefs.edit().putString(KEY_REFERRER_AT_INSTALLED, referrer).commit();
	}

	public String getVersionName() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	// 端末ごとのセッションID。初回に生成して保存する。
	public String getSid() {
		String sid = prefs.getString(KEY_SID, "");
		// A stored empty string also counts as unset and is replaced. The new id is a 36-character
		// dashed UUID string, committed before it is returned.
		if (sid.isEmpty()) {
			sid = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_SID, sid).commit();
		}
		return sid;
	}
}
