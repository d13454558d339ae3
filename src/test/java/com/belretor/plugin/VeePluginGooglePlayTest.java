/*
 * Loads VeePluginGooglePlay through PluginWrapper into a plain activity and drives it the way the
 * game does. The tests cover sign-in, scores, achievements and their screens, and calls made from
 * another thread before the helper exists. They also cover the start and stop lifecycle and
 * activity results. A listener installed on the plugin's GameHelper records each sign-in outcome
 * in heard.
 */
package com.belretor.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import org.cocos2dx.plugin.PluginWrapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.Host;

/** VeePluginGooglePlay loaded through PluginWrapper, with the lifecycle handed on as the start does. */
@RunWith(RobolectricTestRunner.class)
public class VeePluginGooglePlayTest {
    private Activity activity;
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // The plugin keeps its activity and helper in static fields, which outlive a single test.
        // Both are cleared so each test starts before any helper exists.
        Field field = VeePluginGooglePlay.class.getDeclaredField("mActivity");
        field.setAccessible(true);
        field.set(null, null);
        VeePluginGooglePlay.mHelper = null;
        Host.network(1);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PluginWrapper.init(activity);
    }

    private void load() {
        PluginWrapper.initPlugin("com.belretor.plugin.VeePluginGooglePlay");
        // GameHelper.setup replaces the listener and creates a client only if none exists, so from
        // here on sign-in outcomes are recorded in heard.
        VeePluginGooglePlay.mHelper.setup(new GameHelper.GameHelperListener() {
            public void onSignInFailed() {
                heard.add("failed");
            }

            public void onSignInSucceeded() {
                heard.add("signed in");
            }
        });
    }

    @Test
    public void signInThenScoresAndAchievementsReachTheirScreens() {
        assertFalse(VeePluginGooglePlay.isGameServiceSignedIn());
        load();
        VeePluginGooglePlay.gameServicesSignIn();
        Host.waitFor("sign-in", VeePluginGooglePlay::isGameServiceSignedIn);
        assertEquals(List.of("signed in"), heard);

        VeePluginGooglePlay.send2GameCenter(1200, "board");
        // 3.5e9 exceeds the int range; the leaderboard screen later carries it as the long
        // 3500000000 after 1200, in the order the scores were sent.
        VeePluginGooglePlay.sendBig2GameCenter(3.5e9, "board");
        VeePluginGooglePlay.unlockAchievement("first_blood");
        VeePluginGooglePlay.showLeaderboards("board");
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // Both screens are started with RC_UNUSED, and as the last test shows, a result with that
        // code never starts a connect.
        assertEquals(VeePluginGooglePlay.RC_UNUSED, screen.requestCode);
        assertEquals("board", screen.intent.getStringExtra(Leaderboards.EXTRA_LEADERBOARD_ID));
        assertArrayEquals(new long[] {1200, 3500000000L}, screen.intent.getLongArrayExtra(Leaderboards.EXTRA_SCORES));

        VeePluginGooglePlay.showAchievements();
        screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VeePluginGooglePlay.RC_UNUSED, screen.requestCode);
        assertTrue(Arrays.asList(screen.intent.getStringArrayExtra(Achievements.EXTRA_UNLOCKED)).contains("first_blood"));
    }

    @Test
    public void gameThreadCallsBeforeTheHelperIsMadeAnswerSignedOut() throws Exception {
        List<Object> answers = new ArrayList<Object>();
        // The plugin is loaded on a separate thread, as the game thread would do, and every call
        // returns right away: the sign-in query answers false and both score calls are skipped
        // without throwing.
        Thread game = new Thread(() -> {
            PluginWrapper.initPlugin("com.belretor.plugin.VeePluginGooglePlay");
            answers.add(VeePluginGooglePlay.isGameServiceSignedIn());
            VeePluginGooglePlay.send2GameCenter(10, "board");
            VeePluginGooglePlay.sendBig2GameCenter(10, "board");
            answers.add("scores skipped");
        });
        game.start();
        game.join();
        assertEquals(List.of(false, "scores skipped"), answers);
        // The helper only has to appear eventually, after the game thread has ended.
        Host.waitFor("the helper", () -> VeePluginGooglePlay.mHelper != null);
    }

    @Test
    public void signedOutScreensSignInFirstAndTheLifecycleSignsOutAndIn() {
        load();
        PluginWrapper.onStart();
        Host.waitFor("sign-in on start", VeePluginGooglePlay::isGameServiceSignedIn);
        // Stopping disconnects, so the calls that follow see a signed-out service.
        PluginWrapper.onStop();
        assertFalse(VeePluginGooglePlay.isGameServiceSignedIn());

        VeePluginGooglePlay.send2GameCenter(10, "signed-out board");
        VeePluginGooglePlay.showLeaderboards("signed-out board");
        // While signed out, showing a board starts no screen and begins sign-in instead.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        Host.waitFor("sign-in instead", VeePluginGooglePlay::isGameServiceSignedIn);
        VeePluginGooglePlay.showLeaderboards("signed-out board");
        // The score sent while signed out is not kept: the board opened after sign-in carries no
        // scores.
        assertEquals(0, shadowOf(activity).getNextStartedActivityForResult().intent
                .getLongArrayExtra(Leaderboards.EXTRA_SCORES).length);

        PluginWrapper.onStop();
        VeePluginGooglePlay.showAchievements();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        Host.waitFor("sign-in instead", VeePluginGooglePlay::isGameServiceSignedIn);
    }

    @Test
    public void signInResultsReachGameHelper() {
        load();
        // With network state 0, the connection attempt fails and the listener hears a failure.
        Host.network(0);
        VeePluginGooglePlay.gameServicesSignIn();
        Host.waitFor("failure offline", () -> heard.contains("failed"));
        assertFalse(VeePluginGooglePlay.isGameServiceSignedIn());

        Host.network(1);
        // A cancelled result for RC_RESOLVE reports failure at once without connecting, so heard
        // now holds two failures.
        PluginWrapper.onActivityResult(GameHelper.RC_RESOLVE, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("failed", "failed"), heard);
        // Any request code other than RC_RESOLVE returns early in GameHelper.onActivityResult, so
        // even RESULT_OK leaves the player signed out.
        PluginWrapper.onActivityResult(VeePluginGooglePlay.RC_UNUSED, Activity.RESULT_OK, null);
        Host.settle();
        assertFalse(VeePluginGooglePlay.isGameServiceSignedIn());
        // RESULT_OK for RC_RESOLVE connects again, and with the network restored, sign-in
        // succeeds.
        PluginWrapper.onActivityResult(GameHelper.RC_RESOLVE, Activity.RESULT_OK, null);
        Host.waitFor("sign-in on the result", VeePluginGooglePlay::isGameServiceSignedIn);
    }
}
