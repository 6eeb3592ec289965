/*
 * Sets AppConsts.appContext and creates the one Config that StartActivity fetches through
 * getConfig.
 */
package jp.valdefen.alice;

import android.app.Application;

import jp.valdefen.config.Config;

public class ValdefenApplication extends Application {
	private Config config;

	@Override
	public void onCreate() {
		super.onCreate();
		AppConsts.appContext = this;
		config = new Config(this);
	}

	public Config getConfig() {
		return config;
	}
}
