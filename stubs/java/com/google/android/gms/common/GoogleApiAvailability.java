/*
 * Stand-in for Play services' availability check (com.google.android.gms.common.GoogleApiAvailability):
 * it reports whether the package com.google.android.gms is installed and enabled on the device.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * A single shared instance that answers from the package manager alone.
 */
public class GoogleApiAvailability {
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
        // Unlike Play services, the installed version is never checked, so
        // SERVICE_VERSION_UPDATE_REQUIRED never comes from here.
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

    /** A plain dialog telling what is wrong; null when the user cannot fix the error. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (!isUserResolvableError(errorCode)) {
            return null;
        }
        String message = errorCode == ConnectionResult.SERVICE_DISABLED
                ? "Google Play services is disabled. Enable it in the app settings."
                : errorCode == ConnectionResult.SERVICE_MISSING
                ? "This app needs Google Play services, which is not installed on this device."
                : "This app needs a newer version of Google Play services.";
        // requestCode is ignored and OK only closes the dialog, whereas Play services' dialog
        // button starts the fix for the error.
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services (error " + errorCode + ")")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
