/*
 * Reads device facts for the Unity side from the current Unity activity: a packed battery value,
 * display sizes in pixels, the safe area left clear by a display cutout, and the refresh rate. The
 * methods are independent static calls, except getSafeAreaPlugin(), which starts from
 * getScreenAreaSize() and shrinks that rectangle by the cutout's safe insets. Most of them catch
 * any exception, print it and return a fallback instead of throwing: null, 60, or the starting
 * battery value.
 */
package net.lorvavo.pyramid.appinfo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

/**
 * Android系デバイス情報プラグイン.
 */
public final class DeviceInformation
{
    /**
     * Packs the charge state into the bits from 8 upward and the charge percentage into the low 8
     * bits. The state is 1 for discharging or not charging, 2 for charging, 3 for full and 0 for
     * any other status; charging at 75% gives (2 << 8) | 75 = 587. If anything throws before stat
     * is reset to 0, the initial value is returned unchanged.
     */
    static public int getBatteryStatus()
    {
        int stat = 0x0364;

        try {
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery intent without subscribing to later changes.
            Intent intent = UnityPlayer.currentActivity.getApplicationContext().registerReceiver(
                null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            );

            // Scales the raw level to a percentage: a level of 45 on a scale of 50 gives 100 * 45
            // / 50 = 90. Multiplying before dividing keeps integer division from truncating the
            // result to 0.
            int level = 100 * intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            stat = 0;

            switch(status) {
                case BatteryManager.BATTERY_STATUS_CHARGING:     // Charge中.
                    stat = 2;
                    break;
        
                case BatteryManager.BATTERY_STATUS_DISCHARGING:  // Discharge中.
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING: // 充電されていない.
                    stat = 1;
                    break;
        
                case BatteryManager.BATTERY_STATUS_FULL: // 満タン.
                    stat = 3;
                    break;
        
                // 10〜20 は充電中扱い.
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                    stat = 2;
                    break;
            }

            stat  <<= 8;
            stat  |= level;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return stat;
    }

    /**
     * Sums the total PSS of this process alone, which Debug.MemoryInfo reports in kilobytes. The
     * array holds one entry per requested pid, and only this process's pid is requested.
     */
    static private long getUsedMemorySize() {

        ActivityManager actManager = (ActivityManager) UnityPlayer.currentActivity.getApplication().getApplicationContext().getSystemService(Activity.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] memInfo = actManager.getProcessMemoryInfo(new int[] { android.os.Process.myPid() } );

        long pssTotal = 0;
        for (Debug.MemoryInfo pidMemoryInfo: memInfo) {
            pssTotal += pidMemoryInfo.getTotalPss();
        }

        return pssTotal;
    }

    static public int[] getDisplaySize() {
        try {
            Display disp = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();

            int[] size = new int[2];
            Point pt = new Point();
            // getSize reports the area available to the app, which can be smaller than the panel
            // when system bars are excluded; getRealSize below reports the full display.
            disp.getSize(pt);
            size[0] = pt.x;
            size[1] = pt.y;
            return size;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static public int[] getRealSize() {
        try {
            Display disp = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();

            int[] size = new int[2];
            Point pt = new Point(0,0);
            disp.getRealSize(pt);
            Log.e("TAG", "display w:" + pt.x );
            Log.e("TAG", "display h:" + pt.y );
            size[0] = pt.x;
            size[1] = pt.y;
            return size;
       } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

// フルサイズ(decorview)の解像度を返す
    static public int[] getScreenAreaSize() {
        try {
            final Activity activity = UnityPlayer.currentActivity;

            // On API 29 and later the size comes from the decor view's laid-out bounds, so it
            // reflects the window as it was last laid out when this is called.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {// SDK 29以降はdecorViewのサイズを使う
                int[] size = new int[2];
                final View decorView = activity.getWindow().getDecorView();
                size[0] = decorView.getRight() - decorView.getLeft();
                size[1] = decorView.getBottom() - decorView.getTop();
                return size;
            }
            else {
                // SDK 28以前はgetRealMetricsを使う
                int[] size = new int[2];
                final DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                size[0] = metrics.widthPixels;
                size[1] = metrics.heightPixels;
                return size;
            }
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns {left, top, width, height} of the area clear of the cutout: a 1080 x 2340 screen
     * with a 90-pixel top inset gives {0, 90, 1080, 2250}. Returns null below API 28, where
     * DisplayCutout does not exist, and when any step throws, including indexing a null size from
     * getScreenAreaSize().
     */
    static public int[] getSafeAreaPlugin() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;    // SDK27以下は対応していない
        }
        try {
            int[] s;
            s = getScreenAreaSize();
            final Rect safeArea = new Rect(0, 0, s[0], s[1]);

            final WindowInsets insets = UnityPlayer.currentActivity.getWindow().getDecorView().getRootWindowInsets();

            final DisplayCutout cutout = insets.getDisplayCutout();
            // Without a cutout, the whole screen rectangle is the safe area.
            if (cutout == null) {
                return new int[] { safeArea.left, safeArea.top, safeArea.width(), safeArea.height()};
            }
            else {
                return new int[] {
                        safeArea.left  + cutout.getSafeInsetLeft(),
                        safeArea.top    + cutout.getSafeInsetTop(),
                        safeArea.width()  - (cutout.getSafeInsetLeft()   + cutout.getSafeInsetRight()),
                        safeArea.height() - (cutout.getSafeInsetTop() + cutout.getSafeInsetBottom()),
                };
            }
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static public float getDisplayRefreshRate() {
        try {
            WindowManager wm = (WindowManager) UnityPlayer.currentActivity.getApplication().getApplicationContext().getSystemService(Activity.WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();

            return disp.getRefreshRate();
        }
        catch(Exception e) {
            e.printStackTrace();
            // 60 is returned whenever the default display cannot be read.
            return 60.0f;
        }
    }
}
