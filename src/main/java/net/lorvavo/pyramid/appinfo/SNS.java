/*
 * Shares text and an optional image file from Unity to other apps and reports the outcome to the
 * Unity object "AppCoreInfoSNS" as "success", "cancel" or "error". postSNS() builds a chooser
 * limited to a Facebook composer, the Twitter composer and Bluetooth. postTwitter() sends straight
 * to the Twitter package. Both take the MIME type from the file's extension via
 * getIntentImageType(), and both report "cancel" when no matching activity is installed.
 */
package net.lorvavo.pyramid.appinfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * SNS投稿プラグイン実装.
 */
public final class SNS
{
	    /**
	     * "success" is sent once the chooser is started, before the user has picked a target or
	     * posted anything.
	     */
	    public static void postSNS(final String description, final String hashTag, final String dataFilePath) {

	    try {
			Log.d("SNS", "msg: " + description);
			Log.d("SNS", "tag: " + hashTag);
			Log.d("SNS", "img: " + dataFilePath);

			final Intent intent = getChooserIntent(description, hashTag, dataFilePath);

			if (intent != null) {
				final Activity activity = UnityPlayer.currentActivity;
				activity.startActivity(intent);
				UnityPlayer.UnitySendMessage("AppCoreInfoSNS", "success", "");
			}
			else {
				UnityPlayer.UnitySendMessage("AppCoreInfoSNS", "cancel", "");
			}

        } catch(Exception e) {
            e.printStackTrace();
			UnityPlayer.UnitySendMessage("AppCoreInfoSNS", "error", "");
        }
    }

    public static void postTwitter(final String description, final String dataFilePath) {

	    try {
			// Without a file the share is plain text; otherwise it is typed png or jpeg from the
			// extension.
			String type = (TextUtils.isEmpty(dataFilePath)) ? ("text/plain") : (getIntentImageType(dataFilePath));
			// Null when the Twitter app has no activity handling ACTION_SEND for this type.
			final Intent intent = getIntent("com.twitter.android", Intent.ACTION_SEND, type);

			if (intent != null) {
				intent.putExtra(Intent.EXTRA_TEXT, (TextUtils.isEmpty(description)) ? "" : description);
				if (!TextUtils.isEmpty(dataFilePath)) {
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(dataFilePath)));
				}

				final Activity activity = UnityPlayer.currentActivity;
				activity.startActivity(intent);
				UnityPlayer.UnitySendMessage("AppCoreInfoSNS", "success", "");
			}
			else {
				UnityPlayer.UnitySendMessage("AppCoreInfoSNS", "cancel", "");
			}

        } catch(Exception e) {
            e.printStackTrace();
			UnityPlayer.UnitySendMessage("AppCoreInfoSNS", "error", "");
        }
    }

    private static String getIntentImageType(final String filePath) {

	    // Takes the text after the last dot in lower case: "shot.PNG" gives "png" and so
	    // "image/png", while any other extension gives "image/jpg".
	    String ext = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase(Locale.getDefault());

	    return ("png".equals(ext)) ? ("image/png") : ("image/jpg");
    }

    /**
     * With no package name, it returns the generic intent if any activity can handle it. Otherwise
     * it binds the intent to the first resolved activity of that package. Returns null when
     * nothing matches.
     */
    private static Intent getIntent(final String packageName, final String action, final String type) throws Exception {

	    final Intent intent = new Intent(action);
	    intent.setType(type);
		final PackageManager manager = UnityPlayer.currentActivity.getPackageManager();
		final List<ResolveInfo> list = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		if((packageName == "") || (packageName == null)) {
			if(!list.isEmpty()) {
				return intent;
			}
		}
		else {
			for(final ResolveInfo info: list) {
			    if(info.activityInfo.packageName.equals(packageName)) {
				    intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
				    return intent;
			    }
		    }
		}

		return null;
    }

	private static Intent getChooserIntent(final String description, final String hashTag, final String dataFilePath) throws Exception
	{
		final Intent intent = new Intent(Intent.ACTION_SEND);

	    String type = (TextUtils.isEmpty(dataFilePath)) ? ("text/plain") : (getIntentImageType(dataFilePath));
		intent.setType(type);

		final String text = (TextUtils.isEmpty(description)) ? ("") : (description);

		Uri imageUri = null;
		if (!TextUtils.isEmpty(dataFilePath))
		{
		    Context context = UnityPlayer.currentActivity.getApplicationContext();
            Log.d("SNS",  "pkg: " +  context.getPackageName() + ".fileprovider");
            // The image is exposed through a FileProvider whose authority is the package name plus
            // ".fileprovider", so the receiving app reads it through a content URI. If no provider
            // with that authority is declared, getUriForFile throws and postSNS reports "error".
            imageUri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                new File(dataFilePath)
            );
		}

		final PackageManager manager = UnityPlayer.currentActivity.getPackageManager();
		final List<ResolveInfo> resolveList = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		final List<Intent> listIntent = new ArrayList<Intent>();

		// Sorted by display label, so targets are added in label order.
		Collections.sort(resolveList, new ResolveInfo.DisplayNameComparator(manager));

		for (ResolveInfo info: resolveList)
		{
			// Each target gets its own copy, so extras added for one app do not leak into another.
			Intent targetIntent = new Intent(intent);

		    String pkg = info.activityInfo.packageName;

			Log.d("SNS",  "Pkg: " + pkg + " cls:" + info.activityInfo.name);

			if (pkg.equals("com.facebook.katana")
                && info.activityInfo.name.equals("com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias"))
            {
				targetIntent.putExtra(Intent.EXTRA_TEXT, text);
				if (imageUri != null) {
					targetIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
				}

			}
            else
            if (pkg.equals("com.twitter.android")
                && info.activityInfo.name.equals("com.twitter.composer.ComposerActivity"))
            {
				// Only Twitter gets the hash tag, on a new line: text "Hi" with tag "game" becomes
				// "Hi", a line separator, then "#game".
				targetIntent.putExtra(Intent.EXTRA_TEXT, (TextUtils.isEmpty(hashTag)) ? (text) : (text + System.getProperty("line.separator") + "#" + hashTag));
				if (imageUri != null) {
					targetIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
				}

			}
            else
            if (pkg.equals("com.android.bluetooth") && imageUri != null)
            {
				// Bluetooth is offered only when there is an image, and it receives no text.
				targetIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			}
            else
            {
				// All other activities are left out of the chooser.
				continue;
			}
			// FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the content URI of the
			// image.
			targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_GRANT_READ_URI_PERMISSION);
			targetIntent.setClassName(pkg, info.activityInfo.name);

			LabeledIntent labeledIntent = new LabeledIntent(targetIntent, pkg, info.loadLabel(manager), info.icon);
			listIntent.add(labeledIntent);
		}

		if (listIntent.isEmpty()) {
			return null;
		}

		// The last labeled intent becomes the chooser's main target and the rest go into
		// EXTRA_INITIAL_INTENTS, so the chooser offers only these filtered entries. With a single
		// match, that intent is the target and the extra array is empty.
		Intent chooser = Intent.createChooser(listIntent.remove(listIntent.size() - 1), "Share");
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, listIntent.toArray(new LabeledIntent[listIntent.size()]));

		return chooser;
	}
}
