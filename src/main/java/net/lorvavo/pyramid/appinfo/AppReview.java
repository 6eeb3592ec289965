/*
 * Decides when to ask the player for a store review and keeps the answer in a private
 * SharedPreferences file. initialize() records the first-launch time and increments a launch
 * counter, and openReviewDialogIfMeetsConditions() reads those values and the stored AgreeState to
 * choose between showing the dialog and reporting a code at once. Each outcome goes to the Unity
 * object "AppCoreInfoAppReview" as an AgreeState ordinal. The dialog buttons store the new state
 * before they report it.
 */
package net.lorvavo.pyramid.appinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import java.util.Date;

public final class AppReview {
    /**
     * One file name plus four keys; removeSharedPreferencesData clears all four keys together.
     */
    private static final String PREF_FILE_NAME = "urgeappreview_pref_file";
    private static final String PREF_INSTALL_DATE = "urgeappreview_install_date";
    private static final String PREF_LAUNCH_TIMES = "urgeappreview_launch_time";
    private static final String PREF_REMIND_INTERVAL = "urgeappreview_remind_interval";
    private static final String PREF_AGREE_STATE = "urgeappreview_agree_state";

    /**
     * Fallback that readInstallDate returns when no install time has been stored yet.
     */
    private static long INSTALL_DEFAULT_DATE_TIME = 32503647600000L;

    /**
     * The store-app URI prefix is tried first, and the web prefix below is the fallback.
     */
    private static final String GOOGLE_PLAY_STORE_APP = "market://details?id=";
    private static final String GOOGLE_PLAY_STORE_WEB = "http://play.google.com/store/apps/details?id=";

    /**
     * Each call counts as one launch, so calling it more than once per start raises the launch
     * count.
     */
    public static void initialize() {
        Activity activity = UnityPlayer.currentActivity;

        // インストール日時保存
        writeInstallDate(activity.getApplicationContext());
        // 起動回数記録
        writeLaunchTime(activity.getApplicationContext());
    }

    /**
     * Returns the raw stored ordinal, or 0 (None) when nothing is stored.
     */
    public static int getAgreeState() {
        Activity activity = UnityPlayer.currentActivity;
        return readAgreeStateInt(activity);
    }

    public static void clearLocalData() {
        Activity activity = UnityPlayer.currentActivity;
        removeSharedPreferencesData(activity.getApplicationContext());
    }

    public static void resetAgreeState() {
        Activity activity = UnityPlayer.currentActivity;
        writeAgreeState(activity.getApplicationContext(), AgreeState.None);
    }

    /**
     * Stored ordinals above Later (Accept, Denial) go straight to a Finish report. For None, both
     * the install-age and launch-count minimums must be met; for Later, only the days since
     * "later" was pressed count. Example: state None, installed 4 days ago, 5 launches, with
     * minimums of 3 days and 5 launches, shows the dialog, while 4 launches reports
     * ConditionMisMach (4). Returns false only when this synchronous part throws.
     */
    public static boolean openReviewDialogIfMeetsConditions(final int minimuminstalldays, final int minimumlaunchtimes, final int minimumremindingdays,
                                        final String appId, final String supportmessage, final String reviewmessage,
                                        final String reviewbuttonmessage, final String cancelbuttonmessage, final String laterbuttonmessage) {
        final Activity activity = UnityPlayer.currentActivity;
        try {
            int state = readAgreeStateInt(activity.getApplicationContext());

            if (AgreeState.Later.ordinal() < state) {
              onClickDialogButton(AgreeState.Finish.ordinal());
              return true;
            }

            Context context = activity.getApplicationContext();
            Date today = new Date();
            long todayLong = today.getTime();
            if (AgreeState.None.ordinal() == state ?
                    isOverInstallDate(context, todayLong, minimuminstalldays) && isOverLaunchTime(context, minimumlaunchtimes) :
                      AgreeState.Later.ordinal() == state && isOverRemindIntervalDate(context, todayLong, minimumremindingdays)) {
              activity.runOnUiThread(new Runnable() {
                public void run() {
                  Dialog dialog = AppReview.getReviewDialog(activity, appId,
                                               supportmessage, reviewmessage, reviewbuttonmessage, cancelbuttonmessage, laterbuttonmessage);
                  dialog.show();
                  }
              });
            }
            else {
              // 条件に会わなかった場合
              onClickDialogButton(AgreeState.ConditionMisMach.ordinal());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Shows the same dialog without checking the stored state or any minimums.
     */
    public static boolean openReviewDialog(final String appId, final String supportmessage, final String reviewmessage,
                                    final String reviewbuttonmessage, final String cancelbuttonmessage, final String laterbuttonmessage) {
        final Activity activity = UnityPlayer.currentActivity;
        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                  Dialog dialog = AppReview.getReviewDialog(activity, appId,
                                  supportmessage, reviewmessage, reviewbuttonmessage, cancelbuttonmessage, laterbuttonmessage);
                  dialog.show();
                  }
              });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Builds the dialog but does not show it. It is not cancelable, so only the three buttons or
     * the back-key handler close it. An empty supportmessage leaves the dialog without a title,
     * and a null one throws on isEmpty().
     */
    private static Dialog getReviewDialog(final Activity activity, final String appId, String supportmessage, String reviewmessage,
                                             String reviewbuttonmessage, String cancelbuttonmessage, String laterbuttonmessage) {

        AlertDialog.Builder dialogBuilder = AppReview.getDialogBuilder(activity);
        if (supportmessage.isEmpty() == false) {
            dialogBuilder.setTitle(supportmessage);
        }
        dialogBuilder.setMessage(reviewmessage);
        dialogBuilder.setCancelable(false);

        // OK
        dialogBuilder.setPositiveButton(reviewbuttonmessage, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 同意
                AppReview.writeAgreeState(activity.getApplicationContext(), AgreeState.Accept);

                // The state is stored before the Unity report, so a getAgreeState() call made in
                // response already sees Accept.
                onClickDialogButton(AgreeState.Accept.ordinal());

                // ★Google Playを開く
                AppReview.openGooglePlayStore(activity, appId);
            }
        });

