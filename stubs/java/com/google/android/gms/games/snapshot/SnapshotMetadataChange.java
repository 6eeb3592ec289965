/*
 * Stand-in for a change to a Play Games save's metadata
 * (com.google.android.gms.games.snapshot.SnapshotMetadataChange): only the empty change exists.
 */
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
    public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();

    private SnapshotMetadataChange() {
    }
}
