/*
 * Part of the Play Games stand-in (com.google.android.gms.games): the signed-in player's state on
 * this install, kept in the private preferences file "standin_play_games".
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

final class GamesState {
    static final String PREFS = "standin_play_games";

    private static final String KEY_SIGNED_IN = "signed_in";
    private static final String KEY_PLAYER_ID = "player_id";

    private GamesState() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean isSignedIn(Context context) {
        return prefs(context).getBoolean(KEY_SIGNED_IN, false);
    }

    static void signIn(Context context) {
        playerId(context);
        prefs(context).edit().putBoolean(KEY_SIGNED_IN, true).commit();
    }

    /** The player id of this install, made at the first call. */
    static synchronized String playerId(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_PLAYER_ID, null);
        if (id == null) {
            id = Long.toUnsignedString(new SecureRandom().nextLong());
            prefs.edit().putString(KEY_PLAYER_ID, id).commit();
        }
        return id;
    }

    /** A failed task for an operation tried while no player is signed in. */
    static <T> Task<T> signInRequired() {
        return Tasks.forException(new ApiException(
                new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Not signed in to Play Games")));
    }
}
