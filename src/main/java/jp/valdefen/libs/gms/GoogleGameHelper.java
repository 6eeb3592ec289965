/*
 * Wraps the Play Games sign-in client for one Activity. Sign-in is first tried silently and falls
 * back to the interactive signIn flow. Each result goes through onConnected or onDisconnected,
 * which set the cached isSignedIn flag and create or drop the achievements, snapshots and players
 * clients. Public operations call isSignedIn(), which returns the cached flag and starts a fresh
 * asynchronous check. They then need the matching client to be non-null, and report their outcomes
 * through GoogleGameHelperListener.
 */
package jp.valdefen.libs.gms;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jp.valdefen.alice.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play Games Helper
 * - サインイン
 * - 実績解除
 * - スナップショットのインターフェィス
 * を提供します。
 */
public class GoogleGameHelper {
	/** ログのタグ */
	private final static String TAG = "GoogleSignInHelpler";

	// Request Codes
	/** 達成状況の問い合わせ要求コード */
	private static final int REQUEST_CODE_SHOW_INTENT = 1000;
	/** サインインダイアログ要求コード */
	private static final int REQUEST_CODE_SIGNIN = 1001;

	/**
	 * Only the sign-in client is created in the constructor; the other clients and the player id
	 * stay null until onConnected runs.
	 */
	private GamesSignInClient mGamesSignInClient = null;
	private AchievementsClient mAchievementsClient = null;
	private SnapshotsClient mSnapshotsClient = null;
	private PlayersClient mPlayersClient = null;
	private String mCurrentPlayerId = null;
	private Activity mActivity;

	private GoogleGameHelperListener mListener;
	private boolean isSignedIn;
	/**
	 * Raised while a silent sign-in waits for its answer and cleared by whichever comes first, the
	 * result callback or the wait's failure, so only one of them reports. It is volatile because
	 * the callback and the waiting code can run on different threads.
	 */
	private volatile boolean isSignInSilentlyRunning;

	public GoogleGameHelper(Activity activity, GoogleGameHelperListener listener) {
		this.mActivity = activity;
		this.mListener = listener;

		isSignInSilentlyRunning = false;

		mGamesSignInClient = PlayGames.getGamesSignInClient(mActivity);
	}

	/**
	 * サインイン状態を確認し、接続状態を更新する
	 */
	private void checkIfAutomaticallySignedIn() {
		// The result arrives asynchronously; until this callback runs, isSignedIn keeps the last
		// check's or sign-in's answer.
		mGamesSignInClient.isAuthenticated().addOnCompleteListener(isAuthenticatedTask -> {
			// A failed check counts as a negative answer. Neither branch calls the listener; only
			// the flag and the clients change.
			if (isAuthenticatedTask.isSuccessful() && isAuthenticatedTask.getResult().isAuthenticated()) {
                Log.d(TAG, "checkIfAutomaticallySignedIn(): ok");
				isSignedIn = true;
                onConnected();
			} else {
                Log.d(TAG, "checkIfAutomaticallySignedIn(): ng");
                isSignedIn = false;
                onDisconnected();
			}
		});
	}

	/**
	 * Returns the value cached by an earlier check or sign-in. The check started here completes
	 * later, so the first call after construction returns false.
	 */
	public boolean isSignedIn() {
		checkIfAutomaticallySignedIn();
		return this.isSignedIn;
	}

	/**
	 * サインインインテントを発行する
	 */
	public void startSignInIntent() {
		Log.d(TAG, "startSignInIntent()");
		// The listener hears the result only after onConnected or onDisconnected has updated the
		// flag and clients.
		mGamesSignInClient.signIn().addOnCompleteListener(task -> {
			if (task.isSuccessful() && task.getResult().isAuthenticated()) {
			    Log.d(TAG, "startSignInIntent(): ok");
				onConnected();
				// Continue with sign-in success
				if (mListener != null) {
					mListener.onSignInSucceeded();
				}
			} else {
                Log.d(TAG, "startSignInIntent(): ng");
                onDisconnected();
                // Continue with sign-in fail
                if (mListener != null) {
                    mListener.onSignInFailed(true, false);
                }
			}
		});
	}

