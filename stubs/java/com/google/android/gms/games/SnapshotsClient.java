/*
 * Stand-in for Play Games' saved games client (com.google.android.gms.games.SnapshotsClient): saves
 * kept by name in the install's Play Games preferences; one device, so conflicts never arise.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

/**
 * A save is two preference entries: Base64 data under "snapshot:" plus the name, and a time in
 * milliseconds under "snapshot_modified:" plus the name. open copies them into an OpenSnapshot,
 * whose Contents accepts writes until commitAndClose stores them back or discardAndClose drops
 * them, and either call closes it. Reads and writes of these entries lock on the class.
 */
public final class SnapshotsClient {
    private static final String TAG = "SnapshotsClient";
    private static final String KEY_DATA = "snapshot:";
    private static final String KEY_MODIFIED = "snapshot_modified:";

    private final Context context;

    SnapshotsClient(Context context) {
        this.context = context;
    }

    /** Opens the save; a missing one is created empty when createIfNotFound, else the task fails. */
    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound) {
        if (!GamesState.isSignedIn(context)) {
            return GamesState.signInRequired();
        }
        if (fileName == null || fileName.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("empty snapshot name"));
        }
        synchronized (SnapshotsClient.class) {
            SharedPreferences prefs = GamesState.prefs(context);
            String stored = prefs.getString(KEY_DATA + fileName, null);
            if (stored == null) {
                if (!createIfNotFound) {
                    return Tasks.forException(new ApiException(
                            new Status(CommonStatusCodes.ERROR, "Snapshot not found: " + fileName)));
                }
                long now = System.currentTimeMillis();
                prefs.edit().putString(KEY_DATA + fileName, "").putLong(KEY_MODIFIED + fileName, now)
                        .commit();
                Log.d(TAG, "created snapshot " + fileName);
                return Tasks.forResult(new DataOrConflict<Snapshot>(
                        new OpenSnapshot(fileName, new byte[0], now)));
            }
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            long modified = prefs.getLong(KEY_MODIFIED + fileName, 0);
            return Tasks.forResult(new DataOrConflict<Snapshot>(new OpenSnapshot(fileName, data, modified)));
        }
    }

    /** Stores the snapshot's contents under its name and closes it. */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        if (!GamesState.isSignedIn(context)) {
            return GamesState.signInRequired();
        }
        if (!(snapshot instanceof OpenSnapshot)) {
            return Tasks.forException(new IllegalArgumentException("not an opened snapshot"));
        }
        OpenSnapshot open = (OpenSnapshot) snapshot;
        byte[] data = open.contents.close();
        if (data == null) {
            return Tasks.forException(new IllegalStateException("snapshot already closed: " + open.name));
        }
        // The SnapshotMetadataChange is ignored: unlike Play Games, no description, cover image or
        // played time is saved, and the returned metadata carries only this time.
        long now = System.currentTimeMillis();
        synchronized (SnapshotsClient.class) {
            GamesState.prefs(context).edit()
                    .putString(KEY_DATA + open.name, Base64.encodeToString(data, Base64.NO_WRAP))
                    .putLong(KEY_MODIFIED + open.name, now)
                    .commit();
        }
        Log.d(TAG, "committed snapshot " + open.name + " (" + data.length + " bytes)");
        return Tasks.forResult(new Metadata(now));
    }

    /** Closes the snapshot and keeps the stored save as it was. */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        if (snapshot instanceof OpenSnapshot) {
            ((OpenSnapshot) snapshot).contents.close();
        }
        return Tasks.forResult(null);
    }

    /** No conflict is ever reported, so there is none to resolve: the task fails. */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        if (!GamesState.isSignedIn(context)) {
            return GamesState.signInRequired();
        }
        return Tasks.forException(new ApiException(
                new Status(CommonStatusCodes.DEVELOPER_ERROR, "No snapshot conflict " + conflictId)));
    }

    public static final class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        private DataOrConflict(T data) {
            this.data = data;
            this.conflict = null;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static final class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        private SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }
    }

    private static final class OpenSnapshot implements Snapshot {
        final String name;
        final Contents contents;
        final Metadata metadata;

        OpenSnapshot(String name, byte[] data, long modified) {
            this.name = name;
            this.contents = new Contents(data);
            this.metadata = new Metadata(modified);
        }

        @Override
        public SnapshotContents getSnapshotContents() {
            return contents;
        }

        @Override
        public SnapshotMetadata getMetadata() {
            return metadata;
        }
    }

    private static final class Contents implements SnapshotContents {
        /** Null once closed. */
        private byte[] data;

        Contents(byte[] data) {
            this.data = data;
        }

        @Override
        public synchronized boolean writeBytes(byte[] content) {
            if (data == null) {
                return false;
            }
            data = content.clone();
            return true;
        }

        @Override
        public synchronized byte[] readFully() throws IOException {
            if (data == null) {
                throw new IOException("snapshot closed");
            }
            return data.clone();
        }

        /** Closes the contents and returns what they held, or null when already closed. */
        synchronized byte[] close() {
            byte[] held = data;
            data = null;
            return held;
        }
    }

    private static final class Metadata implements SnapshotMetadata {
        private final long modified;

        Metadata(long modified) {
            this.modified = modified;
        }

        @Override
        public long getLastModifiedTimestamp() {
            return modified;
        }
    }
}
