/*
 * Handles Firebase Cloud Messaging callbacks for the app. A refreshed token is logged and
 * forwarded to ValdefenFCMHelper. Each message takes its title and body from the notification
 * part, adds sent time, message id and sender to its data map, goes to ValdefenFCMHelper and is
 * then shown as a local notification that opens StartActivity. A second notification path reads
 * layout, tag, icon, title, message and an image URL from a JSON option string, and links the
 * notification to a URL through a custom-scheme PendingIntent.
 */
package jp.valdefen.libs.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import jp.valdefen.alice.R;
import jp.valdefen.alice.StartActivity;
import jp.valdefen.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives FCM token refreshes and messages, hands them to ValdefenFCMHelper, and posts a local
 * notification for each message.
 */
public class ValdefenFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = "ValdefenFirebaseMessagingService";

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);

		Log.d(TAG, "Refreshed token: " + token);
		ValdefenFCMHelper.onTokenRefresh(token);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "From: " + remoteMessage.getFrom());

		Map<String, String> data = remoteMessage.getData();

		if (data != null) {
			// Title and body stay empty strings when the message has no notification part. A null
			// title becomes the app name, but a null body is passed on unchanged.
			String title = "";
			String message = "";

			RemoteMessage.Notification notification = remoteMessage.getNotification();

			if (notification != null) {
				title = notification.getTitle();
				message = notification.getBody();
			}

			if (title == null) {
				title = getString(R.string.app_name);
			}

			if (data != null) {
				// Sent time, message id and sender are added to the payload under these keys so
				// ValdefenFCMHelper sees them with the data. String.valueOf turns a null id or
				// sender into the text "null".
				data.put("google.sent_time", String.valueOf(remoteMessage.getSentTime()));
				data.put("google.message_id", String.valueOf(remoteMessage.getMessageId()));
				data.put("from", String.valueOf(remoteMessage.getFrom()));

				ValdefenFCMHelper.onMessageReceived(title, message, data);
				sendNotification(title, message);
			}
		}
	}

	/**
	 * Create and show a simple notification containing the received FCM message.
	 *
	 * @param messageBody FCM message body received.
	 */
	private void sendNotification(String title, String messageBody) {
		Intent intent = new Intent(this, StartActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

		Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.mipmap.ic_notification0)
				.setContentTitle(title)
				.setContentText(messageBody)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent)
				.setChannelId(getString(R.string.notification_channel));

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The fixed id 0 with no tag means each new message replaces the notification posted for
		// the previous one instead of adding another.
		notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
	}


	/**
	 * The shown title comes from the notification_title string or, for layouts 1 to 3, from the
	 * option's title; subject is only logged. url must not be null because createPendingIntent
	 * rewrites it.
	 */
	private void sendNotificationV2(final Context context, String subject, String message, String url, String option) {
		Util.dLog(TAG, "sendNotification: subject = "  + subject + ", message = " + message + ", url = " + url + ", option = " + option);
		String ticker;

		// デフォルト引数群の読み出し
		int iconId = R.mipmap.ic_notification0;
		ticker = getString(R.string.notification_title);
		{
			Bitmap intentBitmap = null;
			Bitmap largeIcon = null;
			int layout = 0;
			String tag = "";
			String img = "";

			// option文字列からのパラメータの読み取り
			JSONObject jsonObject = null;
			// A null or unparsable option leaves layout 0, an empty tag and the default icon, so
			// the switch takes its default branch.
			if (option != null) {
				try {
					jsonObject = new JSONObject(option);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (jsonObject != null) {
					// JSONの読み出し
					layout = jsonObject.optInt("layout", 0);
					tag = jsonObject.optString("tag", "");
					int id = jsonObject.optInt("icon", -1); // 指定なしは-1

					// getIdentifier returns 0 when no mipmap has that name. For example, an absent
					// icon gives -1 and the name ic_notification-1, which falls back to
					// ic_notification0.
					iconId = getIdentifier(context, "ic_notification" + id, "mipmap");
					if (iconId == 0) {
						iconId = R.mipmap.ic_notification0;
					}
				}
			}
			// layoutの種類に応じて適切な生成をする
			switch (layout) {
				// Layouts 1 and 2 take title and body from the option (empty when absent) and use
				// the downloaded image as the large icon. With no URL or a failed download they
				// use the bundled large icon.
				case 1:
				case 2:
					// SPECIFIC形式
					// subject:タイトル
					// message:本文
					// img:画像URL
					ticker = jsonObject.optString("title", "");
					message = jsonObject.optString("message", "");
					img = jsonObject.optString("img", "");
					Bitmap sourceImage = null;
					if (!img.equals("")) {
						sourceImage = getImage(img);
					}
					largeIcon = sourceImage;
					if (sourceImage == null) {
						largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_notification_large);
					}
					break;
				// Layout 3 keeps the bundled large icon and shows the downloaded image, padded to
				// 1.8:1, as the big picture. Layouts 4 and 5 do the same but keep the default
				// title and the message argument.
				case 3:
					// SPECIFIC_BIG形式
					// subject:タイトル
					// message:本文
					// img:画像URL
					ticker = jsonObject.optString("title", "");
					message = jsonObject.optString("message", "");
					largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_notification_large);
					img = jsonObject.optString("img", "");
					if (!img.equals("")) {
						Bitmap source = getImage(img);
						intentBitmap = convertBigPicture(source);
					}
					break;
				case 4:
				case 5:
					// IMAGE形式
					largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_notification_large);
					img = jsonObject.optString("img", "");
					if (!img.equals("")) {
						Bitmap source = getImage(img);
						intentBitmap = convertBigPicture(source);
					}
					break;
				case 0:
					// 通常
				default:
					// Layout 0 and any unknown number get only the bundled large icon, with no big
					// picture.
					largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_notification_large);
					break;
			}

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setTicker(ticker)
					.setContentTitle(ticker)
					.setContentText(message)
					.setContentIntent(createPendingIntent(url, tag))
					.setDefaults(NotificationCompat.DEFAULT_SOUND)
					.setLargeIcon(largeIcon)
					.setAutoCancel(true);

			// タイプ別処理
			if (intentBitmap != null) {
				// Only layouts 3 to 5 with a successfully downloaded image get the expanded style;
				// a null source from getImage leaves intentBitmap null.
				NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
						.bigPicture(intentBitmap);
				builder.setStyle(style);
			}

			// アプリ側が設定したアイコン
			builder.setSmallIcon(iconId);

			// TAG, 通知番号で通知
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			// The tag from the option together with the app_name resource id keys the
			// notification. A new one with the same tag replaces the old, and different tags stay
			// side by side.
			notificationManager.cancel(tag, R.string.app_name);
			notificationManager.notify(tag, R.string.app_name, builder.build());
		}
	}

	private int getIdentifier(final Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/**
	 * 末尾にrt=タイムスタンプを追加し、coloplalice://スキームのURLを開くインテントを作成する
	 */
	private PendingIntent createPendingIntent(final String url, final String tag) {
		String protocol = "coloplalice://";
		// http://をcoloplalice://に書き換える
		String redirectUrl = url.replaceFirst("http://", protocol);

		// 末尾にタイムスタンプを追加
		long rt = System.currentTimeMillis();
		String addUrl = redirectUrl
		        + (redirectUrl.contains("?") ? "&" : "?")
		        + "rt="
		        + rt;

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(addUrl));
		intent.putExtra("notifyid", R.string.app_name);
		intent.putExtra("notifytag", tag);
		return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * 指定したURLからBitmap化したイメージを取得
	 */
	private Bitmap getImage(final String urlPath){
		// Returns null when the URL is malformed (MalformedURLException is an IOException), when
		// connecting or reading fails, or when BitmapFactory cannot decode the response.
		Bitmap bmp = null;
		HttpURLConnection con = null;
		InputStream is = null;

		try {
			URL url = new URL(urlPath);
			con = (HttpURLConnection)url.openConnection();
			con.setDoInput(true);
			con.connect();

			is = con.getInputStream();
			bmp = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}

		return bmp;
	}

	/**
	 * BigPictureとして適している空白を敷き詰めた画像を返す　 通知内画像として適用するには、横が縦の1.8倍の大きさのBitmapをbigPictureに渡す。
	 */
	private Bitmap convertBigPicture(final Bitmap sourceImage) {
		// nullチェック
		if (sourceImage == null) {
			return null;
		}

		// 画像サイズの情報を取得
		int height = sourceImage.getHeight();
		int width = sourceImage.getWidth();

		// 敷き詰めした画像を作成
		Bitmap.Config conf = sourceImage.getConfig();
		int[] sourcePixelArray = new int[width * height];

		// 拡張後画像サイズ
		int resultWidth;
		int resultHeight;

		sourceImage.getPixels(sourcePixelArray, 0, width, 0, 0, width, height);
		// 拡張処理
		// 横が縦の1.8倍より大きい場合は縦を拡張
		if (width > (int) (height * 1.8f)) {
			resultWidth = width;
			resultHeight = (int) (width / 1.8f);
			Bitmap result = Bitmap.createBitmap(resultWidth, resultHeight, conf);
			result.setPixels(sourcePixelArray, 0, width, 0, (result.getHeight() - height) / 2, width, height);
			return result;

		}

		// 横が足りない場合は横を拡張
		resultHeight = height;
		// A 100x100 image is not wide enough, so the width becomes 180 and the columns start at
		// x=(180-100)/2=40.
		resultWidth = (int) (height * 1.8f);
		Bitmap result = Bitmap.createBitmap(resultWidth, resultHeight, conf);
		result.setPixels(sourcePixelArray, 0, width, (result.getWidth() - width) / 2, 0, width, height);
		return result;

	}


}
