/*
 * Toggles wifi through WifiSwitch and reads the state back from the system WifiManager, first off
 * and then on.
 */
package net.lorvavo.pyramid.appinfo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.DeviceRunner;
import standin.TestApp;

@RunWith(DeviceRunner.class)
public class WifiSwitchTest {
	@Test
	public void switchesWifiOffAndOn() {
		WifiManager wifi = (WifiManager) TestApp.launch().getSystemService(Context.WIFI_SERVICE);
		// Each call takes effect at once, since the state is read right after it without draining
		// the looper.
		WifiSwitch.enable(false);
		assertFalse(wifi.isWifiEnabled());
		WifiSwitch.enable(true);
		assertTrue(wifi.isWifiEnabled());
	}
}
