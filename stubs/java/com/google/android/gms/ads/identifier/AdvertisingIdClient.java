/*
 * Stand-in for Play services' advertising id client (com.google.android.gms.ads.identifier.AdvertisingIdClient):
 * an id made once per install, kept in the private preferences file "standin_advertising_id";
 * ad tracking is not limited.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String PREFS = "standin_advertising_id";
    private static final String KEY_ID = "id";

    private AdvertisingIdClient() {
    }

    /**
     * Blocking call for a worker thread (IllegalStateException on the main thread); needs Play
     * services on the device.
     */
    public static Info getAdvertisingIdInfo(Context context)
            throws GooglePlayServicesNotAvailableException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("getAdvertisingIdInfo called on the main thread");
        }
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesNotAvailableException(status);
        }
        synchronized (AdvertisingIdClient.class) {
            SharedPreferences prefs =
                    context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_ID, id).commit();
            }
            return new Info(id, false);
        }
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        private Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
