/*
 * Tests ValdefenFCMHelper and the app's messaging service. getToken returns a token and subscribes
 * a topic chosen by the sandbox flag it stores, and subscribe or unsubscribe later use that stored
 * flag. A pushed message is delivered to the service the intent resolves to; it reaches Unity as
 * JSON and is posted as a notification. FCM extras on the launch intent are saved and each can be
 * read once.
 */
package jp.valdefen.libs.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.valdefen.alice.StartActivity;
import standin.DeviceRunner;
import standin.TestApp;

@RunWith(DeviceRunner.class)
public class ValdefenFCMHelperTest {
    private static final String SANDBOX = "sandbox.android.oshirase";
    private static final String PRODUCTION = "android.oshirase";

    /**
     * Subscribed topics as kept in the "topics" set of this preferences file; an empty set when
     * none is stored.
     */
    private static Set<String> topics() {
        return TestApp.app().getSharedPreferences("standin_firebase_messaging", Context.MODE_PRIVATE)
                .getStringSet("topics", Collections.<String>emptySet());
    }

    /** Android runs the app's service the intent resolves to, as the push service or FCM starts it. */
    @SuppressWarnings("unchecked")
    private static void deliver(Intent intent) throws Exception {
        // The first service that resolves the intent is run once: created, given one start
        // command, then destroyed.
        List<ResolveInfo> found = TestApp.app().getPackageManager().queryIntentServices(intent, 0);
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(found.get(0).serviceInfo.name);
        Robolectric.buildService(cls, intent).create().startCommand(0, 1).destroy();
    }

    /** A message as the push service sends it: notification title/body (null: none), then data. */
    private static Intent message(String title, String body, String... data) {
        // The action is the messaging event, limited to this app's package; data must hold key and
        // value pairs in turn.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(TestApp.app().getPackageName())
                .putExtra("notification_title", title).putExtra("notification_body", body);
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        return intent;
    }

    private static void heard(String json) {
        // Uses contains, so other messages may come before this one.
        assertTrue(UnityPlayer.messages.contains("UnitySendMessage NativeReceiver OnFcmMessageReceived " + json));
    }

    @Test
    public void tokenSubscribesTheSandboxTopicAndReachesUnity() throws Exception {
        TestApp.installPlayServices(true);
        TestApp.launch();
        // getToken(true) returns the token and subscribes the sandbox topic; the service it
        // started then passes the token to Unity.
        String token = TestApp.onUnityThread(() -> ValdefenFCMHelper.getToken(true));
        assertEquals(Collections.singleton(SANDBOX), topics());
        deliver(shadowOf(TestApp.app()).getNextStartedService());
        assertEquals("UnitySendMessage NativeReceiver setGCMRegistrationId " + token, UnityPlayer.messages.get(0));
    }

    @Test
    public void topicFollowsTheStoredSandboxFlag() throws Exception {
        TestApp.launch();
        // Without Play services no token, but the flag is stored.
        assertNull(TestApp.onUnityThread(() -> ValdefenFCMHelper.getToken(true)));
        assertTrue(topics().isEmpty());
        // subscribeOshirase reads the stored flag, true here, so it picks the sandbox topic.
        ValdefenFCMHelper.subscribeOshirase();
        assertEquals(Collections.singleton(SANDBOX), topics());
        ValdefenFCMHelper.unsubscribeOshirase();
        assertTrue(topics().isEmpty());

        TestApp.installPlayServices(true);
        // getToken(false) stores false, so the production topic replaces the sandbox one.
        TestApp.onUnityThread(() -> ValdefenFCMHelper.getToken(false));
        assertEquals(Collections.singleton(PRODUCTION), topics());
        ValdefenFCMHelper.unsubscribeOshirase();
        assertTrue(topics().isEmpty());
    }

    @Test
    public void pushedMessageReachesUnityAndTheChannel() throws Exception {
        TestApp.launch();
        deliver(message("Hello", "World", "title", "DataTitle", "key", "k1"));
        // The JSON takes its title from the data "title" and its body from the notification body.
        // The notification itself shows the notification's title and body on "ChannelId_1".
        heard("{\"title\":\"DataTitle\",\"body\":\"World\",\"key\":\"k1\"}");
        NotificationManager nm = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] shown = nm.getActiveNotifications();
        assertEquals(1, shown.length);
        Notification n = shown[0].getNotification();
        assertEquals("ChannelId_1", n.getChannelId());
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("World", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void messageJsonTakesActionArgsOnlyWithActionAndTitleFallsBackToAppName() throws Exception {
        TestApp.launch();
        // Without "action", "actionargs" is left out, and a message with no title and no body
        // gives two empty strings.
        deliver(message(null, null, "actionargs", "a1"));
        heard("{\"title\":\"\",\"body\":\"\"}");
        deliver(message(null, "Body", "action", "open", "actionargs", "a1"));
        // With a body but no title, the title becomes the app name; with "action" present,
        // "actionargs" is kept.
        heard("{\"title\":\"アリス\",\"body\":\"Body\",\"action\":\"open\",\"actionargs\":\"a1\"}");
    }

    private static Intent fcmLaunch() {
        // A launcher intent carrying google.message_id and the data extras, as when the app is
        // opened from a pushed message.
        return TestApp.launcherIntent().putExtra("google.message_id", "m1").putExtra("title", "Sale")
                .putExtra("body", "Today").putExtra("url", "https://news.example/1");
    }

    @Test
    public void launchWithFcmExtrasSavesMessageAndUrlForOneRead() {
        TestApp.launch(fcmLaunch());
        assertEquals("{\"title\":\"Sale\",\"body\":\"Today\"}", ValdefenFCMHelper.getSavedMessage());
        assertEquals("https://news.example/1", ValdefenFCMHelper.getSavedUrl());
        // The second read of each value returns an empty string.
        assertEquals("", ValdefenFCMHelper.getSavedMessage());
        assertEquals("", ValdefenFCMHelper.getSavedUrl());
    }

    @Test
    public void laterIntentWithoutFcmExtrasClearsOnlyTheUrl() {
        ActivityController<StartActivity> c = TestApp.launch(fcmLaunch());
        // A later deep-link intent without FCM extras clears the saved URL but keeps the saved
        // message.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://app.example/x")));
        assertEquals("", ValdefenFCMHelper.getSavedUrl());
        assertEquals("{\"title\":\"Sale\",\"body\":\"Today\"}", ValdefenFCMHelper.getSavedMessage());
    }
}
