/*
 * Checks how SNS shares a message and an image. With no share targets it reports cancel. With
 * targets present it starts a chooser or a direct intent and reports success, or reports error for
 * a file the app's FileProvider cannot serve. shareTarget registers an activity that accepts image
 * and text sends, and each result is awaited and then cleared.
 */
package net.lorvavo.pyramid.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcelable;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

import jp.valdefen.alice.StartActivity;
import standin.DeviceRunner;
import standin.TestApp;

@RunWith(DeviceRunner.class)
public class SNSTest {
	private static void shareTarget(ShadowPackageManager pm, String pkg, String cls) throws Exception {
		ComponentName name = new ComponentName(pkg, cls);
		pm.addActivityIfNotPresent(name);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		filter.addDataType("text/plain");
		pm.addIntentFilterForActivity(name, filter);
	}

	private static void posted(String result) {
		TestApp.waitForUnity("AppCoreInfoSNS " + result + " ");
		UnityPlayer.messages.clear();
	}

	@Test
	public void sharesOnlyToKnownTargetsThroughTheFileProvider() throws Exception {
		StartActivity activity = TestApp.launch();
		// The file lies under the app's files folder, which the provider exposes under the files
		// path.
		String image = new File(activity.getFilesDir(), "shot.png").getPath();
		SNS.postSNS("Cleared!", "alice", image);
		posted("cancel");
		SNS.postTwitter("Cleared!", "");
		posted("cancel");

		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		shareTarget(pm, "com.twitter.android", "com.twitter.composer.ComposerActivity");
		shareTarget(pm, "com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
		// This app accepts the same sends but is not one of the known targets, so it must be left
		// out.
		shareTarget(pm, "com.example.notes", "com.example.notes.ShareActivity");
		SNS.postSNS("Cleared!", "alice", image);
		posted("success");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent twitter = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.twitter.android", twitter.getComponent().getPackageName());
		// The main target gets the message, a line separator, and then the tag with a leading #.
		assertEquals("Cleared!" + System.lineSeparator() + "#alice", twitter.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.parse("content://jp.valdefen.alice.fileprovider/files/shot.png"),
				twitter.getParcelableExtra(Intent.EXTRA_STREAM));
		Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		// Only the other known target is offered here; the unrelated app is not.
		assertEquals(1, others.length);
		Intent facebook = (Intent) others[0];
		assertEquals("com.facebook.katana", facebook.getComponent().getPackageName());
		// That second target gets the message alone, without the tag.
		assertEquals("Cleared!", facebook.getStringExtra(Intent.EXTRA_TEXT));

		// Text only: no stream.
		SNS.postSNS("Cleared!", "", "");
		posted("success");
		assertNull(((Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
				.getParcelableExtra(Intent.EXTRA_STREAM));

		SNS.postTwitter("Cleared!", image);
		posted("success");
		Intent post = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.twitter.composer.ComposerActivity", post.getComponent().getClassName());
		// postTwitter sends straight to the composer activity with no chooser, typed as image/png
		// for the png file.
		assertEquals("image/png", post.getType());

		// A file outside the provider's paths.
		SNS.postSNS("Cleared!", "alice", "/sdcard/DCIM/shot.jpg");
		posted("error");
	}
}
