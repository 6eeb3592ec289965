package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.valdefen.alice.StartActivity;

/** Starts the app as Android does and waits for its work, for the tests. */
public final class TestApp {
    private TestApp() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static Intent launcherIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** StartActivity from the given intent, created, started and resumed; Unity's messages cleared. */
    public static ActivityController<StartActivity> launch(Intent intent) {
        // Each test is a new process with new app folders; FileProvider keeps their paths per process.
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, intent).setup();
        idle();
        UnityPlayer.messages.clear();
        return controller;
    }

    public static StartActivity launch() {
        return launch(launcherIntent()).get();
    }

    /** Puts Play services (the package com.google.android.gms) on the device, enabled or not. */
    public static void installPlayServices(boolean enabled) {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = enabled;
        shadowOf(app().getPackageManager()).installPackage(gms);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** As Unity calls: on a thread of its own (with a looper, as Unity's main thread has), while the main looper runs. */
    public static <T> T onUnityThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        HandlerThread unity = new HandlerThread("UnityMain");
        unity.start();
        new Handler(unity.getLooper()).post(task);
        waitFor(task::isDone);
        return task.get();
    }

    /** Waits until Unity has heard this message line ("<object> <method> <message>"). */
    public static void waitForUnity(String line) {
        waitFor(() -> UnityPlayer.messages.contains("UnitySendMessage " + line));
    }
}
