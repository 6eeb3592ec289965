package jp.valdefen.alice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.valdefen.config.Config;
import jp.valdefen.util.Util;

/**
 * Stores the referrer of the store's INSTALL_REFERRER broadcast, which AppHelper reads later.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		Util.dLog("InstallReferrerReceiver", "referrer=" + referrer);
		if (referrer != null) {
			new Config(context).setReferrerAtInstalled(referrer);
		}
	}
}
