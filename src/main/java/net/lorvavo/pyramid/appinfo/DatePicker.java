/*
 * Shows a modal date dialog for the Unity side and reports the chosen date back through
 * UnitySendMessage. show() posts a Runnable to the UI thread. That Runnable builds an AlertDialog
 * around a platform DatePicker, limits the picker's range and keeps the dialog in dialog_g. The
 * positive button sends "decide" to the Unity object "AppCoreInfoDatePicker", while the negative
 * button and a cancel send "cancel". Each message carries the date formatted by getDate(). close()
 * queues its dismissal behind show()'s Runnable.
 */
package net.lorvavo.pyramid.appinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Unity用DatePickerクラス
 */
public final class DatePicker {
    /**
     * Set only once the dialog has been shown on the UI thread, and cleared by either button or a
     * cancel, so close() dismisses at most the one open dialog.
     */
    static public AlertDialog dialog_g;

    /**
     * Formats the picker's current value as zero-padded year-month-day. The widget's month is
     * zero-based, hence the +1, so the fifth of January 1995 gives "1995-01-05".
     */
    static private String getDate(final android.widget.DatePicker datepicker)
    {
        return String.format(
                "%04d-%02d-%02d",
                datepicker.getYear(),
                datepicker.getMonth() + 1,
                datepicker.getDayOfMonth()
        );
    }

    /**
     * Runs on the UI thread behind a Runnable that show() has posted, so that dialog is closed too.
     */
    static public void close()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if(dialog_g == null) {
                    return;
                }

                dialog_g.dismiss();
                dialog_g = null;
            }
        });
    }

    /**
     * Returns true as soon as the Runnable is posted, before the dialog is built or shown, so the
     * user's answer arrives only as a later Unity message. Returns false only when posting itself
     * throws, for example when there is no current activity.
     */
    static public boolean show(
        final String title,
        final String decide,
        final String cancel
    ) {
        try {
            final Activity activity = UnityPlayer.currentActivity;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final android.widget.DatePicker datepicker = new android.widget.DatePicker(activity);

                    final AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setView(datepicker)
                        .setTitle(title)
                        .setPositiveButton(
                            decide,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog_g = null;
                                    UnityPlayer.UnitySendMessage("AppCoreInfoDatePicker", "decide", getDate(datepicker));
                                }
                            }
                        )
                        .setNegativeButton(
                            cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog_g = null;
                                    // Cancel also reports the picker's current date, so the Unity
                                    // receiver has to go by the method name rather than by an
                                    // empty argument.
                                    UnityPlayer.UnitySendMessage("AppCoreInfoDatePicker", "cancel", getDate(datepicker));
                                }
                            }
                        )
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // The back key or a tap outside answers as the cancel button.
                                    dialog_g = null;
                                    UnityPlayer.UnitySendMessage("AppCoreInfoDatePicker", "cancel", getDate(datepicker));
                                }
                            }
                        )
                        .create();

                    dialog.show();

                    Calendar calendar = Calendar.getInstance();
                    GregorianCalendar date;

                    date = new GregorianCalendar();
                    // The upper bound is the last day of the previous year, so when the current
                    // year is Y the latest day that can be picked is 31 December of Y-1.
                    date.set(calendar.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 31);
                    datepicker.setMaxDate(date.getTimeInMillis());

                    date = new GregorianCalendar();
                    date.set(1900, Calendar.JANUARY, 1);
                    datepicker.setMinDate(date.getTimeInMillis());

                    // Starts the picker at 1 January 1995 with no change listener; for any current
                    // year after 1995 this lies inside the bounds set just above.
                    datepicker.init(1995, Calendar.JANUARY, 1, null);

                    // Assigned last inside the Runnable, so close() sees the dialog only once this
                    // Runnable has finished on the UI thread.
                    dialog_g = dialog;
                }
            });

            return true;

        } catch(Exception e) {
            e.printStackTrace();
        }

        return false;
    }

}