	/**
	 * サインインを試みる
	 */
	public void signInSilently() {
		Log.d(TAG, "signInSilently()");

		isSignInSilentlyRunning = true;
		try {
			// isAuthenticatedの結果によって切り替え
			Tasks.await(mGamesSignInClient.isAuthenticated().addOnCompleteListener(task -> {
				boolean isAuthenticated = task.isSuccessful() && task.getResult().isAuthenticated();

				// A wait that timed out has already reported the failure.
				if (!isSignInSilentlyRunning) {
					return;
				}
				isSignInSilentlyRunning = false;

				if (!isAuthenticated) {
					Log.d(TAG, "sgignInSilently(): failure");
					startSignInIntent();
				} else {
					Log.d(TAG, "signInSilently(): success");
					onConnected();
					if (mListener != null) {
						mListener.onSignInSucceeded();
					}
				}
			}), 500, TimeUnit.MILLISECONDS);
		} catch (ExecutionException | InterruptedException | TimeoutException e) {
				// Failure
			isSignInSilentlyRunning = false;
			Log.d(TAG, "sgignInSilently(): timeout");
			onDisconnected();
			if (mListener != null) {
				mListener.onSignInFailed(true, false);
			}
		} catch (IllegalStateException e) {
				// Tasks.await called on the main thread
		}

		// This check also runs after the main-thread IllegalStateException. In that case the flag
		// stays raised until the listener clears it, so onResume may start another silent sign-in
		// in between.
		checkIfAutomaticallySignedIn();
	}

	/**
	 * 現在のプレイヤーIDを取得する
	 * @return 現在のプレイヤーID、サインインしていない場合はnull
	 */
	public String getCurrentPlayerId() {
		// The player id is fetched asynchronously by onConnected, so this can return null just
		// after sign-in succeeds.
		if (!isSignedIn()) {
			Log.e(TAG, "can't get current player id, please signin first.");
			return null;
		}

		return this.mCurrentPlayerId;
	}

