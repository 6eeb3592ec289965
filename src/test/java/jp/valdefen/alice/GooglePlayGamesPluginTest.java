/*
 * Tests the Google Play Games plugin: whether Play services are available, with an error dialog
 * when they are missing, then sign-in and the achievement calls. Each test launches StartActivity
 * through TestApp and calls the plugin's static methods. Sign-in results arrive asynchronously as
 * NativeReceiver messages on UnityPlayer, so the tests wait for them with TestApp.waitForUnity
 * before they check state. TestApp.idle lets queued main-looper work run before the tests check an
 * intent or a flag.
 */
package jp.valdefen.alice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.gms.games.PlayGames;
import com.unity3d.player.UnityPlayer;

import net.lorvavo.pyramid.appinfo.GooglePlayServiceCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.DeviceRunner;
import standin.TestApp;

@RunWith(DeviceRunner.class)
public class GooglePlayGamesPluginTest {
	/**
	 * Action of the intent the achievements screen is started with; the tests compare the next
	 * started activity's action against it.
	 */
	private static final String SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

	@Test
	public void playServicesAvailableOnlyWhenInstalledElseErrorDialog() {
		StartActivity a = TestApp.launch();
		// After a fresh launch Play services are absent, so the check returns false and also shows
		// a dialog whose title carries error 1, the same code GooglePlayServiceCheck returns
		// below.
		assertFalse(GooglePlayGamesPlugin.isGooglePlayServicesAvailable(a));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Google Play services (error 1)", shadowOf(dialog).getTitle());

		// Once Play services are installed, the same activity passes the check.
		TestApp.installPlayServices(true);
		assertTrue(GooglePlayGamesPlugin.isGooglePlayServicesAvailable(a));
	}

	@Test
	public void serviceCheckMapsTheAvailabilityCode() {
		TestApp.launch();
		// The code goes 1 with nothing installed, 3 after installPlayServices(false) and 0 after
		// installPlayServices(true).
		assertEquals(1, GooglePlayServiceCheck.check());
		TestApp.installPlayServices(false);
		assertEquals(3, GooglePlayServiceCheck.check());
		TestApp.installPlayServices(true);
		assertEquals(0, GooglePlayServiceCheck.check());
	}

	@Test
	public void connectSignsInAndGivesThePlayerId() throws Exception {
		StartActivity a = TestApp.launch();
		assertFalse(GooglePlayGamesPlugin.isSignedIn(a));
		// connect runs on the Unity thread; the callable returns null because only its side effect
		// matters.
		TestApp.onUnityThread(() -> {
			GooglePlayGamesPlugin.connect(a);
			return null;
		});
		// The message ends in a space: OnSignInSucceeded is sent with an empty argument.
		TestApp.waitForUnity("NativeReceiver OnSignInSucceeded ");
		// isSignedIn answers from the check the previous call started.
		GooglePlayGamesPlugin.isSignedIn(a);
		// Runs the main looper so the check started above has finished before isConnected is
		// asked.
		TestApp.idle();
		assertTrue(GooglePlayGamesPlugin.isConnected(a));
		// The id AppHelper keeps after sign-in equals the one the PlayersClient reports.
		assertEquals(PlayGames.getPlayersClient(a).getCurrentPlayerId().getResult(), AppHelper.getGameServicePlayerId());
	}

	@Test
	public void achievementsShownUnlockedAndSynced() {
		StartActivity a = TestApp.launch();
		// Not yet signed in, so this call signs in first and opens the list only after
		// OnSignInSucceeded.
		GooglePlayGamesPlugin.signinAndShowAchievementsList(a);
		TestApp.waitForUnity("NativeReceiver OnSignInSucceeded ");
		TestApp.idle();
		assertEquals(SHOW_ACHIEVEMENTS, shadowOf(TestApp.app()).getNextStartedActivity().getAction());

		GooglePlayGamesPlugin.unlockAchievement(a, "ach_a");
		TestApp.waitForUnity("NativeReceiver OnAchievementUnlocked ach_a,true");
		String[] ids = {"ach_a", "ach_b", "ach_c"};
		// ach_a was unlocked just above, so only ach_b and ach_c are reported as newly synced.
		GooglePlayGamesPlugin.syncUnlockedAchievements(a, ids);
		TestApp.waitForUnity("NativeReceiver OnUnlockedAchievementsSynced {\"achievementIds\":[\"ach_b\",\"ach_c\"]}");
		// The same ids again give an empty list, since all three were reported by now.
		GooglePlayGamesPlugin.syncUnlockedAchievements(a, ids);
		TestApp.waitForUnity("NativeReceiver OnUnlockedAchievementsSynced {\"achievementIds\":[]}");
	}

	@Test
	public void achievementCallsWaitForSignInAndShowAtOnceWhenSignedIn() {
		StartActivity a = TestApp.launch();
		// Before sign-in none of these calls starts an activity, sends a Unity message or sets a
		// player id, even after idle.
		GooglePlayGamesPlugin.showAchievementsList(a);
		GooglePlayGamesPlugin.unlockAchievement(a, "ach_a");
		GooglePlayGamesPlugin.syncUnlockedAchievements(a, new String[] {"ach_a"});
		assertNull(AppHelper.getGameServicePlayerId());
		TestApp.idle();
		assertNull(shadowOf(TestApp.app()).getNextStartedActivity());
		assertTrue(UnityPlayer.messages.isEmpty());

		GooglePlayGamesPlugin.signin(a);
		TestApp.waitForUnity("NativeReceiver OnSignInSucceeded ");
		// Known at once, with no check in between.
		assertTrue(GooglePlayGamesPlugin.isSignedIn(a));
		// Cleared so the emptiness check below sees only what the next call sends.
		UnityPlayer.messages.clear();
		// Signed in already: the list comes without another sign-in.
		GooglePlayGamesPlugin.signinAndShowAchievementsList(a);
		TestApp.idle();
		Intent shown = shadowOf(TestApp.app()).getNextStartedActivity();
		assertEquals(SHOW_ACHIEVEMENTS, shown.getAction());
		// No second OnSignInSucceeded: the list opened on the existing sign-in.
		assertTrue(UnityPlayer.messages.isEmpty());
	}
}
