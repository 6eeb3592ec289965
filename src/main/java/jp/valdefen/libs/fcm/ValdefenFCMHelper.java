/*
 * Bridges Firebase Cloud Messaging to a Unity player. It fetches the registration token and
 * subscribes to one of two topics, chosen by a sandbox flag kept in default SharedPreferences.
 * Refreshed tokens and received messages go to the "NativeReceiver" object through
 * UnitySendMessage, with messages turned into JSON by convertMessageToJson. Messages found in a
 * Bundle are stored in preferences with their url and read back once by getSavedMessage and
 * getSavedUrl. Every preference access goes through the Activity stored by init, so init must run
 * first.
 */
package jp.valdefen.libs.fcm;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class ValdefenFCMHelper {
    private static final String TAG = "ValdefenFCMHelper";
    
    /**
     * Set by init; each method reads preferences through its application context.
     */
    private static Activity activity;

    private static final String TOPIC_OSHIRASE_SANDBOX = "sandbox.android.oshirase";
    private static final String TOPIC_OSHIRASE = "android.oshirase";

    private static final String PREF_KEY_FCM_SAVED_MESSAGE = "PREF_KEY_FCM_SAVED_MESSAGE";
    private static final String PREF_KEY_FCM_SAVED_KEY_URL = "PREF_KEY_FCM_SAVED_KEY_URL";
    private static final String PREF_KEY_FCM_IS_SANDBOX = "PREF_KEY_FIREBASE_IS_SANDBOX";

    public static void init(Activity activity)
    {
        ValdefenFCMHelper.activity = activity;
    }

    /**
     * The sandbox flag is stored before anything else, even when null is later returned, so the
     * subscribe and unsubscribe methods use the topic for the last value passed here. Returns null
     * if Play services are not available, or if the token task fails or the wait is interrupted.
     */
    public static String getToken(boolean isSandbox) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ValdefenFCMHelper.activity.getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PREF_KEY_FCM_IS_SANDBOX, isSandbox);
        editor.commit();

        int playAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ValdefenFCMHelper.activity);
        if (playAvailable != ConnectionResult.SUCCESS) {
            return null;
        }

        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        if (firebaseMessaging == null) {
            return null;
        }

		// Turns the callback-based Task into a value this method can wait for. get() below blocks
		// the calling thread until onComplete runs.
		final CompletableFuture<String> completableFuture = new CompletableFuture<>();

		FirebaseMessaging.getInstance().getToken().
				addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(@NonNull Task<String> task) {
						if (!task.isSuccessful()) {
							completableFuture.completeExceptionally(task.getException());
							return;
						}

						// Get new FCM registration token
						String token = task.getResult();

						completableFuture.complete(token);
					}
				});

		String token = null;
		try {
			token = completableFuture.get();
		} catch (ExecutionException | InterruptedException e) {
			Log.w(TAG, "Fetching FCM registration token failed", e);
		}

        // A failed fetch leaves token null, so null is returned and no topic is subscribed.
        if (token == null) {
            return null;
        }

        Log.d(TAG, "FCMTOKEN:" + token);

        subscribeOshirase();

        return token;
    }

    public static void subscribeOshirase() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ValdefenFCMHelper.activity.getApplicationContext());
        // Defaults to false, so before any getToken call the production topic is used.
        if (sp.getBoolean(PREF_KEY_FCM_IS_SANDBOX, false)) {
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_OSHIRASE_SANDBOX);
            Log.d(TAG, "subscribe TOPIC OSHIRASE for SANDBOX");
        }
        else {
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_OSHIRASE);
            Log.d(TAG, "subscribe TOPIC OSHIRASE for Production");
        }
    }

    public static void unsubscribeOshirase() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ValdefenFCMHelper.activity.getApplicationContext());
        if (sp.getBoolean(PREF_KEY_FCM_IS_SANDBOX, false)) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC_OSHIRASE_SANDBOX);
        }
        else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC_OSHIRASE);
        }
    }

    /**
     * Reads and clears in one step. Example: after a saved message, the first call returns it and
     * a second call returns "" until another message is saved.
     */
    public static String getSavedMessage() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ValdefenFCMHelper.activity.getApplicationContext());
        String message = sp.getString(PREF_KEY_FCM_SAVED_MESSAGE, "");
        sp.edit().putString(PREF_KEY_FCM_SAVED_MESSAGE, "").commit();
        return message;
    }

    public static String getSavedUrl() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ValdefenFCMHelper.activity.getApplicationContext());
        String url = sp.getString(PREF_KEY_FCM_SAVED_KEY_URL, "");
        sp.edit().putString(PREF_KEY_FCM_SAVED_KEY_URL, "").commit();
        return url;
    }
    
    public static void onTokenRefresh(String token) {
        Log.d(TAG, "onTokenRefresh token=" + token);
        // The token goes to Unity under the method name as it stands.
        UnityPlayer.UnitySendMessage("NativeReceiver", "setGCMRegistrationId", token);
    }

    public static void onMessageReceived(final String title, final String body, final Map<String, String> data) {    
        String message = convertMessageToJson(title, body, data);
        Log.d(TAG, "onMessageReceived(title, body, data) message=" + message);
        UnityPlayer.UnitySendMessage("NativeReceiver", "OnFcmMessageReceived", message);
    }

    /**
     * Only logs; a null bundle, or one without google.message_id, logs "null".
     */
    public static void handleReceivedMessage(Bundle bundle) {
        Log.d(TAG, "onMessageReceived(bundle) message=" + extractMessageFromBundle(bundle));
    }

    /**
     * A bundle with no FCM message clears only the saved url and keeps any saved message.
     * Otherwise the message JSON and the "url" entry are saved in two separate commits, with ""
     * when the url is absent.
     */
    public static void saveFcmMessageIfAvailable(Bundle bundle) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ValdefenFCMHelper.activity.getApplicationContext());
        String message = extractMessageFromBundle(bundle);
        if(message == null){
            // clear saved keyurl value
            sp.edit().putString(PREF_KEY_FCM_SAVED_KEY_URL, "").commit();            
            return;
        }
        
        // GetUrl
        String url = bundle.getString("url", "");

        sp.edit().putString(PREF_KEY_FCM_SAVED_MESSAGE, message).commit();
        sp.edit().putString(PREF_KEY_FCM_SAVED_KEY_URL, url).commit();
        Log.d(TAG, "onMessageReceived message=" + message);
    }

    /**
     * Only bundles carrying google.message_id are converted. Every value is turned into text with
     * toString. Title and body are passed as null, so they come only from the data keys.
     */
    private static String extractMessageFromBundle(Bundle bundle) {
        if (bundle != null) {
            if (bundle.containsKey("google.message_id")) {
                HashMap<String, String> map = new HashMap<>();
                Iterator<String> it = bundle.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    map.put(key, bundle.get(key).toString());
                }

                return convertMessageToJson(null, null, map);
            }
        }

        return null;
    }

    /**
     * Data entries override the title and body arguments. Example: title "A" with data {title:
     * "B", key: "k"} gives {"title":"B","key":"k"}, since org.json drops a key put with a null
     * value such as body here. "actionargs" is copied only when "action" is present. A
     * JSONException yields null.
     */
    private static String convertMessageToJson(String title, String body, Map<String, String> data) {
        if (data != null && data.containsKey("title")) { 
                title = data.get("title");
        }

        if (data != null && data.containsKey("body")) {
                body = data.get("body");
        }

        JSONObject message = new JSONObject(); 
        try {
            message.put("title", title);
            message.put("body", body);
            if (data != null) {
                if (data.containsKey("key")) {
                    message.put("key", data.get("key"));
                }

                if (data.containsKey("action")) {
                    message.put("action", data.get("action"));
                    if (data.containsKey("actionargs")) {
                        message.put("actionargs", data.get("actionargs"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            message = null;
        }

        if(message != null) {
            return message.toString();
        }
        return null;
    }
}
