/*
 * Checks that saved-game calls reach Unity's listener as text lines. Each test registers a
 * listener that records every callback, signs in through the plugin, then saves and loads named
 * snapshots and waits for the matching line. Waiting clears the record, so each expectation is
 * matched only against callbacks that arrived after the previous one.
 */
package jp.valdefen.libs.gms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import jp.valdefen.alice.GooglePlayGamesPlugin;
import jp.valdefen.alice.StartActivity;
import standin.DeviceRunner;
import standin.TestApp;

@RunWith(DeviceRunner.class)
public class SaveGamesTest {
    /** What Unity's listener heard, one entry a call. */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void listen() {
        SaveGames.setListener(new SaveGames.SaveGameListener() {
            @Override
            public void onSnapshotLoaded(boolean status, String data) {
                heard.add("loaded " + status + " " + data);
            }

            @Override
            public void onSnapshotSaved(boolean status) {
                heard.add("saved " + status);
            }
        });
    }

    /**
     * Returns the activity's helper only after Unity has been told that sign-in succeeded, so the
     * saves and loads that follow run signed in.
     */
    private static GoogleGameHelper signedIn(StartActivity a) {
        GooglePlayGamesPlugin.signin(a);
        TestApp.waitForUnity("NativeReceiver OnSignInSucceeded ");
        return a.mGoogleGameHelper;
    }

    private void hear(String what) {
        TestApp.waitFor(() -> heard.contains(what));
        // Clearing here stops a later hear from matching the same line again, as with the second
        // "saved true" in the replace test.
        heard.clear();
    }

    @Test
    public void savedGameLoadsBackByNameAndAnUnsavedNameFails() {
        GoogleGameHelper helper = signedIn(TestApp.launch());
        assertTrue(helper.saveSnapShot("slot1", "{\"hp\":3}"));
        hear("saved true");
        assertTrue(helper.loadSnapShot("slot1"));
        hear("loaded true {\"hp\":3}");
        // A name that was never saved reports false with null data; the call's own return value is
        // not checked.
        helper.loadSnapShot("never");
        hear("loaded false null");
    }

    @Test
    public void saveReplacesTheDataAndNeedsSignInAndAName() {
        StartActivity a = TestApp.launch();
        // Before sign-in both calls return false at once, and even after the looper drains the
        // listener hears nothing.
        assertFalse(a.mGoogleGameHelper.saveSnapShot("slot1", "x"));
        assertFalse(a.mGoogleGameHelper.loadSnapShot("slot1"));
        TestApp.idle();
        assertTrue(heard.isEmpty());

        GoogleGameHelper helper = signedIn(a);
        helper.saveSnapShot("slot1", "first");
        hear("saved true");
        // A second save under the same name replaces the data, and the non-ASCII text comes back
        // unchanged.
        helper.saveSnapShot("slot1", "二回目");
        hear("saved true");
        helper.loadSnapShot("slot1");
        hear("loaded true 二回目");
        // Queued, then the open of an empty name fails.
        assertTrue(helper.saveSnapShot("", "x"));
        hear("saved false");
    }
}
