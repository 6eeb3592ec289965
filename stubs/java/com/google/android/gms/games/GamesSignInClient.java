/*
 * Stand-in for Play Games' sign-in client (com.google.android.gms.games.GamesSignInClient): no
 * player is signed in until signIn(), where the user accepts at once; the sign-in lasts per install.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GamesSignInClient {
    private static final String TAG = "GamesSignInClient";

    private final Context context;

    GamesSignInClient(Context context) {
        this.context = context;
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(GamesState.isSignedIn(context)));
    }

    /** The user accepts: the returned task is already complete and successful. */
    public Task<AuthenticationResult> signIn() {
        GamesState.signIn(context);
        Log.d(TAG, "signed in as player " + GamesState.playerId(context));
        return Tasks.forResult(new AuthenticationResult(true));
    }
}
