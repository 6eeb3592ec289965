/*
 * Stand-in for the Play Games v2 entry point (com.google.android.gms.games.PlayGames): hands out
 * the clients, which keep their state per install on this device.
 */
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient(activity.getApplicationContext());
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient(activity.getApplicationContext());
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        return new SnapshotsClient(activity.getApplicationContext());
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient(activity.getApplicationContext());
    }
}
