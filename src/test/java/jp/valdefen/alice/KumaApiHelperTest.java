/*
 * Tests KumaApiHelper's user key and its invite-owner check. getUniqueId yields a long key that
 * stays the same between calls, and Servers.inviteAccepted counts accepted invites against that
 * key. CheckInviteOwnerStatus asks the invite server for the count and sends Menu_Friend
 * InvitationOwnerSucceed with it only when it is higher than the count stored before.
 */
package jp.valdefen.alice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.DeviceRunner;
import standin.Servers;
import standin.TestApp;

@RunWith(DeviceRunner.class)
public class KumaApiHelperTest {
	/**
	 * Runs one invite check on the Unity thread.
	 */
	private static void check() throws Exception {
		TestApp.onUnityThread(() -> {
			KumaApiHelper.CheckInviteOwnerStatus();
			return null;
		});
	}

	@Test
	public void unityHearsTheInviteCountOnlyWhenItGrew() throws Exception {
		Servers.start();
		TestApp.launch();
		String userKey = KumaApiHelper.getUniqueId();
		// The key is longer than 40 characters and the same on a second call.
		assertTrue(userKey.length() > 40);
		assertEquals(userKey, KumaApiHelper.getUniqueId());

		check(); // 0 on the server, 0 stored
		Servers.inviteAccepted(userKey);
		check(); // 1
		check(); // still 1
		Servers.inviteAccepted(userKey);
		Servers.down.add("invite-api.example");
		try {
			check(); // 503: nothing heard, nothing stored
		} finally {
			Servers.down.remove("invite-api.example");
		}
		check(); // 2
		// Trace: the server count goes 0, 1, 1, then 2 behind a 503, then 2. Unity hears only 1
		// and 2, and because the failed round stored nothing, 2 still counts as new on the next
		// check.
		assertEquals(Arrays.asList("UnitySendMessage Menu_Friend InvitationOwnerSucceed 1",
				"UnitySendMessage Menu_Friend InvitationOwnerSucceed 2"), UnityPlayer.messages);
	}

	@Test
	public void withoutThePhonePermissionAStoredIdStandsIn() throws Exception {
		Servers.start();
		TestApp.launch();
		// With READ_PHONE_STATE denied, getUniqueId still returns the same key twice, and invites
		// counted against it are reported.
		shadowOf((TelephonyManager) TestApp.app().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		String userKey = KumaApiHelper.getUniqueId();
		assertEquals(userKey, KumaApiHelper.getUniqueId());
		Servers.inviteAccepted(userKey);
		check();
		assertEquals(Arrays.asList("UnitySendMessage Menu_Friend InvitationOwnerSucceed 1"), UnityPlayer.messages);
	}
}
