/*
 * Stand-in for Play Games' achievements client (com.google.android.gms.games.AchievementsClient):
 * achievements kept by id with their state in the install's Play Games preferences.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Each call first reads the sign-in flag in GamesState and, without a player, fails with sign-in
 * required. Unlocks become "achievement:"-prefixed preference entries, which load reads back.
 */
public final class AchievementsClient {
    private static final String TAG = "AchievementsClient";

    /** The action of the achievements screen this client's intent opens. */
    static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private static final String KEY_PREFIX = "achievement:";

    private final Context context;

    AchievementsClient(Context context) {
        this.context = context;
    }

    public Task<Intent> getAchievementsIntent() {
        if (!GamesState.isSignedIn(context)) {
            return GamesState.signInRequired();
        }
        Intent intent = new Intent(ACTION_SHOW_ACHIEVEMENTS)
                .setPackage("com.google.android.gms")
                .putExtra("game_package", context.getPackageName());
        return Tasks.forResult(intent);
    }

    public Task<Void> unlockImmediate(String id) {
        if (!GamesState.isSignedIn(context)) {
            return GamesState.signInRequired();
        }
        store(id);
        return Tasks.forResult(null);
    }

    /** Fire and forget: without a signed-in player nothing is unlocked. */
    public void unlock(String id) {
        if (!GamesState.isSignedIn(context)) {
            Log.w(TAG, "unlock " + id + " dropped: not signed in");
            return;
        }
        store(id);
    }

    /** Every achievement known on this install with its state, ordered by id. */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        if (!GamesState.isSignedIn(context)) {
            return GamesState.signInRequired();
        }
        // Unlike Play Games, which lists every achievement defined for the game with its state,
        // only ids unlocked on this install appear here, each as STATE_UNLOCKED, and forceReload
        // is ignored.
        Map<String, Integer> states = new TreeMap<>();
        for (Map.Entry<String, ?> entry : GamesState.prefs(context).getAll().entrySet()) {
            if (entry.getKey().startsWith(KEY_PREFIX) && entry.getValue() instanceof Integer) {
                states.put(entry.getKey().substring(KEY_PREFIX.length()), (Integer) entry.getValue());
            }
        }
        List<Achievement> items = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : states.entrySet()) {
            items.add(new Entry(entry.getKey(), entry.getValue()));
        }
        return Tasks.forResult(new AnnotatedData<AchievementBuffer>(new Buffer(items)));
    }

    private void store(String id) {
        SharedPreferences prefs = GamesState.prefs(context);
        if (prefs.getInt(KEY_PREFIX + id, Achievement.STATE_HIDDEN) != Achievement.STATE_UNLOCKED) {
            prefs.edit().putInt(KEY_PREFIX + id, Achievement.STATE_UNLOCKED).commit();
            Log.d(TAG, "unlocked " + id);
        }
    }

    private static final class Entry implements Achievement {
        private final String id;
        private final int state;

        Entry(String id, int state) {
            this.id = id;
            this.state = state;
        }

        @Override
        public String getAchievementId() {
            return id;
        }

        @Override
        public int getState() {
            return state;
        }
    }

    private static final class Buffer implements AchievementBuffer {
        private final List<Achievement> items;

        Buffer(List<Achievement> items) {
            this.items = items;
        }

        @Override
        public Iterator<Achievement> iterator() {
            return new ArrayList<>(items).iterator();
        }

        @Override
        public void release() {
            items.clear();
        }
    }
}
