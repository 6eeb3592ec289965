/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer), not the engine:
 * it holds the current activity and prints each message the plug-in sends to a Unity game object,
 * one line each, keeping them for the console and the tests.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    /** Every message sent so far, as printed: "UnitySendMessage <object> <method> <message>". */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = "UnitySendMessage " + gameObject + " " + method + " " + message;
        messages.add(line);
        System.out.println(line);
    }
}
