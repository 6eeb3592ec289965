/*
 * Feeds battery broadcasts and display sizes to the device and checks what DeviceInformation
 * reports. Battery status is a single int: the charge-state code shifted left 8 bits, ORed with
 * the level as a percent of scale.
 */
package net.lorvavo.pyramid.appinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.Display;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import jp.valdefen.alice.StartActivity;
import standin.DeviceRunner;
import standin.TestApp;

@RunWith(DeviceRunner.class)
public class DeviceInformationTest {
	/**
	 * Sent sticky, as the system sends it, so the last battery intent stays readable after this
	 * returns.
	 */
	private static int battery(Context app, int level, int scale, int status) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, scale)
				.putExtra(BatteryManager.EXTRA_STATUS, status));
		return DeviceInformation.getBatteryStatus();
	}

	@Test
	public void batteryAndScreenAsTheDeviceReports() {
		StartActivity activity = TestApp.launch();
		Context app = activity.getApplication();
		// No battery report yet: full at 100 %.
		assertEquals(3 << 8 | 100, DeviceInformation.getBatteryStatus());
		// 150 of 200 is 75 %, and charging is code 2, so the result is 2 << 8 | 75 = 587.
		assertEquals(2 << 8 | 75, battery(app, 150, 200, BatteryManager.BATTERY_STATUS_CHARGING));
		assertEquals(1 << 8 | 40, battery(app, 40, 100, BatteryManager.BATTERY_STATUS_DISCHARGING));
		assertEquals(3 << 8 | 100, battery(app, 100, 100, BatteryManager.BATTERY_STATUS_FULL));
		// A status code that is not one of the named ones also gets code 2.
		assertEquals(2 << 8 | 60, battery(app, 60, 100, 15));
		// Unknown status gives code 0, which leaves just the level, 60.
		assertEquals(60, battery(app, 60, 100, BatteryManager.BATTERY_STATUS_UNKNOWN));

		Display display = activity.getWindowManager().getDefaultDisplay();
		shadowOf(display).setWidth(1000);
		shadowOf(display).setHeight(1900);
		shadowOf(display).setRealWidth(1080);
		shadowOf(display).setRealHeight(2340);
		// The display size and the real size are reported separately: 1000 by 1900 and 1080 by
		// 2340.
		assertArrayEquals(new int[] {1000, 1900}, DeviceInformation.getDisplaySize());
		assertArrayEquals(new int[] {1080, 2340}, DeviceInformation.getRealSize());
		View decor = activity.getWindow().getDecorView();
		decor.layout(0, 0, 1080, 2340);
		assertArrayEquals(new int[] {1080, 2340}, DeviceInformation.getScreenAreaSize());
		assertArrayEquals(new int[] {0, 0, 1080, 2340}, DeviceInformation.getSafeAreaPlugin());
	}
}
