/*
 * Drives YqbActivity under Robolectric with a URL record, a balance of 20 and the index of a live
 * YqbSDK whose exchange listener records events. Each test calls the page's JavaScript bridge, the
 * WebView's clients or its buttons directly. It then checks the URL last loaded, view visibility,
 * dialogs and started activities. The download test swaps in a DownloadManager shadow that reports
 * media types as a device does.
 */
package com.evnotec.yqbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.belretor.darkslash.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;
import testsupport.Host;

/** The earn page, started by the intent that WebManager.openWebView builds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = YqbActivityTest.DeviceDownloadManager.class)
public class YqbActivityTest {
    /** Robolectric's DownloadManager lacks the media type column that a device's answers from. */
    @Implements(DownloadManager.class)
    public static class DeviceDownloadManager extends ShadowDownloadManager {
        /**
         * Robolectric routes calls of getMimeTypeForDownloadedFile here, answering with the MIME
         * type set on the request for that id.
         */
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            return String.valueOf(shadowOf(getRequest(id)).getMimeType());
        }
    }

    static final String GAME = "game2";
    static final String KEY = "key2";
    static final String LINK = "http://pages.example/earn?u=uid1";

    private AdServer server;
    private YqbSDK sdk;
    private final List<String> events = new ArrayList<String>();
    private ActivityController<YqbActivity> controller;
    private YqbActivity page;
    private WebView webView;

    @Before
    public void setUp() {
        server = Host.server();
        server.addGame(GAME, KEY);
        Host.network(2);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK is created for user uid1, the same user as the URL record and the bridge calls.
        sdk = new YqbSDK(game, GAME, KEY, "uid1");
        sdk.setExchangeListener(Host.recorder(events));
        // sdkIndex ties the page to this SDK, so exchanges made on the page reach its listener and
        // land in events.
        Intent intent = new Intent(game, YqbActivity.class)
                .putExtra("urlInfo", new UrlInfo("uid1", GAME, KEY, LINK, 5, "pasv", false, 1234L))
                .putExtra("yqbBalance", 20)
                .putExtra("sdkIndex", sdk.getIndex());
        controller = Robolectric.buildActivity(YqbActivity.class, intent).setup();
        page = controller.get();
        webView = page.webView;
    }

    @After
    public void tearDown() {
        // Destroying the SDK removes it from the shared SDK list, so the list does not carry it
        // into a later test.
        sdk.onDestroy();
    }

    private View view(int id) {
        return page.findViewById(id);
    }

    private IJSCallback bridge() {
        // The page registers its bridge object under the name "webView", and the test reaches it
        // here as page script would.
        return (IJSCallback) shadowOf(webView).getJavascriptInterface("webView");
    }

    @Test
    public void pageLoadsTheLinkAndReloadsAfterAnError() {
        // The link already has a query string, and the page loads it with sdk and tag appended;
        // tag=1234 comes from the URL record's last argument.
        assertEquals(LINK + "&sdk=2&tag=1234", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, view(R.id.layout_relaod).getVisibility());

        // A host lookup error (-2 is ERROR_HOST_LOOKUP) swaps the web layout for the reload
        // layout.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", LINK);
        assertEquals(View.VISIBLE, view(R.id.layout_relaod).getVisibility());
        assertEquals(View.GONE, view(R.id.layout_webView).getVisibility());

        // Loading another page first shows that the reload button really loads the link again,
        // rather than leaving the last URL unchanged.
        webView.loadUrl("about:blank");
        view(R.id.btn_reload).performClick();
        assertEquals(View.GONE, view(R.id.layout_relaod).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.layout_webView).getVisibility());
        assertEquals(LINK + "&sdk=2&tag=1234", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void finishedPageGetsTheBalance() {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, LINK);
        assertEquals(View.GONE, view(R.id.text_loading).getVisibility());
        // The balance extra reaches the page through refreshAmount, and the try/catch wrapper
        // keeps a page without that function from raising a script error.
        assertEquals("javascript:try{refreshAmount(20);}catch(e){}", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void closeButtonFinishes() {
        view(R.id.btn_close).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void pageExchangeTellsEveryListenerAndAnswersThePage() {
        // With a server balance of 9, exchanging 4 leaves 5, so the page gets exchange_yes and the
        // listener gets one event. Asking for 6, more than the 5 left, gets exchange_no and no
        // event.
        server.setBalance(GAME, "uid1", 9);
        bridge().exchange("uid1", "gem", "4");
        // The answer arrives asynchronously, so the test polls for it.
        Host.waitFor("exchange_yes", () -> shadowOf(webView).getLastLoadedUrl().contains("exchange_yes"));

        assertEquals("javascript:try{exchange_yes(\"gem\", \"4\");}catch(e){}", shadowOf(webView).getLastLoadedUrl());
        assertEquals(List.of("gem x4 left 5"), events);

        bridge().exchange("uid1", "gem", "6");
        Host.waitFor("exchange_no", () -> shadowOf(webView).getLastLoadedUrl().contains("exchange_no"));
        assertEquals(List.of("gem x4 left 5"), events);
    }

    @Test
    public void jumpThenBackLoadsTheLinkAgainAndBackFromThePageFinishes() {
        // After jump, back reloads the link instead of acting on the page. A second back asks the
        // page through ios_back, and only the page's own back call finishes the activity.
        bridge().jump();
        webView.loadUrl("http://elsewhere.example/");
        view(R.id.btn_back).performClick();
        assertEquals(LINK + "&sdk=2&tag=1234", shadowOf(webView).getLastLoadedUrl());

        view(R.id.btn_back).performClick();
        assertEquals("javascript:try{ios_back();}catch(e){}", shadowOf(webView).getLastLoadedUrl());
        bridge().back();
        assertTrue(page.isFinishing());
    }

    @Test
    public void videoShowsTheAdButtonAndCloseVideoPutsThePageBack() {
        ViewGroup webLayout = (ViewGroup) view(R.id.layout_webView);
        View video = new FrameLayout(page);
        // With adType 1, showing a custom view puts the video first in the web layout and an ad
        // button after it, and clicking the button calls gotoMoreInfo in the page.
        bridge().adType(1);
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, () -> { });
        assertSame(video, webLayout.getChildAt(0));
        ImageButton adButton = (ImageButton) webLayout.getChildAt(1);
        assertEquals(R.drawable.com_evnotec_yqbsdk_speoffer, shadowOf(adButton.getDrawable()).getCreatedFromResId());
        adButton.performClick();
        assertEquals("javascript:try{gotoMoreInfo();}catch(e){}", shadowOf(webView).getLastLoadedUrl());

        bridge().closeVideo();
        // closeVideo puts the WebView back as the layout's only child, but not synchronously, so
        // the test waits.
        Host.waitFor("the page back", () -> webLayout.getChildCount() == 1 && webLayout.getChildAt(0) == webView);
    }

    @Test
    public void apkDownloadIsRecordedAndOnCompletionOffersToInstall() throws Exception {
        String url = "http://files.example/apps/game.apk";
        bridge().onDownloadStart(url);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) page.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one request is queued, and DownloadDao finds its id by the URL.
        assertEquals(1, downloads.getRequestCount());
        long id = new DownloadDao(page).getDownloadId(url);
        assertNotEquals(-1, id);
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // A completion broadcast for an id the page never started, id + 100, must show no dialog;
        // settle lets the receiver run first.
        page.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 100));
        Host.settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        page.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Host.waitFor("the install dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.com_evnotec_yqbsdk_install), String.valueOf(shadowOf(dialog).getMessage()));
        // Confirming starts a viewer for the downloaded file as an APK, addressed by a URI that
        // ends in the download id.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("the installer", () -> shadowOf(page).peekNextStartedActivity() != null);
        Intent install = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().endsWith("/" + id));

        // asked again once the file is there, it offers the stored file
        File apk = new File(shadowOf(downloads.getRequest(id)).getDestination().getPath());
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());
        // With the destination file present, asking for the same URL again shows a new install
        // dialog, and the recorded download request is still there.
        bridge().onDownloadStart(url);
        Host.waitFor("the install dialog again", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertNotNull(downloads.getRequest(id));
    }

    @Test
    public void closedPageDestroysItsWebViewAndRunsNoLaterScript() {
        Intent intent = new Intent(page, YqbActivity.class)
                .putExtra("urlInfo", new UrlInfo("uid1", GAME, KEY, LINK, 5, "pasv", true, 1234L))
                .putExtra("sdkIndex", sdk.getIndex());
        // A second page, this time with autoPlay true, finishes loading and is then destroyed at
        // once.
        ActivityController<YqbActivity> autoPlay = Robolectric.buildActivity(YqbActivity.class, intent).setup();
        WebView view = autoPlay.get().webView;
        shadowOf(view).getWebViewClient().onPageFinished(view, LINK);
        autoPlay.pause().stop().destroy();
        // Four seconds on the main looper let any task the page posted with a delay come due. The
        // WebView must be destroyed and its last load must be about:blank, which shows no script
        // ran after the page closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
    }
}
