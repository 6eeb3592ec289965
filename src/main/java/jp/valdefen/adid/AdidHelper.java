/*
 * Sends the device's advertising ID, with a caller-supplied user ID, to a fixed endpoint as a
 * form-encoded POST, and only when the stored schedule or a change of user allows it.
 * sendAdidWithUid checks the build mode and asks canSendAdid whether to send, then starts a
 * one-shot background thread that runs sendAdidToServer. That thread builds the parameters in
 * setPostData, posts them in postToServer and, on HTTP 200, stores the next allowed send time
 * through saveNextInfo. State is shared through the static mBuildMode, which also gates debug
 * logging and the debug parameter, and through the volatile mTransState, which keeps sends from
 * overlapping. Three preference keys carry the last user, the base hour and the next send time
 * between runs.
 */
package jp.valdefen.adid;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.valdefen.util.LogUtil;

/**
 * 広告IDを広告サーバーに送信する。
 * 初回は即送信し、
 * 2回目以降は基準時刻(3/9/15/21時からランダムに決定)を過ぎてから送信する。
 */
public class AdidHelper {
    /**
     * DEFAULT is rejected by sendAdidWithUid; DEBUG adds the debug=1 parameter and turns on
     * logging, while RELEASE does neither.
     */
    public enum BuildMode {
        DEBUG,
        RELEASE,
        DEFAULT
    }
    /**
     * Process-wide and overwritten by every accepted call, so the mode of the latest call applies
     * to both logging and the posted parameters.
     */
    private static BuildMode mBuildMode = BuildMode.DEFAULT;

    /**
     * PREPARE and RUNNING block new sends; DONE and ERROR do not, so after a failure the next call
     * can try again, because no schedule was saved.
     */
    private enum TransState {
        INIT,
        PREPARE,
        RUNNING,
        DONE,
        ERROR
    }
    /**
     * Volatile because the worker thread writes it and the calling thread reads it in canSendAdid.
     */
    private static volatile TransState mTransState = TransState.INIT;

    private static final String TAG = "AdidHelper";
    private static final String OS_TYPE_ANDROID = "Android";
    private static final String OS_TYPE_FIREOS = "FireOS";

    private static final String SEND_URL =
        "https://ad-api-log.example/advt/newadid";

    /**
     * User ID of the last successful send; a different ID forces an immediate send.
     */
    private static final String PREF_KEY_USER_ID =
        "VALDEFEN_ADID_USER_ID";
    /**
     * Epoch milliseconds after which the next send is allowed; -1 (absent) means send now.
     */
    private static final String PREF_KEY_NEXT_SEND_TIME =
        "VALDEFEN_ADID_NEXT_SEND_TIME";
    /**
     * Base hour (3, 9, 15 or 21) picked once and then reused for every later schedule.
     */
    private static final String PREF_KEY_BASE_HOUR =
        "VALDEFEN_ADID_BASE_HOUR";

    /**
     * Both timeouts are in milliseconds, here 10 seconds each.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 10 * 1000;

    /**
     * Posted as optout: 1 when ad tracking is not limited, 2 when the user has limited it.
     */
    private static final int ADID_OPTOUT_ENABLE = 1;
    private static final int ADID_OPTOUT_DISABLE = 2;
    /**
     * BuildModeが指定されていないため、常に例外を送出する。
     * @param app       アプリケーション
     * @param uid       ユーザーID
     */
    public static void sendAdidWithUid(
            @NonNull final Application app,
            @NonNull final String uid) {

        throw new IllegalArgumentException(
                "sendAdidWithUid: Invalid parameter.\n"
                        + "Please set 3rd parameter (DEBUG or RELEASE)."
        );
    }

    /**
     * Entry point; it may be called often, because canSendAdid and the transfer state drop calls
     * that are not due or that overlap a running send.
     */
    public static void sendAdidWithUid(
            @NonNull final Application app,
            @NonNull final String uid,
            @NonNull final BuildMode buildMode) {

        if (buildMode == BuildMode.DEFAULT) {
            throw new IllegalArgumentException(
                "sendAdidWithUid: Invalid parameter.\n"
                    + "Please set 3rd parameter (DEBUG or RELEASE)."
            );
        }
        // Stored before the first log call so that debugAdidLog already honours the new mode.
        mBuildMode = buildMode;

        debugAdidLog("sendAdidWithUid: uid=" + uid);
        final Context context = app.getApplicationContext();
        final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(context);

        // 送信判定
        if (canSendAdid(prefs, uid)) {
            // Set on the calling thread before the worker exists, so a second call arriving before
            // the worker starts is already rejected.
            mTransState = TransState.PREPARE;

            // 送信実行(別スレッド）
            execAdidAsyncTask(context, uid, prefs);
        }
    }

