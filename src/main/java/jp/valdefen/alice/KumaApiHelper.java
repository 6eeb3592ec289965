/*
 * Talks to an invite server for the friend-invitation feature and passes results to Unity. init
 * stores the StartActivity and endpoint, and it must run first because every other method reads
 * those statics. CheckInviteOwnerStatus builds a device key with getUniqueId and posts it through
 * RequestBase. It parses the JSON reply with Gson and, when the reward count grows, saves the
 * count in shared preferences and sends it to Menu_Friend. The remaining methods use the stored
 * activity to open the Play Store page or any URL.
 */
package jp.valdefen.alice;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.valdefen.util.Crypto;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Unity messages are sent to the Menu_Friend game object.
 */

public class KumaApiHelper {
	
	
	public final static String APP_ID 					= "5";	
	public final static String UNITY_GAME_OBJECT 		= "Menu_Friend";
	public final static String UNITY_METHOD_INVITATION  = "GetInvitationCode";
	public final static String URL_MAIN 				= "https://invite-api.example/";
	public static final String TAG = "KumaApiHelper";
	
	private static StartActivity activity;
	
	private static String mEndpointURL;
	private static String mInviteCode;
	
	/**
	 * Both branches assign URL_MAIN, so the debuggable flag does not change the endpoint.
	 */
	public static void init(StartActivity activity){
		
		if ((activity.getApplicationInfo().flags & 
		         ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
		 
			mEndpointURL = URL_MAIN;
		} else {
			mEndpointURL = URL_MAIN;
		}
		
		KumaApiHelper.activity = activity;
	}
	
	public static final String SETTING_KEY_INVITE_CODE = "KUMA_API_INVITE_CODE";	
	public static final String SETTING_KEY_INVITE_ALREADY = "KUMA_API_INVITED_ALREADY";	
	public static final String SETTING_KEY_INVITE_USED = "KUMA_API_INVITE_USED";
	/**
	 * Holds the reward_count last sent to Unity and defaults to 0; CheckInviteOwnerStatus compares
	 * the server count against it.
	 */
	public static final String SETTING_KEY_INVITE_COUNT = "KUMA_API_INVITE_COUNT";
	public static final String SETTING_KEY_INVITE_LIMIT = "KUMA_API_INVITE_LIMIT";
	
	/**
	 * Gson fills these classes, matching field names to the keys in the server's JSON reply.
	 */
	class InviteCode {
		Boolean status;
		String message;
		String reward_key;
	}
	
	class Reward {
		Boolean status;
		String message;
	}
	
	// INVITATIONOWNERSTATUS
	class InviteOwnerStatus {
		Boolean status;
		int reward_count;
		int reward_limit;
		String message;
	}
	
	/**
	 * Blocks on an HTTP request, so call it from a background thread.
	 */
	public static void CheckInviteOwnerStatus() {
		// this is for check invitation owner status
		
		String deviceid = getUniqueId();
		if (deviceid == null) {
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("app_id", APP_ID));
		pairs.add(new BasicNameValuePair("user_key", deviceid));
		try {
			// An I/O failure makes json null, which Gson turns into a null status that the check
			// below skips. A non-200 reply or a parse error throws into the empty catch. In every
			// failure case nothing is stored or sent.
			String json = RequestBase("Invite", "status", pairs);
			Gson gson = new Gson();
			InviteOwnerStatus status = gson.fromJson(json, InviteOwnerStatus.class);
			
			if (status != null && 
					status.status) {
				int before = prefs.getInt(SETTING_KEY_INVITE_COUNT, 0);
				
				// Only a larger count triggers the message. For example, stored 2 and server 3
				// stores 3 and sends "3", while a server count of 2 or less does nothing, so
				// repeat calls never notify twice.
				if (status.reward_count > before) {
					// newer
					prefs.edit().putInt(SETTING_KEY_INVITE_COUNT, status.reward_count).commit();
					UnitySendMessage("InvitationOwnerSucceed", "" + status.reward_count);
				}
				
			}
		} catch (Exception e) {}
		
	}
	
	/**
	 * Unity calls the method named methodName on the Menu_Friend object, passing message.
	 */
	public static void UnitySendMessage(String methodName, String message) {
		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, methodName, message);
	}
	
