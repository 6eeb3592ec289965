/*
 * Sends a form POST on a background thread and delivers the outcome to a listener on the main
 * thread. The constructor reads the app config once to set the HTTP app version and build the
 * cookies. execute calls onPreExecute on the caller's thread, then the worker posts back to the
 * main looper, where onPostExecute picks the response or the error callback.
 */
package jp.valdefen.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.valdefen.config.Config;
import jp.valdefen.util.HTTP;

public class HttpPostAsyncTask {
	private HttpRequestListener listener;
	
	private String url;
	private Map<String, String> postData;
	private List<String> cookies;
	private Exception error;
	
	public HttpPostAsyncTask(String url, Map<String, String>postData, Context app) {
		Config config = new Config(app);
		HTTP.setAppVersion(config.getVersionName());
		
		this.url = url;
		this.postData = postData;
		this.cookies = HTTP.createCookies(config); 
	}
	
	public void setListener(HttpRequestListener listener) {
		this.listener = listener;
	}
	
	public void execute() {
		onPreExecute();
		// Each execute call starts its own single-thread executor, which ends after the post.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(new updateTask());
		executor.shutdown();
	}
	
	protected void onPostExecute(String response) {
		if(listener != null) {
			if(error == null) {
				listener.onReceiveResponse(this, response);
			} else {
				listener.onReceiveError(this, error);
			}
		}
	}
	
	protected void onPreExecute() {
	}
	
	private class updateTask implements Runnable {
		String response = null;
		Handler handler = new Handler(Looper.getMainLooper());
		
		public updateTask () {  }
		
		@Override
		public void run() {
			try {
				response = HTTP.post(url, postData, cookies);
				// A null response is turned into an Exception so the listener gets onReceiveError
				// instead of a null response.
				if(response == null) {
					throw(new Exception());
				}
			} catch (Exception e) {
				error = e;
			}
			
			handler.post(new Runnable(){
				@Override
				public void run() {
		        	onPostExecute(response);
				}
			});
		}
	}
}
