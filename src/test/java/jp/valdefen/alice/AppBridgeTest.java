/*
 * Drives the app bridge the way Unity does. Each call runs on the Unity thread through unity(),
 * which then idles the main looper, so UI work the call posted has run before the asserts. Tests
 * launch StartActivity through TestApp and read results from Robolectric shadows: started intents,
 * shown dialogs, the killed-process flag, installed packages, the clipboard, window flags, the
 * content resolver, audio devices, notification channels and log lines.
 */
package jp.valdefen.alice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.AudioDeviceInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import standin.DeviceRunner;
import standin.TestApp;

/** Section A of the jobs: what Unity's calls to the app bridge do. */
@RunWith(DeviceRunner.class)
public class AppBridgeTest {
	/**
	 * Returns the call's own value, taken before the idle. The idle only flushes what the call
	 * posted to the main thread.
	 */
	private static <T> T unity(Callable<T> call) throws Exception {
		T result = TestApp.onUnityThread(call);
		TestApp.idle();
		return result;
	}

	/**
	 * Wraps a Runnable as a Callable that returns null, so both forms share the idle step.
	 */
	private static void unity(Runnable call) throws Exception {
		unity(() -> { call.run(); return null; });
	}

	/** The data URI of the next VIEW intent the app started, null when none. */
	private static String started() {
		// getNextStartedActivity removes the intent it returns, so each call sees the next one,
		// and an empty queue gives null.
		Intent intent = shadowOf(TestApp.app()).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	/**
	 * Adds a package to the shadow package manager. Passing FLAG_SYSTEM lets tests check that
	 * system apps are skipped.
	 */
	private static void install(String packageName, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.flags = flags;
		shadowOf(TestApp.app().getPackageManager()).installPackage(info);
	}

	@Test
	public void quitDialogEndsTheProcessOrClosesOnCancelAndBack() throws Exception {
		TestApp.launch();
		unity(AppHelper::quit);
		unity(AppHelper::quit); // no second dialog while one is open
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("アリスの終了", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestApp.idle();
		assertFalse(dialog.isShowing());

		unity(AppHelper::quit);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.onBackPressed();
		TestApp.idle();
		assertFalse(dialog.isShowing());

		unity(AppHelper::quit);
		// The count includes closed dialogs, so three means one per opened dialog and none for the
		// repeated call.
		assertEquals(3, ShadowDialog.getShownDialogs().size());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(AppHelper.isQuitDialogOpened);
	}

	@Test
	public void prepareKillProcessTellsUnityAndCommitEndsTheApp() throws Exception {
		StartActivity activity = TestApp.launch();
		unity(AppHelper::PrepareKillProcess);
		// UnityPlayer.messages records each send as "UnitySendMessage <object> <method> <arg>".
		// The empty argument leaves the trailing space.
		assertEquals(List.of("UnitySendMessage PlayerStatus ApplicationTerminate "), UnityPlayer.messages);
		// PrepareKillProcess only tells Unity. ProcessKillCommit then finishes the activity and
		// kills the process.
		assertFalse(activity.isFinishing());
		unity(AppHelper::ProcessKillCommit);
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	private static void referrer(String referrer) {
		// Sends the store's referrer broadcast to the app. The idle lets the receiver store the
		// value before the next check.
		TestApp.app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		TestApp.idle();
	}

	@Test
	public void installReferrerOpensTheAffiliatePageOnceFor4000sAnd6000s() throws Exception {
		TestApp.launch();
		assertFalse(unity(AppHelper::CheckReferrerSendToAppBrowser)); // no referrer
		referrer("a=1&p=2&c=3999");
		assertEquals("a=1&p=2&c=3999", unity(AppHelper::GetInstallReferrerAtInstall));
		assertFalse(unity(AppHelper::CheckReferrerSendToAppBrowser));
		assertNull(started());

		referrer("c=4999&a=%41");
		assertTrue(unity(AppHelper::CheckReferrerSendToAppBrowser));
		assertEquals("http://s.example/ad/cnt_alice.php?referrer=c%3D4999%26a%3D%2541", started());
		assertFalse(unity(AppHelper::CheckReferrerSendToAppBrowser)); // once only
		assertNull(started());

		// Removing this saved flag lets the next check open a page again.
		PreferenceManager.getDefaultSharedPreferences(TestApp.app()).edit().remove("ALREADY_REFERRER_SENT").commit();
		referrer("c=6000");
		assertTrue(unity(AppHelper::CheckReferrerSendToAppBrowser));
		assertEquals("http://s.example/ad/cnt2_alice.php?referrer=c%3D6000", started());
	}

	@Test
	public void openUrlCallsStartAViewIntent() throws Exception {
		TestApp.launch();
		unity(() -> AppHelper.OpenURL("https://a.example/1"));
		assertEquals("https://a.example/1", started());
		unity(() -> AppHelper.BootBrowserIntent("https://a.example/2?x=y"));
		assertEquals("https://a.example/2?x=y", started());
		unity(() -> KumaApiHelper.OpenURL("exampleapp://app.example/3"));
		assertEquals("exampleapp://app.example/3", started());
		unity(() -> KumaApiHelper.OpenURL(null)); // the failure is swallowed
		assertNull(started());
	}

	@Test
	public void installedPackageChecksSkipSystemApps() throws Exception {
		TestApp.launch();
		assertFalse(unity(KumaInstallChecker::checkInstallKumaHome));
		install("jp.valdefen.ktbnews", ApplicationInfo.FLAG_SYSTEM);
		install("com.example.tool", 0);
		install("com.hexview.android.memspector.pro", 0);
		install("com.cih.game_cih", ApplicationInfo.FLAG_SYSTEM);
		assertEquals(1, (int) unity(() -> AppHelper.checkInstallPackage("com.example.tool")));
		assertEquals(0, (int) unity(() -> AppHelper.checkInstallPackage("jp.valdefen.ktbnews")));
		assertEquals(0, (int) unity(() -> AppHelper.checkInstallPackage("com.example.none")));
		assertFalse(unity(KumaInstallChecker::checkInstallKumaHome));
		// Installing the same package again with flags 0 replaces the system entry, so the check
		// now finds it.
		install("jp.valdefen.ktbnews", 0);
		assertTrue(unity(KumaInstallChecker::checkInstallKumaHome));
		assertEquals(CheatAppsChecker.MASK_HAS_MEMSPECTOR, (int) unity(CheatAppsChecker::checkRooted));
		assertEquals("Memspector,", unity(CheatAppsChecker::getDetectedList));
	}

	@Test
	public void testKeysBuildOrRootToolShowsRooted() throws Exception {
		TestApp.launch();
		// The "test-keys" build tag alone sets MASK_ROOTED.
		ShadowBuild.setTags("test-keys");
		install("jp.kbc.ma34.devicefaker", 0);
		assertEquals(CheatAppsChecker.MASK_ROOTED | CheatAppsChecker.MASK_HAS_DEVICEFAKER, (int) unity(CheatAppsChecker::checkRooted));
		assertEquals("build-tag,DeviceFaker,", unity(CheatAppsChecker::getDetectedList));
		ShadowBuild.setTags("release-keys");
		install("eu.chainfire.supersu", 0);
		// Under "release-keys", with one more package installed, the mask is unchanged. The list
		// keeps the first call's names, and the second call's names follow them.
		assertEquals(CheatAppsChecker.MASK_ROOTED | CheatAppsChecker.MASK_HAS_DEVICEFAKER, (int) unity(CheatAppsChecker::checkRooted));
		assertEquals("build-tag,DeviceFaker,SuperSU,DeviceFaker,", unity(CheatAppsChecker::getDetectedList));
	}

	@Test
	public void ktbNewsAndStorePagesOpenInTheirApps() throws Exception {
		TestApp.launch();
		unity(KumaInstallChecker::launchKumaHomeApp);
		Intent app = shadowOf(TestApp.app()).getNextStartedActivity();
		assertEquals("jp.valdefen.ktbnews/.KtbNewsTabActivity", app.getComponent().flattenToShortString());
		unity(KumaInstallChecker::launchKumaHomeMarket);
		assertEquals("market://details?id=jp.valdefen.ktbnews", started());

		// The store page: the web page when no app handles market URIs, the store app when one does.
		shadowOf(TestApp.app()).checkActivities(true);
		addViewHandler("com.example.browser", "https");
		unity(KumaApiHelper::GoGooglePlayMyself);
		assertEquals("https://play.google.com/store/apps/details?id=jp.valdefen.alice", started());
		addViewHandler("com.example.store", "market");
		unity(KumaApiHelper::GoGooglePlayMyself);
		assertEquals("market://details?id=jp.valdefen.alice", started());
	}

	/**
	 * Registers an activity whose VIEW and DEFAULT filter accepts the scheme, so intents with that
	 * scheme resolve to it.
	 */
	private static void addViewHandler(String packageName, String scheme) {
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(TestApp.app().getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(TestApp.app().getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	@Test
	public void windowClipboardWakeLockOrientationAndBackKey() throws Exception {
		StartActivity activity = TestApp.launch();
		unity(AppHelper::SetKeepScreenOn);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		unity(AppHelper::ClearKeepScreenOn);
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		unity(() -> AppHelper.copyToClipboard("招待コード 123"));
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("招待コード 123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		assertFalse(unity(AppHelper::isWakeLock));
		assertFalse(unity(AppHelper::ReleaseWakeLock));
		assertTrue(unity(AppHelper::AcquireWakeLock));
		assertFalse(unity(AppHelper::AcquireWakeLock));
		assertTrue(unity(AppHelper::isWakeLock));
		assertTrue(unity(AppHelper::ReleaseWakeLock));
		assertFalse(unity(AppHelper::isWakeLock));

		unity(() -> AppHelper.setOrientation(true));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		unity(() -> AppHelper.setOrientation(false));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

		unity(() -> AppHelper.setEnableBackKey(false));
		// With the back key disabled, the press is dropped and the activity keeps running.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		unity(() -> AppHelper.setEnableBackKey(true));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startParamsComeFromTheLaunchAndNewIntents() throws Exception {
		Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("coloplalice://news?id=3"))
				.setClass(TestApp.app(), StartActivity.class).putExtra("notifytag", "news3");
		ActivityController<StartActivity> controller = TestApp.launch(launch);
		assertEquals("coloplalice://news?id=3", unity(AppHelper::GetStartParam));
		assertEquals("news3", unity(AppHelper::GetNotificationStartParam));
		unity(AppHelper::ResetStartParams);
		assertEquals("", unity(AppHelper::GetStartParam));
		assertEquals("", unity(AppHelper::GetNotificationStartParam));

		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://app.example/x")));
		assertEquals("exampleapp://app.example/x", unity(AppHelper::GetStartParam));
		assertEquals("", unity(AppHelper::GetNotificationStartParam));
	}

	@Test
	public void settingsAndDeviceStateReads() throws Exception {
		// The ja-rJP qualifier makes the locale's country JP.
		RuntimeEnvironment.setQualifiers("ja-rJP");
		StartActivity activity = TestApp.launch();
		assertEquals("JP", unity(AppHelper::getLocale));
		assertEquals("false", unity(AppHelper::getScreenLockMode));
		assertEquals(0, (int) unity(AppHelper::isAdsRemoved));
		// Empty until Config.setLastBootTime(false, …) stores the server-side time, which is the
		// one this call reads.
		assertEquals("", unity(AppHelper::getApplicationBootTime));
		((ValdefenApplication) TestApp.app()).getConfig().setLastBootTime(false, "Mon, 01 Jan 2024 00:00:00 GMT");
		assertEquals("Mon, 01 Jan 2024 00:00:00 GMT", unity(AppHelper::getApplicationBootTime));
		unity(() -> AppHelper.setShopMode(true));
		assertTrue(unity(AppHelper::getShopMode));
		unity(() -> AppHelper.setShopMode(false));
		assertFalse(unity(AppHelper::getShopMode));
		assertEquals(0, (int) unity(AppHelper::getSoundResume));
		assertEquals(0, (int) unity(AppHelper::getPurchaseType));
		assertFalse(unity(AppHelper::hasOverlayPermission));

		assertTrue(unity(AppHelper::checkPermissionOfNotification));
		shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				"android:post_notification", activity.getApplicationInfo().uid, activity.getPackageName(),
				AppOpsManager.MODE_IGNORED);
		assertFalse(unity(AppHelper::checkPermissionOfNotification));

		assertFalse(unity(AppHelper::isLockOrientation));
		// The test expects true once ACCELEROMETER_ROTATION is 1.
		Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		assertTrue(unity(AppHelper::isLockOrientation));

		// A built-in speaker alone counts as no headset, and adding a Bluetooth A2DP output makes
		// the check true.
		shadowOf(activity.getAudioManager()).setOutputDevices(List.of(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)));
		assertFalse(unity(AppHelper::isHeadsetConnected));
		shadowOf(activity.getAudioManager()).setOutputDevices(List.of(
				device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)));
		assertTrue(unity(AppHelper::isHeadsetConnected));
	}

	/**
	 * Builds an audio device of the given type for the shadow AudioManager's output list.
	 */
	private static AudioDeviceInfo device(int type) {
		return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
	}

	@Test
	public void movePrivateToPublicCopiesIntoMediaStoreAndDeletes() throws Exception {
		StartActivity activity = TestApp.launch();
		File file = new File(activity.getFilesDir(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("PNG-bytes".getBytes());
		}
		assertTrue(unity(() -> AppHelper.movePrivateToPublic(file.getPath(), "Pictures/Alice", "shot.png", "image/png")));
		assertFalse(file.exists());
		Uri images = MediaStore.Images.Media.getContentUri("external_primary");
		try (Cursor cursor = activity.getContentResolver().query(images, null, null, null, null)) {
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			assertEquals("shot.png", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
			Uri item = Uri.withAppendedPath(images, cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
			try (InputStream in = activity.getContentResolver().openInputStream(item)) {
				assertEquals("PNG-bytes", new String(in.readAllBytes()));
			}
		}
		// A missing source file gives false.
		assertFalse(unity(() -> AppHelper.movePrivateToPublic(file.getPath(), "Pictures/Alice", "shot.png", "image/png")));

		// The media store's stream fails midway, or it takes no entry: false, and the file stays.
		Files.write(file.toPath(), "PNG-bytes".getBytes());
		// The stream registered for this item URI throws on its first write, so the copy fails
		// midway.
		shadowOf(activity.getContentResolver()).registerOutputStream(Uri.withAppendedPath(images, "3"), new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("No space left on device");
			}
		});
		assertFalse(unity(() -> AppHelper.movePrivateToPublic(file.getPath(), "Pictures/Alice", "shot.png", "image/png")));
		assertTrue(file.exists());
		// Swaps the media provider for one whose insert returns null, so no entry can be made.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		assertFalse(unity(() -> AppHelper.movePrivateToPublic(file.getPath(), "Pictures/Alice", "shot.png", "image/png")));
		assertTrue(file.exists());
	}

	@Test
	public void productNamesAreFoundByIdPart() throws Exception {
		StartActivity activity = TestApp.launch();
		assertEquals("10カラット", AppConsts.getProductNameById("jp.valdefen.alice.carat10", activity));
		assertEquals("5カラット", AppConsts.getProductNameById("carat5", activity));
		assertEquals("51カラット", AppConsts.getProductNameById("carat50.1", activity));
		assertEquals("VIPパス3", AppConsts.getProductNameById("vip03.01", activity));
		assertEquals("", AppConsts.getProductNameById("jp.valdefen.alice.gem1", activity));
	}

	private static List<String> hits() {
		List<String> hits = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
			// Keeps only hits for this account. substring(26) drops the prefix, which is 4 + 8 +
			// 13 + 1 = 26 characters long.
			if (item.msg.startsWith("hit account=UA-XXXXXXXX-X ")) {
				hits.add(item.msg.substring(26));
			}
		}
		return hits;
	}

	@Test
	public void analyticsSendsTheInstallPageViewOnceAndTracksWithTheInstallDate() throws Exception {
		TestApp.launch();
		String date = new SimpleDateFormat("yyMMdd", Locale.JAPAN).format(new Date());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestApp.app());
		assertEquals(date, prefs.getString("install", ""));
		assertEquals(List.of("page=/install/a/1.0.0 customVars=[] referrer=null"), hits());

		TestApp.launch();
		unity(() -> AnalyticsHelper.trackPageView("/top"));
		unity(() -> AnalyticsHelper.SetReferrer("utm_source=ad1"));
		unity(() -> AnalyticsHelper.trackPageView("/shop"));
		// Still one, because later page views wait in a queue until dispatch.
		assertEquals(1, hits().size());
		unity(AnalyticsHelper::dispatch);
		// After the first launch, later views carry the install date as custom variable 1, and
		// SetReferrer applies only to views tracked after it.
		String vars = " customVars=[1:installDate=" + date + "]";
		assertEquals(List.of("page=/install/a/1.0.0 customVars=[] referrer=null",
				"page=/top/a/1.0.0" + vars + " referrer=null",
				"page=/shop/a/1.0.0" + vars + " referrer=utm_source=ad1"), hits());
		unity(AnalyticsHelper::stopSession);
		unity(() -> AnalyticsHelper.trackPageView("/after"));
		unity(AnalyticsHelper::dispatch);
		// After stopSession, "/after" is not sent even on dispatch.
		assertEquals(3, hits().size());
	}

	@Test
	public void notificationChannelIsCreated() throws Exception {
		StartActivity activity = TestApp.launch();
		// The channel gets the given id, name and description, default importance and badges.
		unity(() -> NotificationChannelCreator.createChannel(activity, "event", "イベント", "イベントのお知らせ"));
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel channel = nm.getNotificationChannel("event");
		assertEquals("イベント", channel.getName());
		assertEquals("イベントのお知らせ", channel.getDescription());
		assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
		assertTrue(channel.canShowBadge());
	}
}
