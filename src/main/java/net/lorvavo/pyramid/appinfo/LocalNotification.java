/*
 * Schedules a one-shot local notification through AlarmManager and shows it only while the app is
 * in the background. setup() has to run first: it registers lifecycle callbacks that maintain
 * activeCount_g, the count isForeground() reads. notify() puts the message, ticker and category as
 * extras on a broadcast to Receiver. When the alarm fires, Receiver drops it if the app is in
 * front; otherwise it builds a notification that opens the Unity activity. cancel() clears
 * notifications already shown, and cancelAll() also removes the pending alarm.
 */
package net.lorvavo.pyramid.appinfo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.valdefen.alice.R;

/**
 * ローカル通知を行うプラグイン実装.
 */
public final class LocalNotification
{
    /** コンストラクタ. */
    @SuppressWarnings("deprecation")
    public LocalNotification()
    {
        try {
            // The callbacks are registered on the Application, so they see every activity of the
            // process; each further construction, or call to setup(), adds another set.
            Application app = (Application) UnityPlayer.currentActivity.getApplicationContext();
            app.registerActivityLifecycleCallbacks(new LifecycleCallbacks());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creating an instance registers the callbacks as a side effect; the instance itself is not
     * kept.
     */
    static public void setup()
    {
        new LocalNotification();
    }

    static public void notify(
        String message,
        long   triggerDate,
        int    category,
        String ticker
    )
    {
        try {
            Log.i("Unity", "START notify()");

            Activity act = UnityPlayer.currentActivity;
            final Context ctx = act.getApplicationContext();
    
            Intent intent = new Intent(ctx, Receiver.class);
            intent.putExtra(paramKeyMessage_g,  message);
            intent.putExtra(paramKeyTicker_g,   ticker);
            intent.putExtra(paramKeyCategory_g, category);
    
            // The fixed request code -1 and an intent that differs only in extras give the same
            // PendingIntent each time, and FLAG_UPDATE_CURRENT replaces its extras. A new notify()
            // therefore replaces the alarm set by the previous call, leaving at most one
            // notification pending.
            PendingIntent pending = PendingIntent.getBroadcast(ctx, -1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager manager = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
            // triggerDate is wall-clock time in milliseconds since the epoch, which RTC_WAKEUP
            // expects, and the alarm wakes the device when it fires.
            manager.set(AlarmManager.RTC_WAKEUP,  triggerDate, pending);
    
            Log.i("Unity", "END notify()");

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    static public void  cancel()
    {
        try {
            NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes only notifications this app has already shown; alarms that have not fired
            // stay scheduled.
            notificationManager.cancelAll();

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    static public void  cancelAll()
    {
        cancel();
        try {
            final Activity act = UnityPlayer.currentActivity;
            final Context ctx = act.getApplicationContext();

            // FLAG_NO_CREATE looks up the PendingIntent that notify() created instead of making a
            // new one. Extras are ignored when matching, so a bare intent with the same request
            // code and target finds it.
            PendingIntent pending = PendingIntent.getBroadcast(
                ctx,
                -1,
                new Intent(ctx, Receiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE
            );

            AlarmManager manager = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);

            manager.cancel(pending);
            pending.cancel();

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /** ActivityLifeCycleコールバッククラス. */
    final class LifecycleCallbacks
        implements Application.ActivityLifecycleCallbacks
    {
        public LifecycleCallbacks()
        {
            // Starts at 1 because registration happens while the current activity is already
            // running, so its earlier start and resume are never seen.
            activeCount_g = 1;
        }

        @Override
        public void onActivityCreated(Activity act, final Bundle bundle)
        {
        }

        @Override
        public void onActivityDestroyed(Activity act)
        {
        }

        @Override
        public void onActivityPaused(Activity act)
        {
            // Pause and stop each subtract one, while start and resume each add one; the floor at
            // 0 keeps an unseen start from driving the count negative.
            activeCount_g = Math.max(activeCount_g - 1, 0);
        }

        @Override
        public void onActivityResumed(Activity act)
        {
            ++activeCount_g;
        }

        @Override
        public void onActivitySaveInstanceState(Activity act, Bundle bundle)
        {
        }

        @Override
        public void onActivityStopped(Activity act)
        {
            activeCount_g = Math.max(activeCount_g - 1, 0);
        }

        @Override
        public void onActivityStarted(Activity act)
        {
            ++activeCount_g;
        }

    }

    static boolean isForeground()
    {
        // Any count of 1 or more means foreground: starting at 1, a start and a resume followed by
        // a pause still leave 2.
        if(activeCount_g < 1) {
            Log.i("Unity", "isForeground: false");
            return false;
        }
        Log.i("Unity", "isForeground: true");
        return true;
    }

    /** ローカル通知 受信クラス. */
    static public final class Receiver
        extends BroadcastReceiver
    {
        /** コンストラクタ. */
        public Receiver()
        {
        }

        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            try {
                Log.i("Unity", "START onReceive()");

                // While the app is in front, the alarm is consumed without showing anything.
                if(isForeground()) {
                    Log.i("Unity", "Application is foreground!!");
                    return;
                }
    
                String msg = intent.getStringExtra(paramKeyMessage_g);
                String tkr = intent.getStringExtra(paramKeyTicker_g);

                // A broadcast that lacks either string extra is ignored.
                if(msg == null || tkr == null) {
                    Log.i("Unity", "ERROR param not found");
                    return;
                }
    
                int category = intent.getIntExtra(paramKeyCategory_g, 0);
    
                PackageManager manager =  ctx.getPackageManager();
                final ApplicationInfo appInfo = manager.getApplicationInfo(
                    ctx.getPackageName(),
                    PackageManager.GET_META_DATA
                );
    
                // The large icon is the application icon decoded to a bitmap. The small icon is
                // the drawable named "notify" in this package; getIdentifier returns 0 if there is
                // none.
                Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), appInfo.icon);
    
                int smallIconId = ctx.getResources().getIdentifier(
                    "notify",
                    "drawable",
                    ctx.getPackageName()
                );

                Class<?> appClass = getActivityClass(ctx);
                // When none of the Unity activity classes can be loaded, the content intent is
                // null.
                Intent appIntent = (appClass != null)?(new Intent(ctx, appClass)):(null);

                PendingIntent pending = PendingIntent.getActivity(
                    ctx,
                    1,
                    appIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );
    
                // The notification title is the app's label.
                String title = (String) manager.getApplicationLabel(appInfo);
    
                Notification.Builder builder = new Notification.Builder(ctx);
                // The channel id is read from a string resource.
                builder.setChannelId(ctx.getString(R.string.notification_channel));
                builder.setContentIntent(pending);
                builder.setContentTitle(title);
                builder.setContentText(msg);
                builder.setSmallIcon(smallIconId);
                builder.setLargeIcon(bmp);
                builder.setTicker(tkr);
                builder.setWhen(System.currentTimeMillis());
                builder.setAutoCancel(true);
                // DEFAULT_ALL uses the default sound, vibration and lights.
                builder.setDefaults(Notification.DEFAULT_ALL);

                Notification n = builder.build();
    
                NotificationManager notificationMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                // The tag is the package name and the id is the category, so a later notification
                // with the same category replaces the one already shown.
                notificationMgr.notify(ctx.getPackageName(), category, n);
    
                Log.i("Unity", "END onReceive()");

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    static private Class<?> getClass(Context context, String className)
    {
        try {
            Class<?> cls = context.getClassLoader().loadClass(className);
            Log.i("Unity", "class found : " + className);
            return cls;
        }
        catch(ClassNotFoundException e) {
            Log.i("Unity", "class not found : " + className);
        }
        return null;
    }

    static private Class<?> getActivityClass(Context context)
    {
        Class<?> cls = null;
        // The class names are tried in this order, and the first one the app's class loader can
        // load wins; null if none of them loads.
        if((cls = getClass(context, "com.unity3d.player.UnityPlayerNativeActivity")) != null) {
            return cls;
        }
        if((cls = getClass(context, "com.unity3d.player.UnityPlayerActivity")) != null) {
            return cls;
        }
        if((cls = getClass(context, "com.unity3d.player.UnityPlayerProxyActivity")) != null) {
            return cls;
        }
        return null;
    }

    static      final   String  paramKeyMessage_g   = "msg";
    static      final   String  paramKeyTicker_g    = "ticker";
    static      final   String  paramKeyCategory_g  = "category";
    /**
     * Incremented for each start and resume and decremented for each pause and stop by
     * LifecycleCallbacks; isForeground() treats 0 as background.
     */
    static      private int     activeCount_g       = 0;
}
