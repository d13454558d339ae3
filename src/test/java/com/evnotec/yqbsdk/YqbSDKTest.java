/*
 * Exercises YqbSDK end to end on Robolectric. setUp registers the game on the shared AdServer, and
 * newSdk builds an SDK whose listener records into events. tearDown destroys every SDK in the sdks
 * list. Each test picks the network kind, may seed the stored UrlInfo, then calls open or
 * exchange. It then waits on the main looper for a started YqbActivity intent, an AlertDialog
 * message or a listener line. server.requests lists the paths asked for, in order, so tests check
 * both what was fetched and that nothing was.
 */
package com.evnotec.yqbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;
import testsupport.Host;

/** YqbSDK as a game creates it in its activity, against the ad server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class YqbSDKTest {
    static final String GAME = "game1";
    static final String KEY = "key1";

    private AdServer server;
    private Activity activity;
    /**
     * tearDown destroys each SDK kept here; a test that destroys one itself removes it first so it
     * is not destroyed twice.
     */
    private final List<YqbSDK> sdks = new ArrayList<YqbSDK>();
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        server = Host.server();
        server.addGame(GAME, KEY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        for (YqbSDK sdk : sdks) {
            sdk.onDestroy();
        }
    }

    private YqbSDK newSdk(String user) {
        YqbSDK sdk = new YqbSDK(activity, GAME, KEY, user);
        sdks.add(sdk);
        sdk.setExchangeListener(Host.recorder(events));
        return sdk;
    }

    /**
     * Reaches WebManager's private preloadManager and then its webView by name, so renaming either
     * field makes getDeclaredField throw NoSuchFieldException; returns null once the web view is
     * released.
     */
    static String preloadedUrl(YqbSDK sdk) throws Exception {
        Field managerField = WebManager.class.getDeclaredField("preloadManager");
        managerField.setAccessible(true);
        Field viewField = PreloadManager.class.getDeclaredField("webView");
        viewField.setAccessible(true);
        WebView webView = (WebView) viewField.get(managerField.get(sdk.getWebManager()));
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }

    private Intent startedPage() {
        // peek leaves the intent queued while waiting; getNext then takes it, so the next call
        // sees only a later start.
        Host.waitFor("the earn page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(YqbActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private AlertDialog dialogSaying(int stringId) {
        String text = activity.getString(stringId);
        // Compares the newest AlertDialog's message with the string resource, so an older dialog
        // still showing does not end the wait.
        Host.waitFor("a dialog saying " + text, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newSdkOnWifiFetchesStoresAndPreloadsTheLink() throws Exception {
        Host.network(1);
        YqbSDK sdk = newSdk("alice");
        // Returns once SDKContainer holds the fetched link, within the five-second limit of
        // waitFor.
        Host.waitFor("preload", () -> SDKContainer.getInstance().getCacheInfo() != null);

        UrlInfo stored = new UrlInfo(activity);
        assertEquals("alice", stored.getUserkey());
        assertEquals("pasv", stored.getMode());
        assertTrue(stored.getYqbUrl().contains("u=alice&gameid=game1&language=en"));
        // The preload loads the stored link with "&sdk=2&tag=" and its load time appended, after
        // exactly one request to /2/goYQB.
        assertEquals(stored.getYqbUrl() + "&sdk=2&tag=" + stored.getLoadTime(), preloadedUrl(sdk));
        assertEquals(List.of("/2/goYQB"), server.requests);
    }

    @Test
    public void storedPasvLinkUnderADayOldIsReusedWithoutAsking() throws Exception {
        Host.network(1);
        // One hour old (3,600,000 ms) is under a day, so no request is made, and reusing the link
        // writes a newer load time back.
        long loaded = System.currentTimeMillis() - 3600000L;
        new UrlInfo("bob", GAME, KEY, "http://pages.example/earn?u=bob", 3, "pasv", false, loaded).saveURLInfo(activity);
        YqbSDK sdk = newSdk("bob");
        Host.settle();

        assertTrue(server.requests.isEmpty());
        assertTrue(preloadedUrl(sdk).startsWith("http://pages.example/earn?u=bob&sdk=2&tag="));
        assertTrue(new UrlInfo(activity).getLoadTime() > loaded);
    }

    @Test
    public void storedLinkOlderThanADayIsFetchedAgain() {
        Host.network(1);
        new UrlInfo("bob", GAME, KEY, "http://pages.example/old?x=1", 3, "pasv", false,
                System.currentTimeMillis() - 90000000L).saveURLInfo(activity);
        newSdk("bob");
        Host.waitFor("preload", () -> SDKContainer.getInstance().getCacheInfo() != null);

        assertEquals(List.of("/2/goYQB"), server.requests);
        assertTrue(SDKContainer.getInstance().getCacheInfo().getYqbUrl().contains("u=bob&gameid=game1"));
    }

    @Test
    public void openStartsTheEarnPageWithThePreloadedLink() {
        Host.network(1);
        YqbSDK sdk = newSdk("carol");
        Host.waitFor("preload", () -> SDKContainer.getInstance().getCacheInfo() != null);
        UrlInfo preloaded = SDKContainer.getInstance().getCacheInfo();
        // open sends the cached UrlInfo in the intent and empties SDKContainer's cache; yqbBalance
        // -1 and no exchgFail extra separate this from the page opened after a failed exchange.
        sdk.open();

        Intent intent = startedPage();
        UrlInfo sent = intent.getParcelableExtra("urlInfo");
        assertEquals(preloaded.getYqbUrl(), sent.getYqbUrl());
        assertEquals(-1, intent.getIntExtra("yqbBalance", 0));
        assertEquals(sdk.getIndex(), intent.getIntExtra("sdkIndex", -1));
        assertFalse(intent.hasExtra("exchgFail"));
        assertNull(SDKContainer.getInstance().getCacheInfo());
    }

    @Test
    public void openOnMobileNetworkAsksFirstAndConfirmFetchesAndOpens() {
        // Kind 2 is mobile data: open asks with the 3G dialog and requests nothing until the
        // positive button is pressed.
        Host.network(2);
        YqbSDK sdk = newSdk("dave");
        sdk.open();
        AlertDialog dialog = dialogSaying(com.belretor.darkslash.R.string.com_evnotec_yqbsdk_network_3g);
        assertTrue(server.requests.isEmpty());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        UrlInfo sent = startedPage().getParcelableExtra("urlInfo");
        assertTrue(sent.getYqbUrl().contains("u=dave"));
        assertEquals(List.of("/2/goYQB"), server.requests);
    }

    @Test
    public void openOfflineWithNothingStoredShowsTheNoNetworkToast() {
        // Kind 0 leaves no active network; with nothing stored, open shows the no-network toast
        // and starts no page.
        Host.network(0);
        newSdk("erin").open();
        Host.settle();

        assertEquals(activity.getString(com.belretor.darkslash.R.string.com_evnotec_yqbsdk_nonetwork),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private Dialog progressTakenDown(Dialog before) {
        Host.waitFor("the progress taken down", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void refusedOrFailedLinkRequestTakesTheProgressDown() {
        Host.network(1);
        // A wrong key gets the link refused; progressTakenDown(null) accepts any ProgressDialog
        // that is no longer showing.
        YqbSDK refused = new YqbSDK(activity, GAME, "not the key", "lily");
        sdks.add(refused);
        refused.open();
        Dialog first = progressTakenDown(null);

        // With failing set the server fails requests; passing first makes the second wait ignore
        // the dialog already taken down.
        server.failing = true;
        newSdk("lily").open();
        progressTakenDown(first);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openOfflineReusesTheStoredLinkWhateverItsAge() {
        Host.network(0);
        // A load time of 1 ms is far older than a day, yet offline the stored link is used with no
        // request, and proactive mode with 0 ads left gives the time-up dialog.
        new UrlInfo("erin", GAME, KEY, "http://pages.example/earn?u=erin", 0, "proactive", false, 1L).saveURLInfo(activity);
        YqbSDK sdk = newSdk("erin");
        sdk.open();

        // proactive with no ads left shows the time-up notice instead of the page
        dialogSaying(com.belretor.darkslash.R.string.com_evnotec_yqbsdk_timeup);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void proactiveWithNoAdsLeftShowsTimeUpAndNoPage() {
        Host.network(1);
        server.mode = "proactive";
        server.remainAds = 0;
        YqbSDK sdk = newSdk("frank");
        Host.waitFor("preload", () -> SDKContainer.getInstance().getCacheInfo() != null);
        sdk.open();

        dialogSaying(com.belretor.darkslash.R.string.com_evnotec_yqbsdk_timeup);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The loading flag in SDKContainer is cleared even though no page opened.
        assertFalse(SDKContainer.getInstance().isLoading().get());
    }

    @Test
    public void exchangeSpendsCoinsAndTellsTheListener() {
        Host.network(1);
        server.setBalance(GAME, "gina", 10);
        YqbSDK sdk = newSdk("gina");
        // The listener and the dialog both report the new balance: 10 coins minus 2 swords leaves
        // 8.
        sdk.exchange("sword", 2);

        Host.waitFor("success", () -> events.contains("sword x2 left 8"));
        assertEquals("You got 2 x sword. Coins left: 8",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Without a count one item is exchanged: 8 minus 1 leaves 7.
        sdk.exchange("shield");
        Host.waitFor("second success", () -> events.contains("shield x1 left 7"));
    }

    @Test
    public void notEnoughCoinsShowsTheDialogOrOpensTheEarnPage() {
        Host.network(1);
        server.setBalance(GAME, "hank", 1);
        YqbSDK sdk = newSdk("hank");
        sdk.exchange("sword", 2);
        // A balance of 1 cannot buy 2, so the listener gets one error and the coin dialog offers
        // the earn page on its negative button.
        AlertDialog dialog = dialogSaying(com.belretor.darkslash.R.string.com_evnotec_yqbsdk_coin_notenough);
        assertEquals(List.of("error"), events);

        // "get coins" opens the earn page
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        startedPage();

        // With yqbLackTip at 0 the dialog is skipped and the earn page opens directly with
        // exchgFail true, after a second error.
        server.yqbLackTip = 0;
        sdk.exchange("sword", 2);
        Intent intent = startedPage();
        assertTrue(intent.getBooleanExtra("exchgFail", false));
        assertEquals(List.of("error", "error"), events);
    }

    @Test
    public void unregisteredUserIsRegisteredConfirmedAndTheExchangeRepeated() {
        Host.network(2);
        // ivan has no balance set, so the first exchange leads to /2/rest and the reg_ok dialog;
        // confirming repeats the exchange, and 50 minus 3 leaves 47.
        server.startingCoins = 50;
        YqbSDK sdk = newSdk("ivan");
        sdk.exchange("potion", 3);
        AlertDialog dialog = dialogSaying(com.belretor.darkslash.R.string.com_evnotec_yqbsdk_reg_ok);
        assertTrue(events.isEmpty());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("success after registering", () -> events.contains("potion x3 left 47"));
        assertEquals(List.of("/2/sdkExchgr2", "/2/rest", "/2/sdkExchgr2"), server.requests);
    }

    @Test
    public void noListenerOrANegativeNumberSendsNothing() {
        Host.network(2);
        // Without a listener exchange sends nothing; with one, a negative count reports an error,
        // again with no request.
        YqbSDK sdk = new YqbSDK(activity, GAME, KEY, "jill");
        sdks.add(sdk);
        sdk.exchange("sword", 1);
        Host.settle();
        assertTrue(server.requests.isEmpty());

        sdk = newSdk("jill");
        sdk.exchange("sword", -1);
        Host.waitFor("error", () -> events.contains("error"));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void onDestroyReleasesTheDialogsAndWebViewAndUnregisters() throws Exception {
        Host.network(1);
        server.setBalance(GAME, "kate", 0);
        YqbSDK sdk = newSdk("kate");
        Host.waitFor("preload", () -> SDKContainer.getInstance().getCacheInfo() != null);
        sdk.exchange("sword", 1);
        AlertDialog dialog = dialogSaying(com.belretor.darkslash.R.string.com_evnotec_yqbsdk_coin_notenough);

        server.setBalance(GAME, "kate", 5);
        // This exchange, affordable at 5 coins, is still in flight when onDestroy runs.
        sdk.exchange("sword", 1);
        sdks.remove(sdk);
        // onDestroy dismisses the open dialog, releases the preload web view and removes the SDK's
        // reference from SDKContainer's list.
        sdk.onDestroy();
        assertFalse(dialog.isShowing());
        assertNull(preloadedUrl(sdk));
        assertFalse(SDKContainer.getInstance().getSDKList().stream().anyMatch(ref -> ref.get() == sdk));
        // a late answer reaches the listener but shows nothing
        Host.waitFor("the late answer", () -> events.contains("sword x1 left 4"));
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
