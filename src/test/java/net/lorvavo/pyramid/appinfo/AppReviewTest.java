/*
 * Walks one review-prompt state through its conditions and answers. ask clears Unity's messages
 * and the last dialog, then calls the conditional opener with a minimum launch count and a number
 * of remind days; each outcome comes back as an onClickDialogButton number. The stored answer
 * persists from one ask to the next, so the order of steps matters, and an answer of 4 comes back
 * whenever no dialog is shown.
 */
package net.lorvavo.pyramid.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.DeviceRunner;
import standin.TestApp;

@RunWith(DeviceRunner.class)
public class AppReviewTest {
	/** Asks with the given minimum launches and remind days; returns the dialog shown, if any. */
	private static AlertDialog ask(int launches, int remindDays) throws Exception {
		UnityPlayer.messages.clear();
		// Reset so that a dialog left over from an earlier ask is not returned again.
		ShadowAlertDialog.reset();
		assertTrue(TestApp.onUnityThread(() -> AppReview.openReviewDialogIfMeetsConditions(
				0, launches, remindDays, "jp.valdefen.alice", "Enjoying it?", "Review us", "R", "C", "L")));
		TestApp.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void answered(int state) {
		TestApp.waitForUnity("AppCoreInfoAppReview onClickDialogButton " + state);
	}

	@Test
	public void conditionsAnswersAndStoredState() throws Exception {
		TestApp.launch();
		ask(1, 0);
		answered(4); // never initialized: no install date, no launch
		AppReview.initialize();
		ask(2, 0);
		answered(4); // one launch of two
		AlertDialog dialog = ask(1, 0);
		assertEquals("Review us", shadowOf(dialog).getMessage());
		assertEquals("R C L", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " "
				+ dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + " " + dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		// Neutral, the third label, means remind later and answers 1; the back key further down
		// gives the same answer.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		answered(1);
		ask(1, 1);
		answered(4); // reminded less than a day ago
		dialog = ask(1, 0);
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		answered(1);
		// Positive answers 2 and opens the store page for the given package, and afterwards the
		// prompt answers 5 instead of showing.
		ask(1, 0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		answered(2);
		Intent store = shadowOf(TestApp.app()).getNextStartedActivity();
		assertEquals("market://details?id=jp.valdefen.alice", store.getDataString());
		ask(1, 0);
		answered(5);

		AppReview.resetAgreeState();
		assertEquals(0, AppReview.getAgreeState());
		// The unconditional opener shows the dialog straight away; declining answers 3, and that
		// answer is stored as the agree state.
		TestApp.onUnityThread(() -> AppReview.openReviewDialog("x", "", "Review us", "R", "C", "L"));
		TestApp.idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("C", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		answered(3);
		assertEquals(3, AppReview.getAgreeState());

		AppReview.clearLocalData();
		assertEquals(0, AppReview.getAgreeState());
		ask(0, 0);
		answered(4); // install date gone
	}
}
