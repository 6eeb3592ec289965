/*
 * Tests BillingHelper's purchase, restore, pending and error flows against TestStore, which plays
 * the billing client, and Servers, which receives the deposits. setUp resets both and launches the
 * activity, so each test starts with no owned items, no posts and the native complete dialog off.
 * Each flow is started on the Unity thread and followed dialog by dialog with waitShown and tap.
 * Unity messages are checked with heard, which asserts their exact order and then clears them.
 * Deposits the game server received are read back from Servers.gamePosts.
 */
package jp.valdefen.libs.billing;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.android.billingclient.api.TestStore;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.valdefen.alice.StartActivity;
import standin.DeviceRunner;
import standin.Servers;
import standin.TestApp;

@RunWith(DeviceRunner.class)
public class BillingHelperTest {
	private static final String C10 = "jp.valdefen.alice.carat10";
	private static final String C50 = "jp.valdefen.alice.carat50";
	/**
	 * Dialog strings are title and message joined by "/", the form shown() builds.
	 */
	private static final String TERMS = "購入の確認/利用規約に同意のうえ、購入を続けてください。";
	private static final String NOTHING = "購入アイテムの確認/復元が必要なアイテムはありません。";
	private static final String RESTORE = "購入アイテムの復元/受け取りが完了していない購入アイテムがあります。復元しますか？";
	private static final String SERVER_ERROR = "通信エラー/サーバーとの通信に失敗しました。時間をおいて再度お試しください。";
	/**
	 * Deposit result with status 100; END is OnCompletePurchase with an empty argument.
	 */
	private static final String OK100 = "NativeReceiver OnCompletePurchase {\"result\":{\"status\":100}}";
	private static final String END = "NativeReceiver OnCompletePurchase ";
	private static final String BUY = "ShopReceiver buyItem ";
	private static final String RESTORED = "ShopReceiver OnRestoreGoogleItem ";

	private StartActivity activity;

	@Before
	public void setUp() throws Exception {
		Servers.start();
		Servers.gamePosts.clear();
		TestStore.reset();
		// Set in every setUp, so a test that enables the dialog does not carry it into the next
		// test.
		BillingHelper.DisableNativeCompleteDialog();
		activity = TestApp.launch();
	}

	@After
	public void tearDown() {
		// The maintenance flag is static on Servers, so it is turned off here to keep it out of
		// later tests.
		Servers.gameMaintenance = false;
	}

	private static void unity(Runnable call) throws Exception {
		TestApp.onUnityThread(() -> {
			call.run();
			return null;
		});
	}

