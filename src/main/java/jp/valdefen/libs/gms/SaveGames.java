/*
 * Stores and reads a UTF-8 string in a named Play Games snapshot and reports each outcome through
 * one static listener. save runs open, conflict resolution, write and commit one after another on
 * a background AsyncTask, blocking on each Task in turn. load chains Task listeners instead, hands
 * the snapshot to onLoad and then discards it. Both pass the open result through
 * processOpenDataOrConflict, which keeps the newer version and repeats until no conflict remains
 * or the retry limit is hit. The boolean each returns only says the work was started; the real
 * result arrives later through the listener.
 */
package jp.valdefen.libs.gms;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class SaveGames {
    public static final String TAG = "PydSaveGames";

    /**
     * Highest retryCount that may still resolve again: once resolveConflict has run with
     * retryCount 10, the chain throws without looking at that last result, so at most 11
     * resolutions are tried per open.
     */
    private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 10;

    /**
     * Shared by every save and load and read only when a callback fires, so a listener set after a
     * call started still receives that call's result.
     */
    private static SaveGameListener saveGameListener = null;

    /**
     * Failed loads report false with null data; a successful load reports true with the decoded
     * text.
     */
    public interface SaveGameListener {
        void onSnapshotLoaded(boolean status, String data);
        void onSnapshotSaved(boolean status);
    }

    public static void setListener(SaveGameListener listener) {
        saveGameListener = listener;
    }

    /**
     * Returns true once the background task is queued, or false only when encoding or starting it
     * throws; whether the save succeeded is reported later through onSnapshotSaved.
     */
    public static boolean save(final SnapshotsClient client, final String filename, final String contents) {
        try {
            // Encoding runs on the calling thread, so a null contents fails here and returns false
            // before any task starts.
            final byte[] data = contents.getBytes("UTF-8");

            new AsyncTask<Void, Void, Boolean>() {
                protected void onPreExecute() {
                }

                protected Boolean doInBackground(Void... params)
                {
                    SnapshotsClient.DataOrConflict<Snapshot> snapshot = null;
                    try {
                        // Passing true creates the snapshot when it is missing; Tasks.await
                        // blocks, which is why the whole sequence runs in doInBackground rather
                        // than on the main thread.
                        snapshot = Tasks
                                .await(client.open(filename, true));
                    } catch (Exception e) {
                        Log.w(TAG, "Could not open Snapshot for update.");
                        return false;
                    }

                    Snapshot toUpdate = null;
                    try {
                        // Awaiting the conflict chain yields one snapshot; a chain that gave up
                        // after the retry limit makes await throw, which lands in the catch below.
                        toUpdate = Tasks.await(
                                processOpenDataOrConflict(client, snapshot, 0));
                        if (toUpdate == null) {
                            return false;
                        }
                        // The new bytes reach the stored snapshot only through the commit that
                        // follows.
                        toUpdate.getSnapshotContents().writeBytes(data);
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to resolveConflict .");
                        return false;
                    }

                    try {
                        // EMPTY_CHANGE commits the new contents while leaving the snapshot's
                        // metadata as it was.
                        Tasks.await(client.commitAndClose(toUpdate, SnapshotMetadataChange.EMPTY_CHANGE));
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to commit Snapshot.");
                        return false;
                    }

                    return true;
                }

                // Runs on the main thread after doInBackground; any false from open, resolve,
                // write or commit arrives here as onSnapshotSaved(false).
                protected void onPostExecute(Boolean success)
                {
                    if (success) {
                        if (saveGameListener != null) {
                            saveGameListener.onSnapshotSaved(true);
                        }
                    } else if (saveGameListener != null) {
                        saveGameListener.onSnapshotSaved(false);
                    }
                }
            }.execute();

        return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * A null snapshot counts as success with an empty string, because data stays the zero-length
     * array.
     */
    static void onLoad(Snapshot snapshot) {
        byte[] data = new byte[0];

        try {
            if (snapshot != null) {
                data = snapshot.getSnapshotContents().readFully();
            }

            String content = new String(data, "UTF-8");

            if(saveGameListener != null)
            {
                saveGameListener.onSnapshotLoaded(true, content);
            }

            // Returning here skips the failure report below, which runs only when reading or
            // decoding threw one of the caught exceptions.
            return;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if(saveGameListener != null)
        {
            saveGameListener.onSnapshotLoaded(false, null);
        }
    }

    /**
     * As with save, the return value only says the open request was issued; failure to open or to
     * resolve is reported later as onSnapshotLoaded(false, null).
     */
    public static boolean load(final SnapshotsClient client, final String filename) {
        try {
            // Opens without creating, unlike save.
            client.open(filename, false)
                    .addOnCompleteListener(
                            new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                                @Override
                                public void onComplete(
                                        Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                                    if (task.isSuccessful()) {
                                        // Conflicts are settled here too, so a load may call
                                        // resolveConflict before any data is read.
                                        processOpenDataOrConflict(client, task.getResult(), 0)
                                            .addOnCompleteListener(new OnCompleteListener<Snapshot>(){
                                                @Override
                                                public void onComplete(Task<Snapshot> task2) {
                                                    if(task2.isSuccessful()) {
                                                        Snapshot snapshot = task2.getResult();
                                                        onLoad(snapshot);
                                                        // Only read: closed with no changes.
                                                        if (snapshot != null) {
                                                            client.discardAndClose(snapshot);
                                                        }
                                                    } else {
                                                        if(saveGameListener != null)
                                                        {
                                                            saveGameListener.onSnapshotLoaded(false, null);
                                                        }
                                                    }
                                                }
                                            });
                                    } else {
                                        if(saveGameListener != null)
                                        {
                                            saveGameListener.onSnapshotLoaded(false, null);
                                        }
                                    }
                                }
                            });

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Turns an open result into a single snapshot Task. Without a conflict it wraps the data in an
     * already completed task; with one it keeps the newer of the two versions, calls
     * resolveConflict and feeds that result back into itself with retryCount plus one.
     */
    static Task<Snapshot> processOpenDataOrConflict(
            final SnapshotsClient client,
            SnapshotsClient.DataOrConflict<Snapshot> result,
            final int retryCount) {
        if (!result.isConflict()) {
            TaskCompletionSource<Snapshot> source =
                    new TaskCompletionSource<>();
            source.setResult(result.getData());
            return source.getTask();
        }
        Log.i(TAG, "Open resulted in a conflict! : " + retryCount);

        SnapshotsClient.SnapshotConflict conflict = result.getConflict();
        Snapshot snapshot = conflict.getSnapshot();
        Snapshot conflictSnapshot = conflict.getConflictingSnapshot();

        // Resolve between conflicts using timestamp
        Snapshot resolvedSnapshot;
        // With timestamps 1000 and 2000 the conflicting snapshot (2000) wins; on equal timestamps
        // the base snapshot is kept.
        if (snapshot.getMetadata().getLastModifiedTimestamp()
                < conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
            resolvedSnapshot = conflictSnapshot;
        } else {
            resolvedSnapshot = snapshot;
        }

        return client
                .resolveConflict(conflict.getConflictId(), resolvedSnapshot)
                .continueWithTask(
                        new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>>() {
                            @Override
                            public Task<Snapshot> then(
                                    Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                                    throws Exception {
                                if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
                                    // task.getResult throws if resolveConflict failed, so that
                                    // failure also fails the returned task.
                                    return processOpenDataOrConflict(client, task.getResult(), retryCount+1);
                                } else {
                                    throw new Exception(
                                            "Could not resolve snapshot conflicts");
                                }
                            }
                        });
    }
}
