/*
 * Exercises the self-update path. AutoAppInstaller.run, called as Unity would call it, downloads
 * an apk from the local server and compares its signatures with the installed app's. It then
 * either starts the system installer and tells Unity ok, or tells Unity ng and starts nothing.
 * launch gives the installed app the test apk's own signatures, so a matching download is
 * possible.
 */
package net.lorvavo.pyramid.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;

import standin.DeviceRunner;
import standin.Servers;
import standin.TestApp;

@RunWith(DeviceRunner.class)
public class AutoAppInstallerTest {
	/**
	 * The path comes from the stubs.apk system property; serving this same file makes the download
	 * match the app.
	 */
	private static final File APK = new File(System.getProperty("stubs.apk"));
	/**
	 * run stops waiting at whichever of these two lines arrives first.
	 */
	private static final String OK = "UnitySendMessage AppCoreInfoAutoAppInstaller ok ";
	private static final String NG = "UnitySendMessage AppCoreInfoAutoAppInstaller ng ";

	/** The app, installed from its apk signed with its key, on a device with storage mounted. */
	private static PackageManager launch() throws Exception {
		Servers.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PackageManager pm = TestApp.app().getPackageManager();
		// Copies the archive's signatures onto the installed package record, so the signature
		// comparison then finds them equal.
		shadowOf(pm).getInternalMutablePackageInfo(TestApp.app().getPackageName()).signatures =
				pm.getPackageArchiveInfo(APK.getPath(), PackageManager.GET_SIGNATURES).signatures;
		TestApp.launch();
		return pm;
	}

	private static void run(String url, String result) throws Exception {
		UnityPlayer.messages.clear();
		assertTrue(TestApp.onUnityThread(() -> AutoAppInstaller.run(url)));
		TestApp.waitFor(() -> UnityPlayer.messages.contains(OK) || UnityPlayer.messages.contains(NG));
		// The result must be the last message sent, after any earlier line such as resv.
		assertEquals(result, UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
	}

	@Test
	public void apkSignedLikeThisAppIsDownloadedAndInstalled() throws Exception {
		launch();
		Servers.serveApk("update/alice.apk", APK);
		run("http://apk.example/update/alice.apk", OK);
		// Just before ok, Unity is sent the downloaded byte count, which here equals the apk's
		// length.
		assertEquals("UnitySendMessage AppCoreInfoAutoAppInstaller resv " + APK.length(),
				UnityPlayer.messages.get(UnityPlayer.messages.size() - 2));
		// Kept where no other app can replace it after the check; the installer reads it through
		// the app's FileProvider, as a recent Android refuses file URIs.
		assertEquals(APK.length(), new File(TestApp.app().getCacheDir(), "jp.valdefen.alice.apk").length());
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"jp.valdefen.alice.apk").exists());
		Intent installer = shadowOf(TestApp.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("content://jp.valdefen.alice.fileprovider/cache/jp.valdefen.alice.apk", installer.getDataString());
		assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}

	@Test
	public void anyOtherFileGetsNgAndNoInstaller() throws Exception {
		PackageManager pm = launch();
		// Nothing is served at this path, so the download fails.
		run("http://apk.example/missing.apk", NG);
		// A downloaded file that is not an apk at all also gives ng.
		Servers.serveApk("notes.apk", new File("README.md"));
		run("http://apk.example/notes.apk", NG);
		// The same package, but this app was signed with another key.
		shadowOf(pm).getInternalMutablePackageInfo(TestApp.app().getPackageName()).signatures =
				new Signature[] {new Signature(new byte[] {1, 2, 3})};
		Servers.serveApk("alice.apk", APK);
		run("http://apk.example/alice.apk", NG);
		// None of the three failures started an installer.
		assertNull(shadowOf(TestApp.app()).getNextStartedActivity());
	}
}
