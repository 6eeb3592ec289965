/*
 * Turns each environment condition on and off through Robolectric's shadows and checks that the
 * matching Crackify check follows it. Settings persist for the whole test, so each check is read
 * against everything set before it.
 */
package net.lorvavo.pyramid.appinfo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowBuild;

import standin.DeviceRunner;
import standin.TestApp;

@RunWith(DeviceRunner.class)
public class CrackifyTest {
	@Test
	public void eachCheckSeesItsCondition() throws Exception {
		Context app = TestApp.launch().getApplication();
		ContentResolver cr = app.getContentResolver();

		// `su` runs on the host, and the tests' PATH (pom.xml) has none.
		assertFalse(Crackify.isJailbroken());
		PackageInfo superSu = new PackageInfo();
		superSu.packageName = "eu.chainfire.supersu";
		// An installed package with this name is enough on its own to turn isJailbroken true.
		shadowOf(app.getPackageManager()).installPackage(superSu);
		assertTrue(Crackify.isJailbroken());

		// The stand-in device has no ANDROID_ID (an emulator); a phone has one.
		Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "a1b2c3");
		assertFalse(Crackify.isEmulator());
		// An emulator-like product name makes isEmulator true even with ANDROID_ID set.
		ShadowBuild.setProduct("sdk_gphone64_arm64");
		assertTrue(Crackify.isEmulator());
		// With the product back to a device name, the next check reads the telephony device id set
		// below.
		ShadowBuild.setProduct("redfin");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("00000000000000");
		assertTrue(Crackify.isEmulator());
		Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, null);
		// The device id set above is still in place, so this only shows that clearing ANDROID_ID
		// keeps the result true.
		assertTrue(Crackify.isEmulator());

		Settings.Global.putInt(cr, Settings.Global.ADB_ENABLED, 0);
		// isDebuggerConnected follows the global ADB setting, with 0 meaning off and 1 meaning on.
		assertFalse(Crackify.isDebuggerConnected());
		Settings.Global.putInt(cr, Settings.Global.ADB_ENABLED, 1);
		assertTrue(Crackify.isDebuggerConnected());

		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
		assertFalse(Crackify.isMockLocationAllowed());
		shadowOf(ops).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		assertTrue(Crackify.isMockLocationAllowed());
	}
}
