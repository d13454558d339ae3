/*
 * Launches AppActivity under Robolectric against the test host's server and follows its whole
 * lifecycle. After start it checks the menu, one newly registered SDK, a preloaded earn page and
 * Play Games sign-in. It then checks that a screen's result passes through the activity, that
 * stopping signs out, and that destroying removes the SDK. The screen contents are printed for
 * inspection.
 */
package com.belretor.darkslash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.belretor.plugin.VeePluginGooglePlay;
import com.evnotec.yqbsdk.SDKContainer;
import com.evnotec.yqbsdk.YqbMenu;
import com.evnotec.yqbsdk.YqbSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import testsupport.Host;

/** The start: the launcher activity as the host launches it. The README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startSetsUpTheSdkTheMenuAndThePlugins() {
        Host.server().addGame(AppActivity.GAME_ID, AppActivity.APP_KEY);
        Host.network(1);
        // Taken before launch, so the count after start shows exactly one SDK added by onCreate.
        List<YqbSDK> registered = registered();
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // No content view is set, so the menu added by addContentView is the first child.
        assertTrue(content.getChildAt(0) instanceof YqbMenu);
        assertEquals(registered.size() + 1, registered().size());
        Host.waitFor("the earn page preloaded", () -> SDKContainer.getInstance().getCacheInfo() != null);
        Host.waitFor("Play Games signed in on start", VeePluginGooglePlay::isGameServiceSignedIn);
        System.out.println("Screen of " + activity.getClass().getName() + ":\n"
                + Host.describe(activity.getWindow().getDecorView(), "  "));

        // the game shows a leaderboard; its screen's result comes back through the activity
        VeePluginGooglePlay.showLeaderboards("board1");
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The result travels through AppActivity.onActivityResult to PluginWrapper, and a
        // successful result from the leaderboard screen must leave sign-in intact.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        assertTrue(VeePluginGooglePlay.isGameServiceSignedIn());

        controller.pause().stop();
        // Stopping reaches GameHelper.onStop through PluginWrapper, and that disconnects the
        // client.
        assertFalse(VeePluginGooglePlay.isGameServiceSignedIn());
        controller.destroy();
        // After destroy the list equals the snapshot taken before launch, so the activity's SDK is
        // no longer in it.
        assertEquals(registered, registered());
        assertTrue(Host.SERVER.requests.contains("/2/goYQB"));
    }

    /** The SDKs registered now; holding them keeps them from being collected between counts. */
    private static List<YqbSDK> registered() {
        List<YqbSDK> sdks = new ArrayList<YqbSDK>();
        // References whose SDK was already collected are skipped.
        for (WeakReference<YqbSDK> ref : SDKContainer.getInstance().getSDKList()) {
            YqbSDK sdk = ref.get();
            if (sdk != null) {
                sdks.add(sdk);
            }
        }
        return sdks;
    }
}