	/**
	 * Runs on every positive check, so repeated isSignedIn() calls recreate the clients and fetch
	 * the player id again.
	 */
	private void onConnected() {
		Log.d(TAG, "onConnected(): connected to Google APIs");
		isSignedIn = true;
        try {
            mAchievementsClient = PlayGames.getAchievementsClient(mActivity);
            mSnapshotsClient = PlayGames.getSnapshotsClient(mActivity);
            mPlayersClient = PlayGames.getPlayersClient(mActivity);
            // Passing mActivity scopes the callback to the activity, so a result arriving after
            // the activity stops is dropped and mCurrentPlayerId keeps its value.
            mPlayersClient.getCurrentPlayerId().addOnCompleteListener(mActivity, new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful()) {
                        mCurrentPlayerId = task.getResult();
                    }
                }
            });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 処理結果を取得する
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the sign-in request code is handled here; other codes, such as the achievements
		// screen's, just trigger a fresh check.
		if(requestCode == REQUEST_CODE_SIGNIN)
		{
		    Task<AuthenticationResult> task = mGamesSignInClient.signIn();
			Log.d(TAG, "onActivityResult: " + requestCode);

			try {
			    // ApiExceptionを投げる
                AuthenticationResult result = task.getResult(ApiException.class);
                // Success notifies the listener before onConnected creates the clients, the
                // reverse of the order in startSignInIntent.
                if (task.isSuccessful() && result.isAuthenticated()) {
                    if (mListener != null) {
                        mListener.onSignInSucceeded();
                    }
                    onConnected();
                } else {
                    if (mListener != null) {
                        mListener.onSignInFailed(true, false);
                    }
                    onDisconnected();
                }
			} catch (ApiException e) {
				String message = e.getMessage();
				if (message == null || message.isEmpty()) {
					message = mActivity.getString(R.string.signin_other_error);
				}
				handleException(e, message);

				if (mListener != null) {
					mListener.onSignInFailed(true, false);
				}

				onDisconnected();
			}
		}

		checkIfAutomaticallySignedIn();
	}

	/**
	 * With the achievements and snapshots clients cleared, the guarded operations return early
	 * until the next onConnected.
	 */
	private void onDisconnected() {
		Log.d(TAG, "onDisconnected()");
		isSignedIn = false;

		this.mAchievementsClient = null;
		this.mSnapshotsClient = null;
		this.mCurrentPlayerId = null;
	}

	private void handleException(final Exception exception, final String details) {
		Log.e(TAG, "handleException: ", exception);
	}

	public void showAchievementList() {
		if (!isSignedIn()) {
			Log.e(TAG, "can't show achievement list, please signin first.");
			return;
		}

		if (mAchievementsClient == null) {
			Log.e(TAG, "showAchievementList. mAchievementsClient is null.");
			return;
		}

		// The achievements screen is started for result, so its return arrives in onActivityResult
		// with REQUEST_CODE_SHOW_INTENT.
		mAchievementsClient.getAchievementsIntent()
				.addOnCompleteListener(new OnCompleteListener<Intent>() {
					@Override
					public void onComplete(Task<Intent> task) {
						if (task.isSuccessful()) {
							mActivity.startActivityForResult(task.getResult(), REQUEST_CODE_SHOW_INTENT);
						} else {
							Exception e = task.getException();
							handleException(e, mActivity.getString(R.string.achievements_exception));
						}
					}
				});
	}

	public void unlockAchievement(final String achievementId) {
		if (!isSignedIn()) {
			Log.e(TAG, "can't unlock, please signin first.");
			return;
		}

		if (mAchievementsClient == null) {
			Log.e(TAG, "unlockAchievement. mAchievementsClient is null.");
			return;
		}

		// The activity-scoped listener passes the server's answer to onAchievementUnlocked under
		// the same id.
		mAchievementsClient.unlockImmediate(achievementId)
				.addOnCompleteListener(mActivity, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(final Task<Void> task) {
						if (mListener != null) {
							mListener.onAchievementUnlocked(achievementId, task.isSuccessful());
						}
					}
				});
	}

	/**
	 * 乖離が生じた場合のために、GMS上の解除済み実績と比較して、足りないものを補う
	 * @param ids 解除済みであるべき実績IDのリスト
	 */
	public void syncUnlockedAchievements(final List<String> ids) {
		if (!isSignedIn()) {
			Log.e(TAG, "can't unlock, please signin first.");
			return;
		}

		if (mAchievementsClient == null) {
			Log.e(TAG, "syncAchievements. mAchievementsClient is null.");
			return;
		}

		// Passing false lets the load answer from cached data instead of forcing a reload from the
		// server.
		mAchievementsClient.load(false)
				.addOnCompleteListener(mActivity, new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
					@Override
					public void onComplete(Task<AnnotatedData<AchievementBuffer>> task) {
						if (task.isSuccessful()) {
							// GMS側の解除済み実績を取得
							List<String> unlockedIds = new ArrayList<>();
							AchievementBuffer buffer = task.getResult().get();
							for (Achievement achievement : buffer) {
								String achievementId = achievement.getAchievementId();
								if (achievement.getState() == Achievement.STATE_UNLOCKED) {
									unlockedIds.add(achievementId);
								}
							}
							// The buffer is released once the unlocked ids are copied, since the
							// loop below needs only the strings.
							buffer.release();

							// 未解除のものを解除
							JSONArray array = new JSONArray();
							// Each wanted id missing on the server is unlocked without waiting and
							// reported. For ids [a, b, c] with only a unlocked, b and c are
							// unlocked and the listener gets {"achievementIds":["b","c"]}. A
							// duplicated id is unlocked and listed twice, and an empty list still
							// reports success with an empty array.
							for (String id : ids) {
								if (!unlockedIds.contains(id)) {
									mAchievementsClient.unlock(id);
									array.put(id);
								}
							}

							JSONObject jsonObj = new JSONObject();
							try {
								jsonObj.put("achievementIds", array);
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// リスナに通知
							if (mListener != null) {
								mListener.onUnlockedAchievementSynced(true, jsonObj.toString());
							}
						} else {
							// 失敗通知
							if (mListener != null) {
								mListener.onUnlockedAchievementSynced(false, null);
							}
						}
					}
				});
	}

	public SnapshotsClient getSnapshotsClient() {
		return this.mSnapshotsClient;
	}

	/**
	 * Returns false when signed out or when the snapshots client is missing; otherwise it returns
	 * whatever SaveGames.load gives for this client and file name.
	 */
	public boolean loadSnapShot(final String fileName) {
		if (!isSignedIn()) {
			Log.e(TAG, "can't unlock, please signin first.");
			return false;
		}

		if (mSnapshotsClient == null) {
			Log.e(TAG, "loadSnapShot. mSnapshotsClient is null.");
			return false;
		}

		return SaveGames.load(mSnapshotsClient, fileName);
	}

	/**
	 * Same guards as loadSnapShot; the JSON text goes to SaveGames.save unchanged.
	 */
	public boolean saveSnapShot(final String fileName, final String jsonData) {
		if (!isSignedIn()) {
			Log.e(TAG, "can't unlock, please signin first.");
			return false;
		}

		if (mSnapshotsClient == null) {
			Log.e(TAG, "loadSnapShot. mSnapshotsClient is null.");
			return false;
		}

		return SaveGames.save(mSnapshotsClient, fileName, jsonData);
	}

	public void onStart() {
	}

	/**
	 * A silent sign-in still marked running, such as one left by the main-thread case, is started
	 * again when the activity resumes.
	 */
	public void onResume() {
		Log.d(TAG, "isSignInSilentlyRunning: " + (isSignInSilentlyRunning ? "true" : "false"));
		if (isSignInSilentlyRunning) {
			signInSilently();
		}
	}
}
