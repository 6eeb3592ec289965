/*
 * Connects Unity to Google Play Games saved snapshots: save writes a UTF-8 string under a snapshot
 * name, and load reads it back. Both methods return at once. Their boolean only says whether the
 * asynchronous request was started. The real outcome reaches Unity later through UnitySendMessage
 * to the "AppCoreInfoSaveGames" object. The save method sends "ok" or "ng", and load sends the
 * text or an empty string. The same client is used from the background task and from the load
 * callback.
 */
package net.lorvavo.pyramid.appinfo;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class SaveGames {
    public static final String TAG = "PydSaveGames";

    /**
     * セーブ.
     *
     * @param client GoogleApiClient
     * @param name   ファイル名
     * @param data   データ
     * @return 結果
     */
    public static boolean save(final GoogleApiClient client, final String name, final String data) {
        try {
            // Encoding happens before the task starts, so a null string or unsupported charset
            // throws here. Save then returns false and no "save" message is ever sent.
            final byte[] bytes = data.getBytes("UTF-8");
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Boolean doInBackground(final Void... args) {
                    // await blocks, so it must run off the main thread, which is why this is
                    // inside doInBackground. Passing true creates the snapshot if the name does
                    // not exist yet.
                    final Snapshots.OpenSnapshotResult openResult
                            = Games.Snapshots.open(client, name, true).await();
                    boolean result = openResult.getStatus().isSuccess();
                    if (!result) {
                        Log.w(TAG, "Could not open Snapshot for update.");
                        return false;
                    }

                    final Snapshot snapshot = openResult.getSnapshot();

                    final SnapshotContents contents = snapshot.getSnapshotContents();
                    contents.writeBytes(bytes);

                    // EMPTY_CHANGE commits the new bytes without altering the snapshot's metadata.
                    final SnapshotMetadataChange metadataChange = SnapshotMetadataChange.EMPTY_CHANGE;
                    final Snapshots.CommitSnapshotResult commitResult =
                            Games.Snapshots.commitAndClose(client, snapshot, metadataChange).await();
                    result = commitResult.getStatus().isSuccess();
                    if (!result) {
                        Log.w(TAG, "Failed to commit Snapshot.");
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(final Boolean result) {
                    // Runs on the main thread once doInBackground returns, turning the true or
                    // false outcome into "ok" or "ng" for Unity.
                    if (result) {
                        UnityPlayer.UnitySendMessage("AppCoreInfoSaveGames", "save", "ok");
                    } else {
                        UnityPlayer.UnitySendMessage("AppCoreInfoSaveGames", "save", "ng");
                    }
                }

            }.execute();
            // True here means only that the task was queued. A failed open or commit is still
            // reported later as "ng".
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * ロード.
     *
     * @param client GoogleApiClient
     * @param name   ファイル名
     * @return 結果
     */
    public static boolean load(final GoogleApiClient client, final String name) {
        try {
            // Open the existing snapshot without creating it
            Games.Snapshots.open(client, name, false)
                    .setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {

                        @Override
                        public void onResult(final Snapshots.OpenSnapshotResult result) {
                            if (result.getStatus().isSuccess()) {
                                // Starting from an empty array means a failed read still decodes
                                // to "" and is sent to Unity rather than skipped.
                                byte[] bytes = new byte[0];
                                try {
                                    bytes = result.getSnapshot().getSnapshotContents().readFully();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Only read: closed with no changes.
                                Games.Snapshots.discardAndClose(client, result.getSnapshot());
                                try {
                                    UnityPlayer.UnitySendMessage("AppCoreInfoSaveGames", "load", new String(bytes, "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    UnityPlayer.UnitySendMessage("AppCoreInfoSaveGames", "load", "");
                                }
                                return;
                            }
                            // Because open was called with false, a missing snapshot ends up here.
                            // Unity receives the same "" as for an empty save, so the two cases
                            // cannot be told apart.
                            UnityPlayer.UnitySendMessage("AppCoreInfoSaveGames", "load", "");
                        }

                    });
            // As with save, true only means the open request was issued. The callback reports the
            // data later.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
