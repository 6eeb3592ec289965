/*
 * Stand-in for Play services' availability check (com.google.android.gms.common.GoogleApiAvailability):
 * it reports whether the package com.google.android.gms is installed and enabled on the device.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

public class GoogleApiAvailability {
    private static final String TAG = "GoogleApiAvailability";
    private static final String GMS_PACKAGE = "com.google.android.gms";

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
        if (info.applicationInfo != null && !info.applicationInfo.enabled) {
            return ConnectionResult.SERVICE_DISABLED;
        }
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /**
     * A dialog telling what is wrong, with a button that opens the store page (missing, too old)
     * or the app settings (disabled) for requestCode. Null when the user cannot fix the error.
     */
    public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode) {
        if (!isUserResolvableError(errorCode)) {
            return null;
        }

        String message;
        String button;
        final Intent fix;
        if (errorCode == ConnectionResult.SERVICE_DISABLED) {
            message = "Google Play services is disabled. Enable it in the app settings.";
            button = "Enable";
            fix = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + GMS_PACKAGE));
        } else {
            if (errorCode == ConnectionResult.SERVICE_MISSING) {
                message = "This app needs Google Play services, which is not installed on this device.";
                button = "Install";
            } else {
                message = "This app needs a newer version of Google Play services.";
                button = "Update";
            }
            fix = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GMS_PACKAGE));
        }

        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services (error " + errorCode + ")")
                .setMessage(message)
                .setPositiveButton(button, (dialog, which) -> {
                    try {
                        activity.startActivityForResult(fix, requestCode);
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "nothing can handle " + fix, e);
                    }
                })
                .create();
    }
}
