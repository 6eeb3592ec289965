/*
 * Stand-in for a Play Games save's metadata (com.google.android.gms.games.snapshot.SnapshotMetadata).
 */
package com.google.android.gms.games.snapshot;

public interface SnapshotMetadata {
    /** Milliseconds since the epoch of the last commit (or of the creation). */
    long getLastModifiedTimestamp();
}
