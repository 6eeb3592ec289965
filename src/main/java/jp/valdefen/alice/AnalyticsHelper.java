/*
 * Wraps one shared Google Analytics tracker behind static methods, and init must run before any
 * other method because each of them uses the tracker field it sets. init starts a session, reads
 * the app's version name, and on a first run with no stored install date sends and dispatches an
 * /install page view, then saves today's date as yyMMdd. That date goes into custom variable slot
 * 1, and every tracked page name gets /a/ plus the version appended.
 */
package jp.valdefen.alice;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.valdefen.util.Util;

public class AnalyticsHelper {
    private static final String appid    = "jp.valdefen.alice";
    private static final String uacode   = "UA-XXXXXXXX-X"; //プロパティID
    private static final String SETTING_KEY_INSTALL_DATE = "install";

    private static GoogleAnalyticsTracker tracker; //GAトラッカーの保持
    private static String version; //バージョン名 /a/ の後に後付けするための変数

    /*****
    * Android開始時にinitを呼び出す
    * @param ac  アクティビティ
    */
    public static void init(Activity ac) {
        tracker = GoogleAnalyticsTracker.getInstance();
        //第2引数はdispatch間隔（秒数）
        tracker.startNewSession(uacode, 300, ac);

        //パッケージ情報の取得
        version = "";
        // If the package lookup fails, version stays empty, so page names end in /a/ with nothing
        // after it.
        try {
            version = ac.getPackageManager().getPackageInfo(appid, PackageManager.GET_META_DATA).versionName;
        }catch (PackageManager.NameNotFoundException e) {
        }

        //独自インストール日時の記録
        try{
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ac.getApplicationContext());
            String installDate = pref.getString(SETTING_KEY_INSTALL_DATE, "");
            // An empty stored value means no date was saved yet, so this is the first run; the
            // page view is sent before the date is stored.
            if( installDate.equals("") ) {
                trackPageView("/install");
                dispatch();

                // yyMMddの形のフォーマット
                SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.JAPAN);
                // フォーマットに従って文字列変換
                installDate = sdf.format(new Date());

                pref.edit().putString(SETTING_KEY_INSTALL_DATE, installDate).apply();
            }

            tracker.setCustomVar(/*スロット番号*/1, /*変数名*/"installDate", /*値*/installDate);
        }catch(Exception e) {
        }
    }

    public static void SetReferrer(String aReferrer) {
        tracker.setReferrer(aReferrer);
    }

    /*****
    * トラッキングするページ名を設定する
    * @param pageName  ページ名
    */
    public static void trackPageView(String pageName) {
        try {
            // For example, pageName /top with version 1.2 is tracked as /top/a/1.2.
            tracker.trackPageView(pageName+"/a/"+version); //バージョン名付きのページ名でトラッキングする
        } catch (Exception e) {
            Util.dLog("Analytics",e.toString());
        }
    }

    public static void dispatch() {
        tracker.dispatch();
    }

    public static void stopSession() {
        tracker.stopSession();
    }
}
