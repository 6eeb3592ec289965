package jp.valdefen.network;

/**
 * Result of an HttpPostAsyncTask, delivered on the main thread.
 */
public interface HttpRequestListener {
	void onReceiveResponse(HttpPostAsyncTask task, String response);

	void onReceiveError(HttpPostAsyncTask task, Exception exception);
}
