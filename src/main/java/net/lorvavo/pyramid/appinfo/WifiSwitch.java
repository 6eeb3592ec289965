/*
 * Switches Wi-Fi on or off through the current Unity activity's WifiManager, and only calls it
 * when the requested state differs from the current one. With no current activity nothing happens.
 * Any exception, such as a missing permission, is printed and swallowed, so callers get no result.
 */
package net.lorvavo.pyramid.appinfo;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.unity3d.player.UnityPlayer;

public final class WifiSwitch {
    /**
     * WiFiの起動状態を変更する.
     * 引数に true を入れるとオン、false を設定するとオフに変更する.
     *
     * @param power ON/OFF
     */
    public static void enable(final boolean power) {
        try {
            final Activity activity = UnityPlayer.currentActivity;
            if (activity != null) {
                final WifiManager manager = (WifiManager) activity
                        .getSystemService(Context.WIFI_SERVICE);
                final boolean onOff = manager.isWifiEnabled();
                if (power != onOff) {
                    manager.setWifiEnabled(power);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
