/*
 * Asks Google Play services, through reflection, whether it is usable on this device, so this code
 * neither compiles against nor needs that library. check() finds GoogleApiAvailability by name,
 * calls its getInstance() and then isGooglePlayServicesAvailable(Context) with the current
 * activity. It parses the returned value as an int and maps it onto the constants here. A missing
 * class, a missing method or any other failure ends in the catch and yields -1.
 */
package net.lorvavo.pyramid.appinfo;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

/**
 * Google Play Service チェックプラグイン.
 */
@SuppressWarnings("deprecation")
public final class GooglePlayServiceCheck
{
    /**
     * Status numbers compared against the value the reflective call returns; only some of them are
     * used in check().
     */
    static final int SUCCESS           = 0;
    static final int SERVICE_MISSING   = 1;
    static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    static final int SERVICE_DISABLED  = 3;
    static final int SIGN_IN_REQUIRED  = 4;
    static final int INVALID_ACCOUNT   = 5;
    static final int RESOLUTION_REQUIRED  = 6;
    static final int NETWORK_ERROR     = 7;
    static final int INTERNAL_ERROR    = 8;
    static final int SERVICE_INVALID   = 9;
    static final int DEVELOPER_ERROR   = 10;
    static final int LICENSE_CHECK_FAILED = 11;
    static final int CANCELED             = 13;
    static final int TIMEOUT              = 14;
    static final int INTERRUPTED          = 15;
    static final int API_UNAVAILABLE      = 16;
    static final int SIGN_IN_FAILED       = 17;
    static final int SERVICE_UPDATING     = 18;

    static public int   check() {
        final String nameGoogleApiAvailability = "com.google.android.gms.common.GoogleApiAvailability";
        final String nameGetInstance = "getInstance";
        final String nameIsGooglePlayServicesAvailable = "isGooglePlayServicesAvailable";

        try {
            Class<?> googleApiAvailabilityClass = Class.forName(nameGoogleApiAvailability);
            Method getInstanceMethod = googleApiAvailabilityClass.getMethod(nameGetInstance);
            Object googleApiAvailabilityObj = getInstanceMethod.invoke(null);
            Method isGooglePlayServicesAvailableMethod =
                googleApiAvailabilityClass.getMethod(nameIsGooglePlayServicesAvailable, Context.class);
            // The boxed result is turned into text and parsed back, so a value whose string form
            // is not a decimal integer ends in the catch and -1.
            String isGooglePlayServicesAvailable = isGooglePlayServicesAvailableMethod.invoke(googleApiAvailabilityObj,
                UnityPlayer.currentActivity).toString();

            int result = new Integer(isGooglePlayServicesAvailable).intValue();

            // Success, missing, disabled and update-required are returned as they are, two other
            // codes are returned as different constants, and every code not listed becomes -1.
            switch (result) {
                case SERVICE_DISABLED:             return SERVICE_DISABLED;
                case SERVICE_UPDATING:             return INVALID_ACCOUNT;
                case SERVICE_VERSION_UPDATE_REQUIRED:
                    return SERVICE_VERSION_UPDATE_REQUIRED;

                case SERVICE_MISSING:              return SERVICE_MISSING;
                case SERVICE_INVALID:              return SIGN_IN_REQUIRED;
                case SUCCESS:                      return SUCCESS;
                default:                           return -1;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return -1;
    }
}
