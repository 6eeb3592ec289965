/*
 * Drives HttpPostAsyncTask against the local test servers. post runs one task with a form and
 * waits until its listener reports either a response body or an exception. The test then checks
 * the body, what the server recorded, and that a non-200 reply becomes an error.
 */
package jp.valdefen.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.valdefen.alice.NetworkHelper;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.DeviceRunner;
import standin.Servers;
import standin.TestApp;

@RunWith(DeviceRunner.class)
public class HttpPostAsyncTaskTest {
	/**
	 * Slot 0 holds the response text and slot 1 the exception; post resets both so that waitFor
	 * cannot see the previous request's result.
	 */
	private final Object[] result = new Object[2];

	private void post(String url, Map<String, String> form) {
		result[0] = result[1] = null;
		HttpPostAsyncTask task = new HttpPostAsyncTask(url, form, TestApp.app());
		task.setListener(new HttpRequestListener() {
			@Override
			public void onReceiveResponse(HttpPostAsyncTask task, String response) {
				result[0] = response;
			}

			@Override
			public void onReceiveError(HttpPostAsyncTask task, Exception exception) {
				result[1] = exception;
			}
		});
		task.execute();
		TestApp.waitFor(() -> result[0] != null || result[1] != null);
	}

	@Test
	public void postsToTheGameServerAndReportsNon200AsError() throws Exception {
		Servers.start();
		TestApp.launch();
		// Cleared after launch, so index 0 can only be the deposit post below.
		Servers.gamePosts.clear();
		Map<String, String> form = new LinkedHashMap<>();
		form.put("signedData", "{\"orderId\":\"GPA.1\",\"productId\":\"jp.valdefen.alice.carat10\",\"purchaseToken\":\"t\"}");
		post(NetworkHelper.getUrlForDepositWithAck(), form);
		assertEquals("{\"result\":{\"status\":100}}", result[0]);
		assertEquals("/payment/deposit_ack", Servers.gamePosts.get(0).get("path"));
		assertEquals(form.get("signedData"), Servers.gamePosts.get(0).get("signedData"));
		form.put("signedData", "not a purchase");
		post(NetworkHelper.getUrlForPromotion(), form);
		assertEquals("{\"result\":{\"status\":101}}", result[0]);

		// Renaming the point path gives one the server does not handle, so no body arrives and the
		// error is exactly Exception, not a subclass.
		post(NetworkHelper.getUrlForPoint().replace("point", "nothing"), form);
		assertNull(result[0]);
		assertEquals(Exception.class, result[1].getClass());
	}
}