    /**
     * 送信可否判定を行う。
     *
     * @param prefs
     * @param uid
     * @return 送信する場合はtrue
     */
    private static boolean canSendAdid(
            @NonNull final SharedPreferences prefs,
            @NonNull final String uid) {

        debugAdidLog("canSendAdid");

        // 送信準備中・送信中は送信しない。
        if (mTransState == TransState.PREPARE
                || mTransState == TransState.RUNNING) {

            return false;
        }

        // An empty or changed ID sends regardless of time; e.g. stored "u1" and incoming "u2"
        // sends at once.
        final String prefsUid = prefs.getString(PREF_KEY_USER_ID, "");
        if (prefsUid.equals("") || !prefsUid.equals(uid)) {
            // 初回か、別ユーザーなので送信する。
            debugAdidLog("Not found user id or be different.");
            return true;
        }

        // -1 is the default when no schedule has been saved yet.
        final long prefsTime = prefs.getLong(PREF_KEY_NEXT_SEND_TIME, -1);
        if (prefsTime == -1) {
            // 初回なのでなので送信する。
            debugAdidLog("Not found Next Send Time.");
            return true;
        }

        final long now = System.currentTimeMillis();
        debugAdidLog("now=" + now + ", next=" + prefsTime);

        // A schedule equal to now already counts as due.
        return (prefsTime <= now);
    }

