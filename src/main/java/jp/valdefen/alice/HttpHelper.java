/*
 * Keeps two last-boot timestamps read from Config and refreshes the server one in the background
 * from the Date header of an HTTP response. init must run before runDailyPresentChecker, because
 * it stores the Config that the worker thread writes to. init also loads the local (true) and
 * server (false) values into volatile fields so other threads see them. runDailyPresentChecker
 * starts a new thread on each call; that thread issues a GET with Apache's DefaultHttpClient and
 * saves the header value through config.setLastBootTime(false, ...).
 */
package jp.valdefen.alice;

import android.app.Activity;

import java.io.IOException;

import jp.valdefen.config.Config;
import jp.valdefen.util.Util;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpHelper {
	private final static String TAG = "HttpHelper";

	private static final String url = "http://www.google.com";
	
	private static Config config;
	private static Activity activity;
	public static volatile String lastBootTimeLocal;
	public static volatile String lastBootTimeServer;
	
	private static long checkSpan;
	
	public static void init(Activity a, Config c){
		activity = a;
		config = c;
		lastBootTimeLocal = config.getLastBootTime(true);
		lastBootTimeServer = config.getLastBootTime(false);
		// One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
		checkSpan = 24 * 60 * 60 * 1000;
	}
	

	public static void runDailyPresentChecker(){
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpGet request = new HttpGet(url);
				DefaultHttpClient client = new DefaultHttpClient();
				try {	
					String result = client.execute(request, new ResponseHandler<String>() {

						@Override
						public String handleResponse(HttpResponse response)
								throws ClientProtocolException, IOException {
							// レスポンス取得
							if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
								// Non-200 responses and responses without a Date header both yield
								// the "Failed" marker, which the caller filters out.
								return "Failed";
							}
							Header[] headers = response.getAllHeaders();
							for(Header header : headers){
								// The name comparison is exact and case-sensitive, so only a
								// header named exactly "Date" is taken.
								if(header.getName().equals("Date")){
									return header.getValue();
								}
							}
							
							return "Failed";
						}
						
					});

					if(!result.equals("Failed")){
						// Only Config is updated here; the lastBootTimeServer field keeps the
						// value read in init.
						config.setLastBootTime(false, result);
					}
				} catch (ClientProtocolException e) {
					Util.dLog(TAG, e.getMessage());
				} catch (IOException e) {
					Util.dLog(TAG, e.getMessage());
				}finally{
					// Shuts the connection manager down whether the request succeeded or threw, so
					// each thread releases its own client.
					try {
						// 終了処理
						client.getConnectionManager().shutdown();
					} catch (Exception e) {
						Util.dLog(TAG, e.getMessage());
					}
				}
				
			}
		});
		
		thread.start();

	}
	
}