	/**
	 * getLatestAlertDialog can return a dialog that is already dismissed, so only a dialog still
	 * showing counts.
	 */
	private static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? d : null;
	}

	private static String shown() {
		AlertDialog d = dialog();
		return d == null ? null : shadowOf(d).getTitle() + "/" + shadowOf(d).getMessage();
	}

	private static void waitShown(String dialog) {
		TestApp.waitFor(() -> dialog.equals(shown()));
	}

	/**
	 * Clicks, then idles the looper so the handlers the click posted have run before the next
	 * check.
	 */
	private static void tap(int button) {
		dialog().getButton(button).performClick();
		TestApp.idle();
	}

	/**
	 * Each line gets the "UnitySendMessage " prefix. The wait ends at the expected count, and then
	 * the whole list must match exactly, so extra or reordered messages fail.
	 */
	private static void heard(String... lines) {
		List<String> expected = new ArrayList<>();
		for (String line : lines) {
			expected.add("UnitySendMessage " + line);
		}
		TestApp.waitFor(() -> UnityPlayer.messages.size() >= expected.size());
		assertEquals(expected, new ArrayList<>(UnityPlayer.messages));
		UnityPlayer.messages.clear();
	}

	/** The user buys C10 past the terms dialog; the store ends the flow with the given state. */
	private static void buyC10(int purchaseState) throws Exception {
		// TestStore finishes the next purchase flow with this state; without this call the store
		// does not pay.
		TestStore.buyOnNextFlow(purchaseState);
		unity(() -> BillingHelper.StartBilling(C10, "user1"));
		waitShown(TERMS);
		tap(BUTTON_POSITIVE);
	}

	/** The product of each deposit the game server got, in order. */
	private static List<String> deposited() {
		List<String> products = new ArrayList<>();
		// Every post must be a deposit_ack. The regex keeps the productId value in the signedData
		// text: "productId":"jp.valdefen.alice.carat10" yields jp.valdefen.alice.carat10.
		for (Map<String, String> post : new ArrayList<>(Servers.gamePosts)) {
			assertEquals("/payment/deposit_ack", post.get("path"));
			products.add(post.get("signedData").replaceAll(".*\"productId\":\"([^\"]*)\".*", "$1"));
		}
		return products;
	}

	@Test
	public void initLoadsProductTitles() {
		assertEquals("carat10", BillingHelper.GetProductNameById(C10));
		// Subscription titles load as well; an unknown id gives an empty string.
		assertEquals("vip01.01", BillingHelper.GetProductNameById("jp.valdefen.alice.vip01.01"));
		assertEquals("", BillingHelper.GetProductNameById("jp.valdefen.alice.none"));
	}

	@Test
	public void unpaidStoreEndsEachTermsChoiceAsCancel() throws Exception {
		unity(() -> BillingHelper.StartBilling(C10, "user1"));
		waitShown(TERMS);
		tap(BUTTON_POSITIVE);
		// With nothing queued in TestStore, accepting the terms ends in the cancel dialog.
		waitShown("Cancel/購入をキャンセルしました。");
		heard(BUY, END);

		unity(() -> BillingHelper.StartBilling(C50, "user1"));
		waitShown(TERMS);
		// The neutral button opens the terms page in a browser with ACTION_VIEW and ends the flow.
		tap(BUTTON_NEUTRAL);
		heard(BUY, END);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://s.example/terms/alice.html", browser.getDataString());

		unity(() -> BillingHelper.StartBilling(C10, "user1"));
		waitShown(TERMS);
		tap(BUTTON_NEGATIVE);
		heard(BUY, END);

		unity(() -> BillingHelper.StartBilling(C10, "user1"));
		waitShown(TERMS);
		// Closing the dialog without a button ends the flow the same way.
		dialog().cancel();
		TestApp.idle();
		heard(BUY, END);

		unity(() -> BillingHelper.StartBilling("jp.valdefen.alice.none", "user1"));
		waitShown("アイテムを購入できません/選択されたアイテムは無効です。\n別の種類のアイテムを選択してください。");
		// For an invalid product END arrives while the dialog is still showing, and BUY only after
		// the tap, the reverse of the terms paths.
		heard(END);
		tap(BUTTON_POSITIVE);
		heard(BUY);
		assertTrue(Servers.gamePosts.isEmpty());
	}

	@Test
	public void paidPurchaseIsDepositedConsumedAndReported() throws Exception {
		buyC10(PurchaseState.PURCHASED);
		// A paid purchase gives BUY, one deposit result with status 100, then END.
		heard(BUY, OK100, END);
		Map<String, String> post = Servers.gamePosts.get(0);
		assertEquals(Arrays.asList(C10), deposited());
		// The deposit carries the account id given to StartBilling, the activity's sid as
		// mainToken and iabver "3".
		assertTrue(post.get("signedData").contains("\"obfuscatedAccountId\":\"user1\""));
		assertEquals(activity.getSid(), post.get("mainToken"));
		assertEquals("3", post.get("iabver"));

		// With the complete dialog on, a plain purchase needs no dialog and still reaches Unity.
		BillingHelper.EnableNativeCompleteDialog();
		buyC10(PurchaseState.PURCHASED);
		// With the complete dialog on, the order changes to OK100, END, BUY.
		heard(OK100, END, BUY);

		// Consumed: nothing is left to restore.
		unity(() -> BillingHelper.CheckInventory(false));
		waitShown(NOTHING);
	}

	@Test
	public void restoreDepositsOwnedItemsInTurnThenFindsNothing() throws Exception {
		// Two in-app items and one subscription are owned, yet only the in-app items are
		// deposited, C10 then C50.
		TestStore.addOwned(ProductType.INAPP, C10, PurchaseState.PURCHASED);
		TestStore.addOwned(ProductType.INAPP, C50, PurchaseState.PURCHASED);
		TestStore.addOwned(ProductType.SUBS, "jp.valdefen.alice.vip01.01", PurchaseState.PURCHASED);
		BillingHelper.EnableNativeCompleteDialog();
		unity(() -> BillingHelper.CheckInventory(false));
		waitShown(RESTORE);
		tap(BUTTON_POSITIVE);
		waitShown("購入アイテムの確認/アイテムを受け取りました。");
		// RestoreMode comes first, then one status-100 result for each deposited item, then END.
		heard("NativeReceiver OnCompletePurchase RestoreMode", OK100, OK100, END);
		assertEquals(Arrays.asList(C10, C50), deposited());
		tap(BUTTON_POSITIVE);
		heard(RESTORED);

		unity(() -> BillingHelper.CheckInventory(false));
		waitShown(NOTHING);
		tap(BUTTON_POSITIVE);
		// With nothing to restore, END comes before RESTORED, which is sent after the tap.
		heard(END, RESTORED);
	}

	@Test
	public void storedUndepositedPurchasesArePostedAfterTheRecoveryDialog() throws Exception {
		// Entries in "depohelper" are keyed by order id and hold the signature and the original
		// purchase JSON.
		SharedPreferences depo = activity.getSharedPreferences("depohelper", Context.MODE_PRIVATE);
		depo.edit().putString("GPA.1", "{\"signature\":\"s1\",\"orgjson\":\"{\\\"orderId\\\":\\\"GPA.1\\\","
				+ "\\\"productId\\\":\\\"" + C50 + "\\\",\\\"purchaseToken\\\":\\\"t1\\\"}\"}")
				// No purchase token: the server can't read it (101).
				.putString("GPA.2", "{\"signature\":\"s2\",\"orgjson\":\"{\\\"orderId\\\":\\\"GPA.2\\\","
						+ "\\\"productId\\\":\\\"" + C10 + "\\\"}\"}")
				.commit();
		// The stored entries are found before the terms step, so StartBilling shows the restore
		// dialog instead.
		unity(() -> BillingHelper.StartBilling(C10, "user1"));
		waitShown(RESTORE);
		tap(BUTTON_POSITIVE);
		// The six messages may come in any order, so each is checked with contains rather than by
		// position.
		TestApp.waitFor(() -> UnityPlayer.messages.size() == 6);
		assertTrue(UnityPlayer.messages.contains("UnitySendMessage " + RESTORED + C50));
		assertTrue(UnityPlayer.messages.contains("UnitySendMessage " + RESTORED));
		assertTrue(UnityPlayer.messages.contains("UnitySendMessage " + OK100));
		assertTrue(UnityPlayer.messages.contains("UnitySendMessage NativeReceiver OnCompletePurchase {\"result\":{\"status\":101}}"));
		assertEquals(2, Servers.gamePosts.size());
		// Both entries are removed, the one the server answered with 101 as well.
		assertTrue(depo.getAll().isEmpty());
	}

	@Test
	public void promotionCheckDepositsNoOrdinaryItem() throws Exception {
		TestStore.addOwned(ProductType.INAPP, C10, PurchaseState.PURCHASED);
		TestStore.addOwned(ProductType.INAPP, "jp.valdefen.alice.promo1", PurchaseState.PURCHASED);
		// An ordinary owned item is not posted by the promotion check; only RestoreMode and END
		// reach Unity.
		unity(BillingHelper::CheckAndGivePromotionItems);
		heard("NativeReceiver OnCompletePurchase RestoreMode", END);
		assertTrue(Servers.gamePosts.isEmpty());
	}

	@Test
	public void pendingPurchaseSwitchesUnityToPendingMode() throws Exception {
		buyC10(PurchaseState.PENDING);
		// A pending purchase sends only PendingMode and sets both pending flags, with no deposit.
		heard("NativeReceiver OnCompletePurchase PendingMode");
		assertTrue(BillingHelper.GetPendingState());
		assertTrue(BillingHelper.GetPendingChecked());
		assertTrue(Servers.gamePosts.isEmpty());

		// With the pending purchase gone from the store, CheckPending clears the pending state but
		// leaves the checked flag set.
		TestStore.reset();
		unity(BillingHelper::CheckPending);
		TestApp.waitFor(() -> !BillingHelper.GetPendingState());
		assertTrue(BillingHelper.GetPendingChecked());
	}

	@Test
	public void secondFlowWhileOneRunsIsRefusedAndResetEndsIt() throws Exception {
		assertEquals("", BillingHelper.GetPurchaseType());
		unity(() -> BillingHelper.StartBilling(C10, "user1"));
		waitShown(TERMS);
		AlertDialog terms = dialog();
		unity(() -> BillingHelper.StartBilling(C50, "user1"));
		// A second StartBilling while the terms dialog is up fails with -4, and tapping OK closes
		// the terms dialog too.
		waitShown("エラー/エラーが発生しました(-4)");
		tap(BUTTON_POSITIVE);
		assertFalse(terms.isShowing());
		heard(END, BUY);

		unity(() -> BillingHelper.StartBilling(C10, "user1"));
		waitShown(TERMS);
		// resetRunning closes the open dialog and sends only END, with no BUY.
		unity(BillingHelper::resetRunning);
		TestApp.idle();
		assertEquals(null, shown());
		heard(END);
	}

	@Test
	public void purchaseStaysOwnedWhenTheServerRefusesOrTheConsumeFails() throws Exception {
		Servers.gameMaintenance = true;
		buyC10(PurchaseState.PURCHASED);
		// In maintenance the server refuses the deposit, so the server error is shown and the item
		// stays owned.
		waitShown(SERVER_ERROR);
		tap(BUTTON_POSITIVE);
		heard(END, BUY);

		Servers.gameMaintenance = false;
		// The deposit now succeeds but the consume fails, so the server error is shown again and
		// the item is still owned.
		TestStore.failNextConsume(BillingResponseCode.ERROR);
		unity(() -> BillingHelper.CheckInventory(false));
		waitShown(RESTORE);
		tap(BUTTON_POSITIVE);
		waitShown(SERVER_ERROR);
		heard("NativeReceiver OnCompletePurchase RestoreMode");
		tap(BUTTON_POSITIVE);
		heard(END);

		unity(() -> BillingHelper.CheckInventory(false));
		waitShown(RESTORE);
		// Both attempts reached the server as deposits of C10, and the item is still offered for
		// restore.
		assertEquals(Arrays.asList(C10, C10), deposited());
	}

	@Test
	public void failedPurchaseQueryShowsTheApiError() throws Exception {
		TestStore.failNextQuery(BillingResponseCode.SERVICE_UNAVAILABLE);
		unity(() -> BillingHelper.StartBilling(C10, "user1"));
		// SERVICE_UNAVAILABLE, response code 2, is shown as "api:2".
		waitShown("エラー/エラーが発生しました(api:2)");
		heard(END);
		tap(BUTTON_POSITIVE);
		heard(BUY);

		TestStore.addOwned(ProductType.INAPP, C10, PurchaseState.PENDING);
		TestStore.failNextQuery(BillingResponseCode.SERVICE_UNAVAILABLE);
		// When the query fails, CheckPending sends END and leaves the pending state false, even
		// though a pending item is owned.
		unity(BillingHelper::CheckPending);
		heard(END);
		assertFalse(BillingHelper.GetPendingState());
	}
}
