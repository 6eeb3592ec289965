/*
 * Shows a local notification when an alarm broadcast arrives, unless the app counts as being in
 * the foreground. setup registers activity lifecycle callbacks once per process, and they keep a
 * shared counter of lifecycle events. onReceive checks that counter through isForeground and
 * otherwise builds a notification from the intent's id, title and body extras. Tapping the
 * notification fires an immutable ACTION_VIEW intent for a fixed URI.
 */
package jp.valdefen.unity;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

import jp.valdefen.alice.R;

public class LocalNotificationAlarmReceiver extends BroadcastReceiver {
    public static final String NOTIFICATION_CHANNEL = "ChannelId_1";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";

    /**
     * Guards setup so the callbacks are registered once; being static, it starts false again in a
     * new process.
     */
    private static Boolean isSetup_g = false;

    /**
     * Counts lifecycle events rather than activities: start and resume each add one, and pause and
     * stop each subtract one.
     */
    private static int activeCount_g = 0;

    static boolean isForeground()
    {
        // Any positive count is treated as foreground, which suppresses the notification in
        // onReceive.
        return (0 < activeCount_g);
    }

    final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks
    {
        /**
         * Registering sets the count to 1, so the app is treated as foreground before any callback
         * arrives; after a start and a resume it is 3, and a pause and a stop bring it back to 1.
         */
        public LifecycleCallbacks()
        {
            activeCount_g = 1;
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
            activeCount_g++;
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            activeCount_g++;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            // Clamped at zero so extra pause or stop events cannot drive the count negative.
            activeCount_g = Math.max(activeCount_g - 1, 0);
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            activeCount_g = Math.max(activeCount_g - 1, 0);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
        }
    }

    public void setupLifecycleCallbacks()
    {
        try
        {
            // If currentActivity is null the exception is only printed, no callbacks are
            // registered and the count stays as it was, while setup still marks itself done.
            Application app = (Application)UnityPlayer.currentActivity.getApplicationContext();
            app.registerActivityLifecycleCallbacks(new LifecycleCallbacks());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Every call after the first returns at once.
     */
    public static void setup()
    {
        if(isSetup_g)
        {
            return;
        }

        LocalNotificationAlarmReceiver lnar = new LocalNotificationAlarmReceiver();
        lnar.setupLifecycleCallbacks();

        isSetup_g = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try
        {
            Log.i("Unity", "START onReceive()");

            //フォアグランドの場合は通知しない
            if(isForeground())
            {
                Log.i("Unity", "Application is foreground!!");
                return;
            }

            // A missing id falls back to 0; notify replaces a shown notification with the same id,
            // so alarms sharing an id overwrite each other.
            int id = intent.getIntExtra(LocalNotificationAlarmReceiver.EXTRA_ID, 0);

            String title = intent.getStringExtra(LocalNotificationAlarmReceiver.EXTRA_TITLE);
            String body = intent.getStringExtra(LocalNotificationAlarmReceiver.EXTRA_BODY);

            int icon = R.mipmap.ic_notification0;

            Intent assistantIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://app.example"));
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent, updated in place.
            PendingIntent contentPending = PendingIntent.getActivity(context, 0, assistantIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // The builder made from a Context alone has no channel, so setChannelId supplies it;
            // on Android 8 and later the notification shows only if that channel exists.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(icon)
                    .setContentIntent(contentPending)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND)
                    .setAutoCancel(true)
                    .setChannelId(NOTIFICATION_CHANNEL);

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(id, builder.build());

            Log.i("Unity", "SuccessReceive");
        }
        catch (Exception ex)
        {
            // Any failure is only printed, so a missed notification leaves nothing but the log.
            ex.printStackTrace();
        }
    }
}
