/*
 * Tests HttpHelper.runDailyPresentChecker against Servers. When the answer is 200, the server's
 * Date header is stored as AppHelper's application boot time in RFC 1123 form. For any other
 * status, the boot time stays an empty string.
 */
package jp.valdefen.alice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.DeviceRunner;
import standin.Servers;
import standin.TestApp;

@RunWith(DeviceRunner.class)
public class HttpHelperTest {
	@Test
	public void dailyCheckStoresTheDateServersDateAsBootTime() throws Exception {
		Servers.start();
		TestApp.launch();
		TestApp.onUnityThread(() -> {
			HttpHelper.runDailyPresentChecker();
			return null;
		});
		// The check finishes asynchronously, so the test polls until the boot time is no longer
		// empty.
		TestApp.waitFor(() -> !AppHelper.getApplicationBootTime().isEmpty());
		ZonedDateTime date = ZonedDateTime.parse(AppHelper.getApplicationBootTime(), DateTimeFormatter.RFC_1123_DATE_TIME);
		// The parsed date must lie within 60000 ms, one minute, of the test's clock.
		assertTrue(Math.abs(date.toInstant().toEpochMilli() - System.currentTimeMillis()) < 60000);
	}

	@Test
	public void answerOtherThan200StoresNothing() throws Exception {
		Servers.start();
		TestApp.launch();
		// Hosts in Servers.down answer 503; the finally block takes the host out again so later
		// tests reach it.
		Servers.down.add("www.google.com");
		try {
			// The check runs on a thread of its own: wait for it to end. (503 carries a Date too.)
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			HttpHelper.runDailyPresentChecker();
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// Only new threads with the default "Thread-" name are joined, for up to 10
				// seconds each, before the boot time is read.
				if (!before.contains(t) && t.getName().startsWith("Thread-")) {
					t.join(10000);
				}
			}
		} finally {
			Servers.down.remove("www.google.com");
		}
		assertEquals("", AppHelper.getApplicationBootTime());
	}
}
