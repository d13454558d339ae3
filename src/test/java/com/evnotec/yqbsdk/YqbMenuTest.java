/*
 * Drives YqbMenu on Robolectric against the shared ad server. setUp registers the game, sets Wi-Fi
 * and builds an SDK for one user. It then waits until SDKContainer holds a preloaded link, so
 * later earn clicks find a page ready. item finds a menu entry by the drawable it was inflated
 * from, and angle turns that entry's translation into degrees on the arc. One test builds the menu
 * in code with an SDK; the other inflates it from attributes and attaches the SDK only later.
 */
package com.evnotec.yqbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belretor.darkslash.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;
import testsupport.Host;

/** YqbMenu as a game builds it, in code and from a layout's attributes. */
@RunWith(RobolectricTestRunner.class)
public class YqbMenuTest {
    static final String GAME = "game3";
    static final String KEY = "key3";

    private AdServer server;
    private Activity activity;
    private YqbSDK sdk;
    /**
     * The recorder writes lines such as "default x0 left 4" here, and tests wait for an exact
     * line.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        server = Host.server();
        server.addGame(GAME, KEY);
        Host.network(1);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = new YqbSDK(activity, GAME, KEY, "menu-user");
        sdk.setExchangeListener(Host.recorder(events));
        Host.waitFor("preload", () -> SDKContainer.getInstance().getCacheInfo() != null);
    }

    @After
    public void tearDown() {
        // Destroys the SDK after each test so its dialogs, web view and SDKContainer entry do not
        // carry into the next test.
        sdk.onDestroy();
    }

    /** The item showing that drawable, and its angle on the arc in degrees (0 to 360). */
    private static ImageView item(YqbMenu menu, int drawable) {
        // The menu's first child holds the entries; each is cast to ImageView, so a child of
        // another type throws ClassCastException.
        ViewGroup satellite = (ViewGroup) menu.getChildAt(0);
        for (int i = 0; i < satellite.getChildCount(); i++) {
            ImageView view = (ImageView) satellite.getChildAt(i);
            // Robolectric's drawable shadow keeps the resource id the drawable was created from,
            // so entries are told apart without view ids.
            if (shadowOf(view.getDrawable()).getCreatedFromResId() == drawable) {
                return view;
            }
        }
        throw new AssertionError("no item with drawable " + drawable);
    }

    private static double angle(View item) {
        // Screen Y grows downward, so Y is negated to count angles counterclockwise from the
        // right; a translation of (10, -10) gives atan2(10, 10) = 45 degrees.
        double degrees = Math.toDegrees(Math.atan2(-item.getTranslationY(), item.getTranslationX()));
        // Adding 360 before the remainder maps atan2's -180..180 onto 0..360, so -30 becomes 330;
        // rounding absorbs float error.
        return Math.round((degrees + 360) % 360);
    }

    @Test
    public void mainButtonShowsBothItemsOnTheArcAndTheyOpenAndExchange() {
        YqbMenu menu = new YqbMenu(activity, sdk, YqbMenu.MenuType.DIRECTION3);
        activity.setContentView(menu);
        ImageView earn = item(menu, R.drawable.com_evnotec_yqbsdk_icon_earn);
        ImageView exchange = item(menu, R.drawable.com_evnotec_yqbsdk_icon_exchange);
        ImageView main = item(menu, R.drawable.com_evnotec_yqbsdk_icon_main);
        assertEquals(View.GONE, earn.getVisibility());
        assertEquals(90f, main.getRotation(), 0);

        // With DIRECTION3, one click shows both entries, exchange 30 degrees below the right
        // horizontal (330) and earn 30 degrees above (30).
        main.performClick();
        assertEquals(View.VISIBLE, earn.getVisibility());
        assertEquals(View.VISIBLE, exchange.getVisibility());
        assertEquals(330.0, angle(exchange), 0);
        assertEquals(30.0, angle(earn), 0);

        // An entry click hides the other entry again and starts YqbActivity from a callback, hence
        // the wait.
        earn.performClick();
        assertEquals(View.GONE, exchange.getVisibility());
        Host.waitFor("the earn page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(YqbActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        server.setBalance(GAME, "menu-user", 4);
        main.performClick();
        exchange.performClick();
        // The recorder line shows the menu's exchange reaching the listener with item "default",
        // count 0 and the balance of 4 just set.
        Host.waitFor("the exchange", () -> events.contains("default x0 left 4"));
    }

    @Test
    public void inflatedMenuTakesItsDirectionAndDoesNothingBeforeAnSdkIsSet() {
        // direction5 puts earn at 240 and exchange at 300 degrees, below the centre, and childSize
        // gives each entry's width in dp.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.orientation, "direction5")
                .addAttribute(R.attr.childSize, "40dp")
                .build();
        YqbMenu menu = new YqbMenu(activity, attrs);
        activity.setContentView(menu);
        ImageView earn = item(menu, R.drawable.com_evnotec_yqbsdk_icon_earn);
        ImageView exchange = item(menu, R.drawable.com_evnotec_yqbsdk_icon_exchange);
        item(menu, R.drawable.com_evnotec_yqbsdk_icon_main).performClick();
        assertEquals(240.0, angle(earn), 0);
        assertEquals(300.0, angle(exchange), 0);
        // 40dp becomes pixels through the display density; the tolerance of 1 covers rounding to
        // whole pixels.
        assertEquals(40 * activity.getResources().getDisplayMetrics().density, earn.getLayoutParams().width, 1);

        // Earlier requests come from setUp's SDK; clearing them lets the test show the click alone
        // sends none.
        server.requests.clear();
        earn.performClick();
        Host.settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(server.requests.isEmpty());

        menu.setYqbSDK(sdk);
        item(menu, R.drawable.com_evnotec_yqbsdk_icon_main).performClick();
        earn.performClick();
        Host.waitFor("the earn page", () -> shadowOf(activity).peekNextStartedActivity() != null);
    }
}
