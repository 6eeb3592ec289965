/*
 * Schedules a notification as Unity would and follows it from the alarm to the status bar. notify
 * sets a wake-up alarm, and its pending intent is then fed by hand to LocalNotification.Receiver,
 * first with the app in the foreground and then in the background. The two cancel calls differ:
 * one clears the notifications shown, the other the scheduled alarm.
 */
package net.lorvavo.pyramid.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import jp.valdefen.alice.StartActivity;
import standin.DeviceRunner;
import standin.TestApp;

@RunWith(DeviceRunner.class)
public class LocalNotificationTest {
	@Test
	public void alarmPostsOnlyInBackgroundAndCancelsClearThem() throws Exception {
		ActivityController<StartActivity> controller = TestApp.launch(TestApp.launcherIntent());
		Context app = TestApp.app();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestApp.onUnityThread(() -> {
			LocalNotification.setup();
			// The first three arguments come back as the notification text, the alarm's trigger
			// time and the notification id.
			LocalNotification.notify("Come back", 1700000000000L, 3, "tick");
			return null;
		});

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(1700000000000L, alarm.getTriggerAtMs());
		assertTrue(shadowOf(alarm.operation).isImmutable());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();

		// In the foreground the alarm is consumed without a notification.
		new LocalNotification.Receiver().onReceive(app, fired);
		assertEquals(0, nm.getActiveNotifications().length);

		controller.pause().stop();
		// An intent with only a msg extra, lacking what notify put into the alarm, posts nothing
		// even in the background.
		new LocalNotification.Receiver().onReceive(app, new Intent().putExtra("msg", "no ticker"));
		assertEquals(0, nm.getActiveNotifications().length);
		new LocalNotification.Receiver().onReceive(app, fired);
		Notification n = nm.getActiveNotifications()[0].getNotification();
		assertEquals(3, nm.getActiveNotifications()[0].getId());
		assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertEquals("ChannelId_1", n.getChannelId());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(StartActivity.class.getName(),
				app.getPackageManager().resolveActivity(tap, 0).activityInfo.targetActivity);
		assertNotNull(n.getLargeIcon());

		LocalNotification.cancel();
		assertEquals(0, nm.getActiveNotifications().length);
		// cancel removes the notification shown but leaves the alarm scheduled.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		LocalNotification.cancelAll();
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
	}
}
