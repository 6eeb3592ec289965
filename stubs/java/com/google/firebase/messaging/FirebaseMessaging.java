/*
 * Stand-in for Firebase Cloud Messaging's client (com.google.firebase.messaging.FirebaseMessaging):
 * a registration token made once per install and the subscribed topics, kept in the private
 * preferences file "standin_firebase_messaging".
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Keeps the registration token, made locally from 32 random bytes, and the topic set in a private
 * preferences file, so every task is already complete when returned and no server is reached,
 * unlike Firebase, whose token and topic changes go through its servers.
 */
public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static final String PREFS = "standin_firebase_messaging";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_TOPICS = "topics";
    private static final Pattern TOPIC = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    private static FirebaseMessaging instance;

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** The instance of the running application. */
    public static synchronized FirebaseMessaging getInstance() {
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            throw new IllegalStateException("no running application");
        }
        if (instance == null || instance.context != app) {
            instance = new FirebaseMessaging(app);
        }
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token());
    }

    public Task<Void> subscribeToTopic(String topic) {
        return changeTopic(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return changeTopic(topic, false);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The install's token. A new one is delivered to the app's messaging service as the
     * MESSAGING_EVENT intent with the extra "token".
     */
    private String token() {
        String token;
        synchronized (FirebaseMessaging.class) {
            token = prefs().getString(KEY_TOKEN, null);
            if (token != null) {
                return token;
            }
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            prefs().edit().putString(KEY_TOKEN, token).commit();
        }
        Log.d(TAG, "new token " + token);
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .setPackage(context.getPackageName())
                .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token);
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            Log.w(TAG, "could not deliver the new token to the messaging service", e);
        }
        return token;
    }

    private Task<Void> changeTopic(String topic, boolean subscribe) {
        if (topic == null || !TOPIC.matcher(topic).matches()) {
            return Tasks.forException(new IllegalArgumentException("invalid topic name: " + topic));
        }
        // A token is made here if none exists yet, as subscribing does in Firebase, but the topic
        // is only stored on the device.
        token();
        synchronized (FirebaseMessaging.class) {
            Set<String> topics = new TreeSet<>(prefs().getStringSet(KEY_TOPICS, new TreeSet<String>()));
            if (subscribe) {
                topics.add(topic);
            } else {
                topics.remove(topic);
            }
            prefs().edit().putStringSet(KEY_TOPICS, topics).commit();
            Log.d(TAG, (subscribe ? "subscribed to " : "unsubscribed from ") + topic + "; topics " + topics);
        }
        return Tasks.forResult(null);
    }
}
