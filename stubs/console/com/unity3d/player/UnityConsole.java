/*
 * Part of the Unity stand-in: a console that plays Unity's side and the device user's hands. It
 * starts the app as Android does (the Application, then StartActivity from the launcher intent,
 * under Robolectric), then reads one command a line from standard input. Unity's calls run on a
 * thread of their own, as Unity's main thread is not Android's UI thread.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowEnvironment;

import jp.valdefen.alice.StartActivity;
import jp.valdefen.libs.gms.SaveGames;
import standin.DeviceRunner;
import standin.Servers;

@RunWith(DeviceRunner.class)
public class UnityConsole {
    private static final long CALL_TIMEOUT_MS = 15000;
    private static final long SETTLE_MAX_MS = 5000;
    private static final long SETTLE_QUIET_MS = 400;

    private Application app;
    private ActivityController<StartActivity> controller;
    private Handler unityThread;
    private final Map<String, Integer> logSeen = new HashMap<>();

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(UnityConsole.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread is not a daemon.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Servers.start();
        app = RuntimeEnvironment.getApplication();
        // The device has Play services.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(gms);
        // Its shared storage is mounted; the app on it was installed from its apk signed with its key.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                app.getPackageManager().getPackageArchiveInfo(System.getProperty("stubs.apk"),
                        PackageManager.GET_SIGNATURES).signatures;

        HandlerThread unity = new HandlerThread("UnityMain");
        unity.start();
        unityThread = new Handler(unity.getLooper());

        // Unity hands SaveGames a listener of its own (an AndroidJavaProxy); this one prints.
        SaveGames.setListener(new SaveGames.SaveGameListener() {
            @Override
            public void onSnapshotLoaded(boolean status, String data) {
                System.out.println("SaveGames onSnapshotLoaded " + status + " " + data);
            }

            @Override
            public void onSnapshotSaved(boolean status) {
                System.out.println("SaveGames onSnapshotSaved " + status);
            }
        });

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(StartActivity.class, launcher).setup();
        settle();
        System.out.println("started " + launcher.getComponent().getClassName());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            List<String> words = split(line);
            if (words.isEmpty()) {
                continue;
            }
            try {
                execute(words);
            } catch (Throwable e) {
                System.out.println("error: " + e);
            }
            settle();
        }
        unity.quit();
    }

    private void execute(List<String> words) throws Exception {
        String command = words.get(0);
        List<String> args = words.subList(1, words.size());
        switch (command) {
            case "call":
                // Only the tests may make the billing stand-in pay (TestStore sits beside it).
                if (args.get(0).startsWith("com.android.billingclient.api.")) {
                    throw new IllegalAccessException("the billing stand-in is not for the console");
                }
                callOnUnityThread(null, Class.forName(args.get(0)), args.get(1), args.subList(2, args.size()));
                break;
            case "activity": {
                // "field.method" reaches an object the activity holds in a public field (or getter).
                Object target = UnityPlayer.currentActivity;
                String method = args.get(0);
                int dot = method.lastIndexOf('.');
                if (dot > 0) {
                    String name = method.substring(0, dot);
                    try {
                        target = target.getClass().getField(name).get(target);
                    } catch (NoSuchFieldException e) {
                        // or what a public no-argument method returns, e.g. getWindow
                        target = target.getClass().getMethod(name).invoke(target);
                    }
                    method = method.substring(dot + 1);
                }
                callOnUnityThread(target, target.getClass(), method, args.subList(1, args.size()));
                break;
            }
            case "screen":
                screen();
                break;
            case "tap":
                tap(args.get(0));
                break;
            case "broadcast":
                broadcast(args.get(0), args.subList(1, args.size()));
                break;
            case "push": {
                Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
                intent.putExtra("notification_title", args.get(0));
                intent.putExtra("notification_body", args.get(1));
                putExtras(intent, args.subList(2, args.size()), false);
                deliverToService(intent);
                break;
            }
            case "open": {
                // The user opens a link or a notification of the app while it runs: the system
                // delivers a VIEW intent (data URI, or none for "-") to the running StartActivity.
                Intent intent = new Intent(Intent.ACTION_VIEW).setClassName(app, StartActivity.class.getName());
                if (!args.get(0).equals("-")) {
                    intent.setData(Uri.parse(args.get(0)));
                }
                putExtras(intent, args.subList(1, args.size()), false);
                controller.newIntent(intent);
                break;
            }
            case "log": {
                // The app's log lines of one tag since the last look.
                List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(args.get(0));
                for (int i = logSeen.getOrDefault(args.get(0), 0); i < items.size(); i++) {
                    System.out.println("log " + items.get(i).tag + " " + items.get(i).msg);
                }
                logSeen.put(args.get(0), items.size());
                break;
            }
            case "started": {
                // Robolectric hands the started intents back newest first.
                List<String> started = new ArrayList<>();
                for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                    started.add(0, "activity " + i.toUri(0));
                }
                started.forEach(System.out::println);
                break;
            }
            case "notifications":
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                    Notification n = sbn.getNotification();
                    System.out.println("notification id=" + sbn.getId() + " tag=" + sbn.getTag()
                            + " channel=" + n.getChannelId()
                            + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
                break;
            case "background":
                controller.pause().stop();
                break;
            case "foreground":
                controller.restart().resume();
                break;
            default:
                System.out.println("unknown command: " + command);
        }
    }

    /** As AndroidJavaClass.CallStatic / AndroidJavaObject.Call: on Unity's thread, by name. */
    private void callOnUnityThread(Object target, Class<?> cls, String name, List<String> args) throws Exception {
        Method method = null;
        Object[] values = null;
        // A method is chosen by name alone among the public methods, taking the first in
        // getMethods() order whose parameters the words convert to, so with two overloads of one
        // arity either may run; Unity instead builds the JNI signature from the C# argument types
        // it is given.
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && (target != null || Modifier.isStatic(m.getModifiers()))) {
                values = convert(m.getParameterTypes(), args);
                if (values != null) {
                    method = m;
                    break;
                }
            }
        }
        if (method == null) {
            System.out.println("no method " + cls.getName() + "." + name + " for " + args.size() + " argument(s)");
            return;
        }
        final Method call = method;
        final Object[] callArgs = values;
        FutureTask<Object> task = new FutureTask<>(() -> call.invoke(target, callArgs));
        unityThread.post(task);
        long end = System.currentTimeMillis() + CALL_TIMEOUT_MS;
        // Unity's call blocks its thread until the Java method returns; here the console waits at
        // most 15 s, running the main looper meanwhile so that work the call posts to Android's UI
        // thread still goes ahead.
        while (!task.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!task.isDone()) {
            System.out.println("(still running)");
            // The task stays queued or running on the one Unity thread, so later calls wait behind
            // it.
            return;
        }
        try {
            Object result = task.get();
            if (call.getReturnType() != void.class) {
                System.out.println("= " + format(result));
            }
        } catch (java.util.concurrent.ExecutionException e) {
            // invoke wraps the method's own exception in an InvocationTargetException, which the
            // FutureTask wraps again, so the inner cause is printed; in Unity it would surface in
            // C# as an AndroidJavaException instead of a value.
            Throwable cause = e.getCause().getCause() != null ? e.getCause().getCause() : e.getCause();
            System.out.println("exception: " + cause);
        }
    }

    private Object[] convert(Class<?>[] types, List<String> args) {
        Object[] values = new Object[types.length];
        int next = 0;
        try {
            for (int i = 0; i < types.length; i++) {
                Class<?> t = types[i];
                // Unlike Unity's Call and CallStatic, which pass exactly the arguments given, each
                // Context parameter here is filled with the current activity without using up a
                // word, and a method whose Context type the activity is not an instance of is
                // skipped.
                if (Context.class.isAssignableFrom(t)) {
                    if (!t.isInstance(UnityPlayer.currentActivity)) {
                        return null;
                    }
                    values[i] = UnityPlayer.currentActivity;
                    continue;
                }
                if (next >= args.size()) {
                    return null;
                }
                String a = args.get(next++);
                if (t == String.class) {
                    values[i] = a;
                } else if (t == int.class) {
                    values[i] = Integer.parseInt(a);
                } else if (t == long.class) {
                    values[i] = Long.parseLong(a);
                } else if (t == float.class) {
                    values[i] = Float.parseFloat(a);
                } else if (t == boolean.class) {
                    if (!a.equals("true") && !a.equals("false")) {
                        return null;
                    }
                    values[i] = Boolean.parseBoolean(a);
                } else if (t == String[].class) {
                    values[i] = a.isEmpty() ? new String[0] : a.split(",");
                } else {
                    return null;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return next == args.size() ? values : null;
    }

    private static String format(Object value) {
        if (value instanceof int[]) {
            return Arrays.toString((int[]) value);
        }
        if (value instanceof Object[]) {
            return Arrays.toString((Object[]) value);
        }
        return String.valueOf(value);
    }

    private Dialog shownDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private void screen() {
        Dialog dialog = shownDialog();
        if (dialog == null) {
            System.out.println("screen: " + UnityPlayer.currentActivity.getClass().getSimpleName() + ", no dialog");
            return;
        }
        System.out.println("dialog");
        if (dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            System.out.println("  title: " + shadowOf(alert).getTitle());
            System.out.println("  message: " + shadowOf(alert).getMessage());
            String[] names = {"positive", "negative", "neutral"};
            int[] which = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
            for (int i = 0; i < which.length; i++) {
                View button = alert.getButton(which[i]);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    System.out.println("  " + names[i] + ": " + ((android.widget.Button) button).getText());
                }
            }
        }
        DatePicker picker = find(dialog.getWindow().getDecorView(), DatePicker.class);
        if (picker != null) {
            System.out.println(String.format("  date: %04d-%02d-%02d", picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth()));
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void tap(String what) {
        Dialog dialog = shownDialog();
        if (what.equals("back")) {
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
            if (dialog != null) {
                dialog.dispatchKeyEvent(down);
                // A dialog closed on the key down no longer has the key up (its window is gone).
                if (dialog.isShowing()) {
                    dialog.dispatchKeyEvent(up);
                }
            } else {
                Activity activity = UnityPlayer.currentActivity;
                activity.dispatchKeyEvent(down);
                activity.dispatchKeyEvent(up);
            }
            return;
        }
        if (!(dialog instanceof AlertDialog)) {
            System.out.println("no dialog to tap");
            return;
        }
        int which = what.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                : what.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
        View button = ((AlertDialog) dialog).getButton(which);
        if (button == null || button.getVisibility() != View.VISIBLE) {
            System.out.println("no " + what + " button");
            return;
        }
        button.performClick();
    }

    /** The system delivers a broadcast to the app's manifest receivers (named by action or class). */
    private void broadcast(String actionOrReceiver, List<String> extras) throws Exception {
        Intent intent = new Intent(actionOrReceiver);
        List<String> receivers = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            receivers.add(info.activityInfo.name);
        }
        if (receivers.isEmpty() && actionOrReceiver.startsWith("android.intent.action.")) {
            // A system state broadcast with no manifest receiver (the battery's): kept sticky.
            putExtras(intent, extras, true);
            app.sendStickyBroadcast(intent);
            return;
        }
        if (receivers.isEmpty()) {
            intent = new Intent().setClassName(app, actionOrReceiver);
            receivers.add(actionOrReceiver);
        }
        putExtras(intent, extras, true);
        for (String name : receivers) {
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(name).getDeclaredConstructor().newInstance();
            receiver.onReceive(app, intent);
        }
    }

    private static void putExtras(Intent intent, List<String> pairs, boolean numbers) {
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            if (numbers && value.matches("-?\\d{1,9}")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else {
                intent.putExtra(key, value);
            }
        }
    }

    /** Android runs the app's service for an intent addressed to it. */
    private void deliverToService(Intent intent) throws Exception {
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            System.out.println("no service for " + intent.getAction());
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(services.get(0).serviceInfo.name);
        Robolectric.buildService(cls, intent).create().startCommand(0, 1).destroy();
    }

    /** Runs the main looper and waits, bounded, until the app's background work has gone quiet. */
    private void settle() throws Exception {
        long end = System.currentTimeMillis() + SETTLE_MAX_MS;
        long quietSince = System.currentTimeMillis();
        int messages = UnityPlayer.messages.size();
        while (System.currentTimeMillis() < end) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (app.getPackageName().equals(i.getPackage())) {
                    deliverToService(i);
                    busy = true;
                }
            }
            if (UnityPlayer.messages.size() != messages) {
                messages = UnityPlayer.messages.size();
                busy = true;
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > SETTLE_QUIET_MS) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /** Splits a line into words; double quotes keep spaces inside a word. */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (word == null) {
                    word = new StringBuilder();
                }
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                if (word == null) {
                    word = new StringBuilder();
                }
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }
}
