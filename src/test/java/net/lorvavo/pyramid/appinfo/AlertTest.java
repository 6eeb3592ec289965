/*
 * Shows native alert dialogs from a thread of Unity's own, clicks their buttons, and checks that
 * each answer reaches Unity as a message, while close only dismisses.
 */
package net.lorvavo.pyramid.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.DeviceRunner;
import standin.TestApp;

@RunWith(DeviceRunner.class)
public class AlertTest {
	@Test
	public void answersGoToUnityAndCloseDismisses() throws Exception {
		TestApp.launch();
		// show returns true, but the dialog appears only after the main looper is drained.
		assertTrue(TestApp.onUnityThread(() -> Alert.show("Title", "Sure?", "Yes", "No")));
		TestApp.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sure?", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestApp.waitForUnity("AppCoreInfoAlert resv false");
		// Answering also dismisses the dialog.
		assertFalse(dialog.isShowing());

		// One button: no negative one; the positive answers true.
		TestApp.onUnityThread(() -> Alert.show("Title", "Done", "OK", ""));
		TestApp.idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.waitForUnity("AppCoreInfoAlert resv true");

		TestApp.onUnityThread(() -> Alert.show("Title", "Later", "OK", "No"));
		TestApp.idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		Alert.close();
		assertFalse(dialog.isShowing());
		// Messages are not cleared between the three dialogs, so two means both clicks were heard
		// and close sent nothing.
		assertEquals(2, UnityPlayer.messages.size());
	}
}
