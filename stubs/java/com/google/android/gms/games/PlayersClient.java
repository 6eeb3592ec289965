/*
 * Stand-in for Play Games' players client (com.google.android.gms.games.PlayersClient): the signed-in
 * player's id, made once per install.
 */
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class PlayersClient {
    private final Context context;

    PlayersClient(Context context) {
        this.context = context;
    }

    public Task<String> getCurrentPlayerId() {
        if (!GamesState.isSignedIn(context)) {
            return GamesState.signInRequired();
        }
        return Tasks.forResult(GamesState.playerId(context));
    }
}
