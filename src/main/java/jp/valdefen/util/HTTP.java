/*
 * Sends form-encoded POST requests through a blocking HttpURLConnection and builds the cookie list
 * for them. setAppVersion fills a static User-Agent suffix shared by all later posts; until it is
 * called, the agent is just "alice/". A post can block for up to both timeouts, so it must not run
 * on Android's main thread.
 */
package jp.valdefen.util;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.valdefen.config.Config;

public class HTTP {
	/**
	 * 10,000 ms, applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT = 10 * 1000;
	private static String appVersion = "";

	public static void setAppVersion(String version) {
		appVersion = version;
	}

	/**
	 * Two cookies, "apv=<version name>" and "sid=<id>". getSid creates and saves the id on its
	 * first call.
	 */
	public static List<String> createCookies(Config config) {
		List<String> cookies = new ArrayList<>();
		cookies.add("apv=" + config.getVersionName());
		cookies.add("sid=" + config.getSid());
		return cookies;
	}

	/**
	 * Posts the form and returns the response body, or null unless the server answers 200.
	 */
	public static String post(String url, Map<String, String> postData, List<String> cookies) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : postData.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			// Keys and values are URL-encoded, so {"a b": "x&y"} becomes "a+b=x%26y". A null value
			// is sent as the text "null".
			body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			connection.setRequestProperty("User-Agent", "alice/" + appVersion);
			// A null or empty list sends no Cookie header. Entries are joined with "; ", as in
			// "apv=1.0; sid=abc".
			if (cookies != null && !cookies.isEmpty()) {
				connection.setRequestProperty("Cookie", TextUtils.join("; ", cookies));
			}
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			// Any status other than 200 returns null without reading the body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				response.write(buf, 0, n);
			}
			in.close();
			return response.toString("UTF-8");
		} finally {
			// Runs on success, on the null return and when an exception is thrown.
			connection.disconnect();
		}
	}
}
