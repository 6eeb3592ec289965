/*
 * Stand-in for Play Games' achievement list (com.google.android.gms.games.achievement.AchievementBuffer):
 * the loaded achievements, emptied by release().
 */
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.api.Releasable;

public interface AchievementBuffer extends Iterable<Achievement>, Releasable {
}