        // キャンセル
        dialogBuilder.setNegativeButton(cancelbuttonmessage, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 同意しない
                AppReview.writeAgreeState(activity.getApplicationContext(), AgreeState.Denial);
                onClickDialogButton(AgreeState.Denial.ordinal());
            }
        });

        // あとで
        dialogBuilder.setNeutralButton(laterbuttonmessage, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // "Later" stores the current time and the Later state, so the next check waits
                // minimumremindingdays from now.
                AppReview.onClickLaterButton(activity);
            }
        });

        // バックボタンが押された場合
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Other keys return false so that the dialog handles them as usual.
                if (KeyEvent.KEYCODE_BACK != keyCode) {
                    return false;
                }
                // Back is treated like Later. Because the dialog is not cancelable, it must be
                // dismissed here.
                AppReview.onClickLaterButton(activity);
                dialog.dismiss();
                return true;
            }
        });

        return dialogBuilder.create();
    }

    private static void openGooglePlayStore(Activity activity, String appId) {
        // ★Google Playを開く
        try {
            // If no activity handles the market URI, startActivity throws and the web URL is
            // tried; a second failure is only logged.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_STORE_APP + appId)));
        } catch (Exception anfe) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_STORE_WEB + appId)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Example: with minimuminstalldays 3, the gap must reach 3 × 86400000 = 259200000 ms, so an
     * install 2.5 days ago (216000000 ms) does not qualify.
     */
    private static boolean isOverInstallDate(Context context, long todayLong, int minimuminstalldays) {
        return isOverDateTime(todayLong, readInstallDate(context), minimuminstalldays);
    }

    /**
     * The test is inclusive: a count equal to the minimum passes.
     */
    private static boolean isOverLaunchTime(Context context, int nMinimumLaunchTimes) {
        return (readLaunchTime(context) >= nMinimumLaunchTimes);
    }

    /**
     * With no reminder time stored, the default 0 makes the gap the whole current epoch time, so
     * any realistic minimum passes.
     */
    private static boolean isOverRemindIntervalDate(Context context, long todayLong, int minimumremindingdays) {
        return isOverDateTime(todayLong, readRemindInterval(context), minimumremindingdays);
    }

    private static AlertDialog.Builder getDialogBuilder (Activity activity) {
        // Theme 0 makes the builder use the activity's default alert-dialog theme.
        return new AlertDialog.Builder(activity, 0);
    }

    private static void onClickDialogButton(int state) {
        // The ordinal is sent as a decimal string, e.g. Later becomes "1" and Finish becomes "5".
        UnityPlayer.UnitySendMessage("AppCoreInfoAppReview", "onClickDialogButton", String.valueOf(state));
    }

    private static void onClickLaterButton(Activity activity) {
        // 起動時間をリセット
        AppReview.writeRemindInterval(activity.getApplicationContext());
        AppReview.writeAgreeState(activity.getApplicationContext(), AgreeState.Later);

        onClickDialogButton(AgreeState.Later.ordinal());
    }

    /**
     * MODE_PRIVATE limits the file to this app.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getSharedPreferencesEditor(Context context) {
        return AppReview.getSharedPreferences(context).edit();
    }

    public static void removeSharedPreferencesData(Context context) {
        SharedPreferences.Editor preferences = AppReview.getSharedPreferencesEditor(context);
        preferences.remove(PREF_INSTALL_DATE);
        preferences.remove(PREF_LAUNCH_TIMES);
        preferences.remove(PREF_REMIND_INTERVAL);
        preferences.remove(PREF_AGREE_STATE);

        // apply() updates the in-memory values at once and writes to disk in the background, so
        // reads made right after already see the removal.
        preferences.apply();
    }

    // インストール日記録
    private static void writeInstallDate(Context context) {
        // 初回起動日が記録されていない場合は今日の気で記録しておく。
        Date today = new Date();
        long todayValue = today.getTime();

        // A stored time is kept only when it is nonzero and not later than now; any other value is
        // replaced with the current time.
        long installDate = readInstallDate(context);
        if (0 != installDate &&
            installDate <= todayValue) {
            return;
        }
        SharedPreferences.Editor preferences = AppReview.getSharedPreferencesEditor(context);
        preferences.putLong(PREF_INSTALL_DATE, todayValue);
        preferences.apply();
    }

    // 起動回数を記録
    private static void writeLaunchTime(Context context) {
        // Starts from 0 when nothing is stored, so the first launch records 1.
        int launch_times = readLaunchTime(context);
        SharedPreferences.Editor preferences = AppReview.getSharedPreferencesEditor(context);
        preferences.putInt(PREF_LAUNCH_TIMES, launch_times + 1);
        preferences.apply();
    }

    // 起動時間をリセット
    private static void writeRemindInterval(Context context) {
        SharedPreferences.Editor preferences = AppReview.getSharedPreferencesEditor(context);
        Date today = new Date();
        preferences.putLong(PREF_REMIND_INTERVAL, today.getTime());
        preferences.apply();
    }

    // 同意フラグ立て
    private static void writeAgreeState(Context context, AgreeState state) {
        SharedPreferences.Editor preferences = AppReview.getSharedPreferencesEditor(context);
        // The value is stored as the enum ordinal, so reordering AgreeState changes the meaning of
        // values already saved.
        preferences.putInt(PREF_AGREE_STATE, state.ordinal());
        preferences.apply();
    }

    // 初回起動日読み取り
    private static long readInstallDate(Context context) {
        // 経過日数チェック - 初回起動日を読み取る
        return AppReview.getSharedPreferences(context).getLong(PREF_INSTALL_DATE, INSTALL_DEFAULT_DATE_TIME);
    }

    // 起動回数を読み取る
    private static int readLaunchTime(Context context) {
        // 起動回数読み取り
        return AppReview.getSharedPreferences(context).getInt(PREF_LAUNCH_TIMES, 0);
    }

    // 起動時間読み取り
    private static long readRemindInterval(Context context) {
        return AppReview.getSharedPreferences(context).getLong(PREF_REMIND_INTERVAL, 0);
    }

    // 同意フラグ読み取り
    private static int readAgreeStateInt(Context context) {
        // 同意フラグ読み取り
        return AppReview.getSharedPreferences(context).getInt(PREF_AGREE_STATE, 0);
    }

    /**
     * Maps the stored ordinal back to the enum; a value outside 0..5 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static AgreeState readAgreeState(Context context) {
        // 同意フラグ読み取り
        return AgreeState.values()[readAgreeStateInt(context)];
    }

    private static boolean isOverDateTime(long sourceDate, long installDate, int minimumDays) {
        // 86400000L is one day in milliseconds, and the long literal makes the product long, so
        // large day counts cannot overflow int.
        return ((sourceDate - installDate) >= (minimumDays * 86400000L));
    }

    /**
     * Order matters because ordinals are what get stored and sent to Unity, and values above Later
     * mark a final answer. ConditionMisMach and Finish are only reported and are never stored.
     */
    private enum AgreeState {
        None,
        Later,
        Accept,
        Denial,
        ConditionMisMach,
        Finish,
    }
}
