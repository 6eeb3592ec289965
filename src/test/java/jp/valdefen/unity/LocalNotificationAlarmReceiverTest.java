/*
 * Checks that the alarm receiver posts a notification only while StartActivity is out of the
 * foreground. alarm sends the receiver a broadcast with id, title and body extras, drains the main
 * looper so that it runs, and returns what the notification manager shows. Between alarms the
 * activity is moved to the background and back.
 */
package jp.valdefen.unity;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import jp.valdefen.alice.StartActivity;
import standin.DeviceRunner;
import standin.TestApp;

@RunWith(DeviceRunner.class)
public class LocalNotificationAlarmReceiverTest {
    private static StatusBarNotification[] alarm(int id, String title) {
        Intent intent = new Intent().setClass(TestApp.app(), LocalNotificationAlarmReceiver.class)
                .putExtra("id", id).putExtra("title", title).putExtra("body", title + " body");
        TestApp.app().sendBroadcast(intent);
        TestApp.idle();
        return ((NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    @Test
    public void alarmPostsOnlyWhileTheAppIsInTheBackground() throws Exception {
        // A new process: setup is done once per process, and each test has an application of its own.
        Field setUp = LocalNotificationAlarmReceiver.class.getDeclaredField("isSetup_g");
        setUp.setAccessible(true);
        // Without this reset, a setup done for an earlier test's application would be skipped
        // here.
        setUp.set(null, false);
        ActivityController<StartActivity> c = TestApp.launch(TestApp.launcherIntent());

        assertEquals(0, alarm(1, "Fg").length);
        c.pause().stop();
        StatusBarNotification[] shown = alarm(2, "Bg");
        assertEquals(1, shown.length);
        assertEquals(2, shown[0].getId());
        Notification n = shown[0].getNotification();
        // It is posted on the channel the receiver sets up, with the title and body taken from the
        // broadcast's extras.
        assertEquals("ChannelId_1", n.getChannelId());
        assertEquals("Bg", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bg body", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        c.restart().resume();
        // Back in the foreground the third alarm adds nothing; the one notification shown is still
        // the earlier one.
        assertEquals(1, alarm(3, "Fg again").length);
    }
}
