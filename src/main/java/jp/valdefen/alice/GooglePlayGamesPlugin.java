/*
 * Static entry points that forward Play Games actions (sign-in, connection state, achievements) to
 * the StartActivity instance passed in. Callers outside that activity therefore need only a
 * reference to it. isGooglePlayServicesAvailable is the one method with its own logic: it asks
 * GoogleApiAvailability for the Play services status and shows a dialog or a toast when the
 * services are not ready.
 */
package jp.valdefen.alice;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Arrays;

public class GooglePlayGamesPlugin {
    private static void debug(String message) {
        Log.d(GooglePlayGamesPlugin.class.getName(), message);
    }

    public static void signin(StartActivity activity) {
        activity.signin();
    }

    public static boolean isSignedIn(StartActivity activity) {
        return activity.isSignedIn();
    }

    public static void connect(StartActivity activity) {
        activity.connect();
    }

    public static void showAchievementsList(StartActivity activity) {
        activity.showAchievementsList();
    }

    public static void signinAndShowAchievementsList(StartActivity activity) {
        activity.signInAndShowAchievement();
    }

    public static boolean isGooglePlayServicesAvailable(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // Because of the cast, activity must be a StartActivity; any other Activity throws
        // ClassCastException here.
        int result = availability.isGooglePlayServicesAvailable((StartActivity) activity);

        if (result != ConnectionResult.SUCCESS) {
            // Resolvable errors get the library's error dialog with request code 0, and a null
            // dialog is skipped. Other errors get a toast. Both paths return false.
            if (availability.isUserResolvableError(result)) {
                Dialog dialog = availability.getErrorDialog(activity, result, 0);
                if (dialog != null) {
                    dialog.show();
                }
            } else {
                Toast.makeText(activity, "Google Play Services is not available.", Toast.LENGTH_LONG).show();
            }

            return false;
        }

        return true;
    }

    public static boolean isConnected(StartActivity activity) {
        return activity.isConnected();
    }

    public static void unlockAchievement(StartActivity activity, String id) {
        activity.unlockAchievement(id);
    }

    public static void syncUnlockedAchievements(StartActivity activity, String[] achievementIds) {
        // Copies the array into an ArrayList because StartActivity takes that type; a null array
        // throws NullPointerException in Arrays.asList.
        ArrayList<String> ids = new ArrayList<String>(Arrays.asList(achievementIds));
        activity.syncUnlockedAchievements(ids);
    }
}
