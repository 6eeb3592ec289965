/*
 * Stand-in for the bytes of an opened Play Games save
 * (com.google.android.gms.games.snapshot.SnapshotContents).
 */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public interface SnapshotContents {
    /** Replaces the contents; false once the snapshot is closed. */
    boolean writeBytes(byte[] content);

    /** The contents; IOException once the snapshot is closed. */
    byte[] readFully() throws IOException;
}
