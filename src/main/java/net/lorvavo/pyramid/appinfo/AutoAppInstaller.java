/*
 * Downloads an APK into the app's cache directory, checks that it carries this app's package name
 * and signatures, and hands it to the system installer. run() makes the up-front checks and starts
 * the asynchronous download. Progress and the result reach the Unity object
 * "AppCoreInfoAutoAppInstaller" as "resv", "ok" or "ng" messages.
 */
package net.lorvavo.pyramid.appinfo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.unity3d.player.UnityPlayer;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class AutoAppInstaller
{

static public void installApk(String dstpath)
{
	try {
		Log.d("DBG", "インストール開始");
		Activity activity = UnityPlayer.currentActivity;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The authority must match a FileProvider for this package whose paths cover the cache
		// file; otherwise getUriForFile throws and the error is only printed.
		intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(dstpath)), "application/vnd.android.package-archive");
		// The read-URI grant lets the installer open the content URI, and NEW_TASK starts it as
		// its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(intent);
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Returns false unless the archive parses, names this app's package and carries the same set of
 * signatures as the installed app. Order and duplicates are ignored, so {A} matches {A} but {A,B}
 * does not.
 */
static private boolean isSignedLikeThisApp(Activity activity, String path) {
	PackageManager pm = activity.getPackageManager();
	String pkgName = activity.getPackageName();
	PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
	if (archive == null || !pkgName.equals(archive.packageName) || archive.signatures == null) {
		return false;
	}
	PackageInfo installed;
	try {
		installed = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
	} catch (PackageManager.NameNotFoundException e) {
		return false;
	}
	if (installed.signatures == null || installed.signatures.length == 0) {
		return false;
	}
	return new HashSet<Signature>(Arrays.asList(archive.signatures))
		.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
}

/**
 * True only when the manifest requests both permissions; a failed lookup or a missing permission
 * list gives false.
 */
static private boolean haveInternetPermissions() {
	Set<String> needed = new HashSet<String>();
	needed.add("android.permission.INTERNET");
	needed.add("android.permission.ACCESS_NETWORK_STATE");

	Activity     activity = UnityPlayer.currentActivity;
	PackageManager pm     = activity.getPackageManager();
	String         pkgName  = activity.getPackageName();

	PackageInfo pkgInfo = null;
	try {
		pkgInfo = pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
	} catch (PackageManager.NameNotFoundException e) {
		e.printStackTrace();
	}

	if (pkgInfo != null) {
		if (pkgInfo.requestedPermissions != null) {
			for (String perm : pkgInfo.requestedPermissions) {
				needed.remove(perm);
			}
			if (needed.size() == 0) {
				return true;
			}
		}
	}
	return false;
}

/**
 * Returns true once the download is queued, and the outcome arrives later through Unity messages.
 * False means a precondition failed or setup threw.
 */
static public boolean run(final String url)
{
	try {
		if (!haveInternetPermissions()) {
			Log.d("DBG", "ネットアクセス利用不可");
			return false;
		}

		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Log.d("DBG", "外部ストレージを使用不可");
			return false;
		}

		final Activity activity = UnityPlayer.currentActivity;
		File destdir = activity.getCacheDir();
		// A package named a.b downloads to <cacheDir>/a.b.apk, so each run writes to the same
		// file.
		final String dstpath = destdir.toString() + "/" + activity.getPackageName() + ".apk";
		Log.d("DBG", String.format("download url : %s -> %s", url, dstpath));

		final File destfile = new File(dstpath);
		final AsyncHttpClient client = new AsyncHttpClient();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				client.get(url, new FileAsyncHttpResponseHandler(destfile) {
					@Override
					public void onSuccess(int statusCode, Header[] headers, File response) {
						// The check runs on the finished file before installing; a mismatch
						// reports "ng" and leaves the file where it is.
						if (!isSignedLikeThisApp(activity, dstpath)) {
							Log.d("DBG", "package signature mismatch");
							UnityPlayer.UnitySendMessage("AppCoreInfoAutoAppInstaller", "ng", "");
							return;
						}
						installApk(dstpath);
						// "ok" means the install screen was requested, not that installation
						// finished, since installApk only prints its errors.
						UnityPlayer.UnitySendMessage("AppCoreInfoAutoAppInstaller", "ok", "");
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable error, File response) {
						Log.d("DBG", "retrieving informations failed");
						Log.d("DBG", error.toString());
						UnityPlayer.UnitySendMessage("AppCoreInfoAutoAppInstaller", "ng", "");
					}
					@Override
					public void onProgress(long current, long total) {
						// Sends the number of bytes received so far, not a percentage.
						UnityPlayer.UnitySendMessage("AppCoreInfoAutoAppInstaller", "resv", String.valueOf(current));
					}
				});
			}
		});
	} catch (Exception e) {
		e.printStackTrace();
		return false;
	}
	return true;
}

}
