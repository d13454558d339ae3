/*
 * Tests the in-app purchase plugin, loaded by class name through PluginWrapper on a started
 * AppActivity. IabHelper's hooks mark a product as paid or already owned. setUp clears
 * IAPManager's static purchaseReady flag and IAPWrapper's static last result, because both outlive
 * a single test. buy calls payForProduct and, when a purchase screen was started for a result,
 * returns RESULT_OK through the activity to finish the flow. Tests then read the code IAPWrapper
 * last recorded: 0 with the product id on success, 1 with an error text otherwise.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.belretor.darkslash.AppActivity;

import org.cocos2dx.plugin.util.IabHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Hashtable;

import testsupport.Host;

/** IAPManager loaded through PluginWrapper on the started AppActivity, as the README's billing example does. */
@RunWith(RobolectricTestRunner.class)
public class IAPManagerTest {
    private AppActivity activity;
    private IAPManager iap;

    @Before
    public void setUp() throws Exception {
        Field ready = IAPManager.class.getDeclaredField("purchaseReady");
        ready.setAccessible(true);
        // The field is static, so set takes null for the instance.
        ready.set(null, false);
        IAPWrapper.lastPayResult = -1;
        IAPWrapper.lastPayMessage = null;
        Host.network(1);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // PluginWrapper creates the plugin from its class name, and the result is cast to reach
        // its methods.
        iap = (IAPManager) PluginWrapper.initPlugin("org.cocos2dx.plugin.IAPManager");
    }

    private static Hashtable<String, String> info(String key, String value) {
        Hashtable<String, String> info = new Hashtable<String, String>();
        info.put(key, value);
        return info;
    }

    /** Buys the product and hands the purchase screen's result back through the activity. */
    private void buy(String productId) {
        iap.payForProduct(info("ProductID", productId));
        // Some failures start no screen, so a result is handed back only when one was started.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        if (screen != null) {
            assertEquals(productId, screen.intent.getStringExtra("sku"));
            shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        }
    }

    @Test
    public void paidProductIsBoughtConsumedAndReported() {
        // Without this IAPID setup a payment ends with "Purchase plugin is not ready.", as the
        // third test shows.
        iap.configDeveloperInfo(info("IAPID", "public-key"));
        IabHelper.markPaid("gold100");
        buy("gold100");
        assertEquals(0, IAPWrapper.lastPayResult);
        assertEquals("gold100", IAPWrapper.lastPayMessage);

        // consumed, so it can be bought again, and unpaid this time
        buy("gold100");
        // The first purchase was consumed and the product is not marked paid again, so this buy
        // fails with code 1.
        assertEquals(1, IAPWrapper.lastPayResult);
        assertTrue(IAPWrapper.lastPayMessage.startsWith("Error purchasing: "));
    }

    @Test
    public void ownedProductIsFoundInTheInventoryAndConsumed() {
        iap.configDeveloperInfo(info("IAPID", "public-key"));
        // A product already owned is found in the inventory and consumed, and reported as a
        // success with its id.
        IabHelper.markOwned("gem", "examplestudiopayload");
        buy("gem");
        assertEquals(0, IAPWrapper.lastPayResult);
        assertEquals("gem", IAPWrapper.lastPayMessage);
    }

    @Test
    public void notReadyOrOfflineEndsInAnError() {
        buy("gold100");
        assertEquals(1, IAPWrapper.lastPayResult);
        assertEquals("Purchase plugin is not ready.", IAPWrapper.lastPayMessage);

        iap.configDeveloperInfo(info("IAPID", "public-key"));
        Host.network(0);
        // Once the plugin is ready, the network check fails the payment with "Network
        // Unavailable.".
        buy("gold100");
        assertEquals("Network Unavailable.", IAPWrapper.lastPayMessage);
    }

    @Test
    public void destroyDisposesTheHelper() {
        iap.configDeveloperInfo(info("IAPID", "public-key"));
        // Destroying through PluginWrapper reaches the plugin and clears its mHelper.
        PluginWrapper.onDestroy();
        assertNull(iap.mHelper);
    }
}