    /**
     * 送信処理実行
     *
     * @param context
     * @param uid
     * @param prefs
     */
    private static void execAdidAsyncTask(
            @NonNull final Context context,
            @NonNull final String uid,
            @NonNull final SharedPreferences prefs) {

        // A new single-thread executor is created per send and ends after it. The work runs off
        // the calling thread because the Play Services lookup blocks.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                sendAdidToServer(context, uid, prefs);
            }
        });
        // shutdown does not cancel the queued task; it lets it finish and then ends the thread,
        // without blocking the caller.
        executor.shutdown();
    }


    /**
     * 送信処理
     *
     * @param context
     * @param uid
     * @param prefs
     */
    @WorkerThread
    private static void sendAdidToServer(
            @NonNull final Context context,
            @NonNull final String uid,
            @NonNull final SharedPreferences prefs) {

        // Any exception, from the ID lookup, the post or the preference write, ends in ERROR and
        // leaves the schedule unchanged.
        mTransState = TransState.RUNNING;
        boolean sending = false;
        try {
            final long now = System.currentTimeMillis();

            final Map<String, String> paramData = setPostData(context, uid, now);
            // null is returned only on Fire OS when the advertising settings are absent.
            if (paramData == null) {
                mTransState = TransState.ERROR;
                return;
            }

            // 広告IDを解析サーバに送信する。
            sending = postToServer(SEND_URL, paramData);
            debugAdidLog("Post result: " + sending);
            // Only a 200 response moves the schedule, so a failed post is retried on the next
            // call.
            if (sending) {
                // 送信成功
                // 次回送信情報を保存する。
                saveNextInfo(context, uid, now, prefs);
                // Set after the schedule is written, so a new call still sees RUNNING until the
                // preferences hold the next time.
                mTransState = TransState.DONE;
            } else {
                mTransState = TransState.ERROR;
            }

        } catch (final Exception err) {
            mTransState = TransState.ERROR;
        }
    }


    /**
     * 広告ID等の送信項目を準備
     *
     * @param context
     * @param uid
     * @param now
     * @return
     * @throws Exception
     */
    private static Map<String, String> setPostData(
            @NonNull final Context context,
            @NonNull final String uid,
            final long now) throws Exception {

        final String os;
        final String adid;
        final boolean limitAdTracking;

        if (isFireOS()) {
            // Fire OSの場合は、広告IDの取得が異なるので、個別に対応する。
            os = OS_TYPE_FIREOS;
            try {
                final ContentResolver cr = context.getContentResolver();
                // getInt without a default throws SettingNotFoundException when the setting is
                // missing, which leads to the null return below.
                limitAdTracking = (Settings.Secure.getInt(
                        cr, "limit_ad_tracking") != 0); // 非対応はエラー
                adid = Settings.Secure.getString(
                        cr, "advertising_id");
            } catch (Settings.SettingNotFoundException err) {
                // OS未対応
                debugAdidLog("OS version no support");
                return null;
            }

        } else {
            // ブロッキング処理のため別スレッドで呼び出すこと
            // Google PlayServicesを使用して広告IDを取得する。
            os = OS_TYPE_ANDROID;
            // Blocks on Google Play services; its exceptions propagate to the catch in
            // sendAdidToServer.
            final AdvertisingIdClient.Info data =
                    AdvertisingIdClient.getAdvertisingIdInfo(context);
            limitAdTracking = data.isLimitAdTrackingEnabled();
            adid = data.getId();
        }

        // 送信パラメータ
        // - ts       : 時刻(UTC)を秒で
        // - bundleid : アプリのパッケージ名が入る
        // - uid       : マルチプレイヤーを実装しているゲームでは、ゲーム内でマルチプレイヤーを識別するためのユニークなIDを入れてください。マルチプレイを実装していないゲームでは、アプリの中でユーザーを識別できるIDを入れてください。
        // - os  : Android または FireOS のどちらか
        // - adid : 広告ID
        // - optout : 広告トラッキングの制限なし＝1, 制限あり＝2
        // - debug  : デバッグ時のみ1
        final Map<String, String> postData = new HashMap<>();
        // Integer division drops the milliseconds; e.g. 12345678 ms becomes "12345".
        postData.put("ts", Long.toString(now / 1000));  // ミリ秒を除いて秒にする。
        postData.put("bundleid", context.getPackageName());
        postData.put("uid", uid);
        postData.put("os", os);
        postData.put("adid", adid);
        // Limited tracking maps to 2, unlimited to 1.
        postData.put("optout", Integer.toString(limitAdTracking
                ? ADID_OPTOUT_DISABLE : ADID_OPTOUT_ENABLE));

        // パライメータ追加
        if (mBuildMode == BuildMode.DEBUG) {
            postData.put("debug", "1");
            debugPostDataLog(postData);
        }

        return postData;
    }


    /**
     * 登録用URLに広告IDを登録する。
     *
     * @param url
     * @param postData
     * @return
     */
    @WorkerThread
    private static boolean postToServer(
            @NonNull final String url,
            @NonNull final Map<String, String> postData) {

        boolean result = false;
        HttpURLConnection connection = null;
        try {
            URL urlObj = new URL(url);
            connection = (HttpURLConnection)urlObj.openConnection();

            // setting
            // - User-Agent : "FireOS" または "Android"
            // - Content-Type : 常に、"application/x-www-form-urlencoded"
            final String userAgent = isFireOS() ? OS_TYPE_FIREOS : OS_TYPE_ANDROID;
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty(
                    "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Redirects are not followed, so a 3xx reply is treated as failure, since only 200
            // counts as success.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Expect", "");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            // No response body is read; the outcome depends only on the status code.
            connection.setDoInput(false);

            // Getting the output stream opens the connection, so the later connect() call has no
            // further effect.
            final OutputStream oStream = connection.getOutputStream();
            if (postData.size() > 0) {
                // Uri.Builder percent-encodes each key and value; e.g. a uid of "a b" is sent as
                // uid=a%20b. Parameter order follows HashMap iteration and is not fixed.
                final Uri.Builder builder = new Uri.Builder();
                final Iterator<String> it = postData.keySet().iterator();
                while (it.hasNext()) {
                    final String key = it.next();
                    builder.appendQueryParameter(key, postData.get(key));
                }
                final String body = builder.build().getEncodedQuery();
                oStream.write(body.getBytes("UTF-8"));
            }
            oStream.close();
            connection.connect();

            // サーバーからのHTTP応答コード
            final int httpResultCode = connection.getResponseCode();
            // Any status other than 200, or any exception, leaves result false; the connection is
            // released in finally either way.
            if (httpResultCode == HttpURLConnection.HTTP_OK) {
                result = true;
            }

        } catch (final Exception err) {
            // 送信失敗

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }


    /**
     * 次回の送信情報をsharedprefに保存する。
     * - ユーザーID、基準送信時刻、次回の送信時刻。
     *
     * @param context
     * @param uid
     * @param beforeSendTime
     * @param prefs
     */
    private static void saveNextInfo(
            @NonNull final Context context,
            @NonNull final String uid,
            final long beforeSendTime,
            @NonNull final SharedPreferences prefs) throws Exception {

        // sharedprefs
        final SharedPreferences.Editor prefsEditor = prefs.edit();

        // ユーザー登録
        final String prefsUserId = prefs.getString(PREF_KEY_USER_ID, "");
        // The user ID is rewritten only when it changed, which resets the time check in
        // canSendAdid for that user.
        if (prefsUserId.equals("") || !prefsUserId.equals(uid)) {
            prefsEditor.putString(PREF_KEY_USER_ID, uid);
        }

        // 基準送信時刻の時
        final int baseHourDst = 3;
        final int baseHourMrn = 9;
        final int baseHourEve = 15;
        final int baseHourNgt = 21;
        final int baseHour;
        // The hour is drawn once, seeded with the send time, and then stays the same for all later
        // sends.
        final int prefsBaseHour = prefs.getInt(PREF_KEY_BASE_HOUR, -1);
        if (prefsBaseHour == -1) {
            debugAdidLog("Not found Base Hour.");

            // 送信時刻をシードにして、基準送信時刻をランダムに設定する。
            final Random r = new Random(beforeSendTime);
            final int[] hours = {baseHourDst, baseHourMrn,
                    baseHourEve, baseHourNgt};
            final int index = r.nextInt(hours.length);
            baseHour = hours[index];
            prefsEditor.putInt(PREF_KEY_BASE_HOUR, baseHour);
        } else {
            baseHour = prefsBaseHour;
        }

        final long nextTime;
        final long prefsTime = prefs.getLong(PREF_KEY_NEXT_SEND_TIME, -1);
        // A stored time still in the future is kept; this happens when a send was forced by a user
        // change before the schedule came due.
        if (prefsTime != -1 && prefsTime > beforeSendTime) {
            // 保存済みの次回時刻がまだ先なので、そのまま使う。
            nextTime = prefsTime;
        } else {
            // 基準送信時刻から次回の時刻を算出する。
            final Calendar calIns = Calendar.getInstance();
            calIns.setTimeInMillis(beforeSendTime);
            // Hours are therefore set in the device's default time zone, not UTC.
            calIns.setTimeZone(TimeZone.getDefault());
            calIns.set(Calendar.HOUR_OF_DAY, baseHour);
            calIns.set(Calendar.MINUTE, 0);
            calIns.set(Calendar.SECOND, 0);
            calIns.set(Calendar.MILLISECOND, 0);
            if (calIns.getTimeInMillis() <= beforeSendTime) {
                // 設定最小値を過ぎているので、次の日に加算する。
                calIns.add(Calendar.DAY_OF_MONTH, 1);
            }
            nextTime = calIns.getTimeInMillis();
            prefsEditor.putLong(PREF_KEY_NEXT_SEND_TIME, nextTime);
        }
        // commit writes synchronously, which is acceptable because this runs on the worker thread;
        // nothing is stored if an earlier step throws.
        prefsEditor.commit();

        debugAdidLog("saveNextInfo: uid=" + uid
                + ", hour=" + baseHour
                + ", now=" + beforeSendTime
                + ", next=" + nextTime + ".");
    }


    /**
     * Amazon FireOS 判定
     *
     * @return for FireOSならtrue
     */
    private static boolean isFireOS() {
        // Fire OS is detected by the device manufacturer string alone.
        return "Amazon".equals(Build.MANUFACTURER);
    }


    private static void debugAdidLog(@NonNull final String message) {
        if (mBuildMode == BuildMode.DEBUG) {
            LogUtil.d(TAG, message);
        }
    }

    /**
     * Writes one log line per parameter; null keys are skipped.
     */
    private static void debugPostDataLog(
            @NonNull final Map<String, String> postData) {

        final Set<String> keys = postData.keySet();
        for (final String key : keys) {
            if (key != null) {
                final String message = "  " + key + " : "
                        + postData.get(key);
                debugAdidLog(message);
            }
        }
    }
}
