/*
 * Shows the date dialog as Unity would and checks what Unity is sent for each way of closing it.
 * show opens the dialog, drains the looper and takes the framework DatePicker out of the dialog's
 * custom view. Both decide and cancel report the picker's current date as yyyy-MM-dd.
 */
package net.lorvavo.pyramid.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import standin.DeviceRunner;
import standin.TestApp;

@RunWith(DeviceRunner.class)
public class DatePickerTest {
	private static android.widget.DatePicker show() throws Exception {
		assertTrue(TestApp.onUnityThread(() -> DatePicker.show("Birthday", "OK", "Cancel")));
		TestApp.idle();
		ViewGroup custom = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom);
		return (android.widget.DatePicker) custom.getChildAt(0);
	}

	@Test
	public void pickedDateGoesToUnityWithinLimits() throws Exception {
		TestApp.launch();
		android.widget.DatePicker picker = show();
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		assertEquals("1900-01-01", day.format(new Date(picker.getMinDate())));
		// The last selectable day is 31 December of the year before the current one.
		assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 1) + "-12-31", day.format(new Date(picker.getMaxDate())));
		picker.updateDate(2003, Calendar.FEBRUARY, 9);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.waitForUnity("AppCoreInfoDatePicker decide 2003-02-09");

		show();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Cancelling an untouched picker reports 1995-01-01, the date the picker starts at.
		TestApp.waitForUnity("AppCoreInfoDatePicker cancel 1995-01-01");

		// The back key answers as the cancel button.
		show().updateDate(2001, Calendar.MAY, 5);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		TestApp.waitForUnity("AppCoreInfoDatePicker cancel 2001-05-05");
		// Cancelling also clears the stored dialog reference.
		assertNull(DatePicker.dialog_g);

		show();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// close dismisses a dialog that is still on screen.
		DatePicker.close();
		assertFalse(dialog.isShowing());
	}
}
