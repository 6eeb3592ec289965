/*
 * Stand-in for Play Games' achievement entry (com.google.android.gms.games.achievement.Achievement):
 * an id with its state.
 */
package com.google.android.gms.games.achievement;

public interface Achievement {
    int STATE_UNLOCKED = 0;
    int STATE_REVEALED = 1;
    int STATE_HIDDEN = 2;

    String getAchievementId();

    int getState();
}
