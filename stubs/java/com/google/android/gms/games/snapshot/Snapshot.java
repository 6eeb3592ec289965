/*
 * Stand-in for Play Games' saved game (com.google.android.gms.games.snapshot.Snapshot): an opened
 * save with its contents and metadata.
 */
package com.google.android.gms.games.snapshot;

public interface Snapshot {
    SnapshotContents getSnapshotContents();

    SnapshotMetadata getMetadata();
}
