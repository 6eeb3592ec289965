/*
 * Shows a modal confirm dialog for Unity on the UI thread and sends the pressed button to the
 * Unity object "AppCoreInfoAlert" through its "resv" method as "true" or "false". show() posts the
 * dialog and keeps it in dialog_g so that close() can dismiss it later from any thread.
 */
package net.lorvavo.pyramid.appinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

public final class Alert
{
	/**
	 * Holds the dialog on screen, or null once a button is pressed or close() has run; it is read
	 * and written only inside UI-thread Runnables.
	 */
	public static AlertDialog dialog_g;

	static public void close()
	{
		// Queued behind show()'s Runnable on the UI thread, so a dialog shown just before is closed.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (dialog_g == null) return;
				dialog_g.dismiss();
				dialog_g = null;
			}
		});
	}

	/**
	 * Returns true as soon as the Runnable is posted, so errors raised while building the dialog
	 * on the UI thread never reach this try.
	 */
	static public boolean show(final String title, final String msg,
								final String positiveButton, final String negativeButton)
	{
		try {
			final Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity)
						.setCancelable(false)
						.setTitle(title)
						.setMessage(msg)
						.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							dialog_g = null;
							UnityPlayer.UnitySendMessage("AppCoreInfoAlert", "resv", "true");
						}
					});
					// A null or empty label leaves out the negative button, so only "true" can be
					// reported.
					if (negativeButton != null && !negativeButton.isEmpty())
						builder = builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							dialog_g = null;
							UnityPlayer.UnitySendMessage("AppCoreInfoAlert", "resv", "false");
						}
					});
					dialog_g = builder.show();
				  }
			  });
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