	/**
	 * Returns "" when there is no telephony service or encryption fails. Otherwise it takes the
	 * first non-null of device id, SIM serial, subscriber id and line number, or else the stored
	 * random id. That value is salted, MD5-hashed, prefixed with APP_ID and encrypted.
	 */
	public static String getUniqueId() {
		TelephonyManager tManager = (TelephonyManager)
		    activity.getSystemService(Context.TELEPHONY_SERVICE);
		if (tManager == null) {
			return "";
		}
		String uid = null;
		try {
			uid = tManager.getDeviceId();
			if (uid == null) {
				// maybe tablet
				uid = tManager.getSimSerialNumber();
			}
			if (uid == null) {
				uid = tManager.getSubscriberId();
			}
			if (uid == null) {
				uid = tManager.getLine1Number();
			}
		} catch (SecurityException e) {
			// Android 10 and later give these ids to no ordinary app, and without the phone
			// permission no Android does: the stored random value stands in.
		}
		if (uid == null) {
			 uid = getDeviceIdFromUUID();
		}
		
		try {
			// app id + ":" + md5(uid + ":" + salt), encrypted
			return Crypto.encrypt(APP_ID + ":" + 
					Crypto.encryptMD5(uid + ":" + "KUMA_API_SALT_PLACEHOLDER"));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * The random id is created once and persisted, so later calls and launches return the same
	 * value. The Crypto guest seed is appended to the UUID.
	 */
	private static String getDeviceIdFromUUID() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		String uid = prefs.getString("KUMA_API_DEVICE_ID_UUID", "");
		if (uid.length() == 0) {
			String pal = Crypto.getGuestSeed();
			uid = UUID.randomUUID().toString() + pal;
			prefs.edit().putString("KUMA_API_DEVICE_ID_UUID", uid).commit();
		}
		
		return uid;
	}
	
	/**
	 * Post params to the server and get the raw json string
	 * @param action ex. Invite
	 * @param method ex. status
	 * @param pairs NameValuePair data for http post params
	 * @return json or null
	 */
	public static String RequestBase(String action, String method, List<NameValuePair> pairs) {
		
		
		// Each call builds its own client and shuts it down in finally, so no connection is shared
		// between requests.
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(mEndpointURL + action + "/" + method);
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		String json = null;
		try {
			HttpResponse httpResponse = httpClient.execute(httpPost);
			
			int status = httpResponse.getStatusLine().getStatusCode();
			// Only 200 yields a body. A 404 or any other code throws a RuntimeException, which the
			// IOException catch does not take, so it reaches the caller after shutdown. An I/O
			// error leaves json null.
			switch(status) {
				case HttpStatus.SC_OK:
					HttpEntity entity = httpResponse.getEntity();
					json = EntityUtils.toString(entity, "UTF-8");
					break;
				case HttpStatus.SC_NOT_FOUND:
					throw new RuntimeException("NoData");
				default:
					throw new RuntimeException("Error");
			}
			
		} catch (IOException e) {
			
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		
		return json;
		
	}
	
	/**
	 * The market: link opens the Play Store app. If no app handles that link, the catch opens the
	 * web store page for the same package in a browser.
	 */
	public static void GoGooglePlayMyself() {
 
		try {
	           //Try the Google Play store app first
			
			final String Intent_URI_TEMPLATE = "market://details?id=%s";
			
			String playStoreLink = String.format(Intent_URI_TEMPLATE, activity.getPackageName());
			
			Intent intent = new Intent(
	                   Intent.ACTION_VIEW,
	                   Uri.parse(playStoreLink));
			 
			activity.startActivity(intent);
	    } catch (ActivityNotFoundException anfe) {
	           //Open url in Browser
	        activity.startActivity(new Intent(Intent.ACTION_VIEW,
	        		Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
	    }
	}
	
	/**
	 * Any failure, such as a URL no installed app can open, is swallowed and nothing happens.
	 */
	public static void OpenURL(String url) {
		try {
	        Uri uri = Uri.parse( url );
	        Intent intent = new Intent( Intent.ACTION_VIEW, uri );
	        activity.startActivity(intent);
		} catch (Exception e) {}
	}
}
