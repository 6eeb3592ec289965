/*
 * Checks how AppHelper.sendAdidWithUid posts the advertising id and schedules the next post. Each
 * test starts the servers and the app with Play services installed, then calls from the Unity
 * thread. It waits until AdidHelper's static transfer state is neither PREPARE nor RUNNING.
 * Results are read from the posts the servers recorded and from the keys saved in the default
 * SharedPreferences.
 */
package jp.valdefen.adid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import jp.valdefen.alice.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import standin.DeviceRunner;
import standin.Servers;
import standin.TestApp;

@RunWith(DeviceRunner.class)
public class AdidHelperTest {
	/** As Unity calls, then until the send (if any) is over. */
	private static void send(String uid, boolean debug) throws Exception {
		TestApp.onUnityThread(() -> {
			AppHelper.sendAdidWithUid(uid, debug);
			return null;
		});
		TestApp.waitFor(() -> {
			// The state is read by reflection and compared by its name.
			Object state = ReflectionHelpers.getStaticField(AdidHelper.class, "mTransState");
			return !state.toString().equals("PREPARE") && !state.toString().equals("RUNNING");
		});
	}

	/** The app started on a device with Play services, whose advertising id client it asks. */
	private static void launch() throws Exception {
		Servers.start();
		TestApp.installPlayServices(true);
		TestApp.launch();
		// Clears posts made while launching, so counts start at zero for the test's own sends.
		Servers.adidPosts.clear();
	}

	@Test
	public void sendsOnceUntilTheNextSendTimeAndAtOnceForAnotherUid() throws Exception {
		launch();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestApp.app());
		long before = System.currentTimeMillis();

		send("player1", true);
		assertEquals(1, Servers.adidPosts.size());
		Map<String, String> post = Servers.adidPosts.get(0);
		assertEquals("player1", post.get("uid"));
		assertEquals("jp.valdefen.alice", post.get("bundleid"));
		assertEquals("Android", post.get("os"));
		assertEquals("1", post.get("optout"));
		assertEquals("1", post.get("debug"));
		// 36 characters is the length of a dashed UUID-style id.
		assertEquals(36, post.get("adid").length());
		long ts = Long.parseLong(post.get("ts"));
		// ts is in seconds. It must lie between the test start and now, both divided by 1000.
		assertTrue(ts >= before / 1000 && ts <= System.currentTimeMillis() / 1000);

		// The next send: the base hour sharp, within a day after the send.
		long next = prefs.getLong("VALDEFEN_ADID_NEXT_SEND_TIME", -1);
		int baseHour = prefs.getInt("VALDEFEN_ADID_BASE_HOUR", -1);
		assertTrue(Arrays.asList(3, 9, 15, 21).contains(baseHour));
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(next);
		assertEquals(baseHour, at.get(Calendar.HOUR_OF_DAY));
		// Zero remainder modulo 60,000 ms means the time falls on a whole minute.
		assertEquals(0, next % 60000);
		// For ts = 1000 s, next must lie in (1,000,000 ms, 87,400,000 ms], which is at most one
		// day after the send.
		assertTrue(next > ts * 1000 && next <= ts * 1000 + 24 * 3600 * 1000);

		// The same uid before the next send time posts nothing, while a different uid posts at
		// once.
		send("player1", false);
		assertEquals(1, Servers.adidPosts.size());
		send("player2", false);
		assertEquals(2, Servers.adidPosts.size());
		assertEquals("player2", Servers.adidPosts.get(1).get("uid"));
		// A send with debug false carries no debug field at all.
		assertEquals(null, Servers.adidPosts.get(1).get("debug"));
		// The next time still ahead is kept for the new uid.
		assertEquals(next, prefs.getLong("VALDEFEN_ADID_NEXT_SEND_TIME", -1));
		assertEquals("player2", prefs.getString("VALDEFEN_ADID_USER_ID", ""));
	}

	@Test
	public void failedSendSavesNothingSoTheNextCallSendsAtOnce() throws Exception {
		launch();
		// Marks the log host as down so the send fails. It is removed in finally so the next send
		// reaches the server.
		Servers.down.add("ad-api-log.example");
		try {
			send("player1", false);
		} finally {
			Servers.down.remove("ad-api-log.example");
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestApp.app());
		// -1 is the default passed to getLong, so it shows that no next send time was saved.
		assertEquals(-1, prefs.getLong("VALDEFEN_ADID_NEXT_SEND_TIME", -1));
		send("player1", false);
		assertEquals(1, Servers.adidPosts.size());
	}
}
