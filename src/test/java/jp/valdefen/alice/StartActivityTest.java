/*
 * Launches the app through its launcher intent and checks that the application class and each
 * helper StartActivity sets up are ready once the main looper is idle: Unity and AppHelper hold
 * the activity, app constants and billing product names resolve, analytics preferences, the
 * notification channel and the Google game helper all exist.
 */
package jp.valdefen.alice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.valdefen.libs.billing.BillingHelper;
import standin.DeviceRunner;

@RunWith(DeviceRunner.class)
public class StartActivityTest {
	@Test
	public void launcherIntentStartsApplicationAndActivityWithEveryHelperReady() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof ValdefenApplication);
		// The launcher intent resolves to StartActivity, so the test starts the activity the
		// device would start.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(StartActivity.class.getName(), launcher.getComponent().getClassName());

		// setup() runs create, start and resume; the idle that follows drains work posted to the
		// main looper, such as the billing product load.
		StartActivity activity = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// UnityPlayer and AppHelper both hold this same activity instance.
		assertSame(activity, UnityPlayer.currentActivity);
		assertSame(activity, AppHelper.activity);
		// The screen lock mode comes back as the string "false", not a boolean.
		assertEquals("false", AppHelper.getScreenLockMode());
		// AppConsts gives the localized name from the app's resources, while BillingHelper below
		// gives the store's product title.
		assertEquals("10カラット", AppConsts.getProductNameById("jp.valdefen.alice.carat10", activity));
		// Billing connected and loaded the product details.
		assertEquals("carat10", BillingHelper.GetProductNameById("jp.valdefen.alice.carat10"));
		// Analytics recorded the install date; the notification channel exists.
		assertEquals(6, PreferenceManager.getDefaultSharedPreferences(app).getString("install", "").length());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(nm.getNotificationChannel(app.getString(R.string.notification_channel)));
		// StartActivity creates its game helper during setup.
		assertNotNull(activity.mGoogleGameHelper);
	}
}
