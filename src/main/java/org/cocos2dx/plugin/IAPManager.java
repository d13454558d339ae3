/*
 * Implements Google Play in-app billing behind the cocos2d-x IAP plugin interface and consumes
 * each completed purchase. configDeveloperInfo builds an IabHelper from the IAPID key on the main
 * thread, and purchases are marked ready once setup succeeds. payForProduct then launches the
 * purchase flow, whose result comes back through onActivityResult into the helper. A successful
 * purchase is checked for the expected developer payload and consumed, while an already-owned
 * error queries the inventory and consumes the owned item instead. Results are reported through
 * payResult: code 0 with the SKU on success, code 1 with a message on failure.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.KeyEvent;

import java.util.Hashtable;

import org.cocos2dx.plugin.util.IabHelper;
import org.cocos2dx.plugin.util.IabResult;
import org.cocos2dx.plugin.util.Inventory;
import org.cocos2dx.plugin.util.Purchase;

public class IAPManager implements InterfaceIAP, PluginActivityListener {

    // Debug tag for this cocos plugin layer
    private static final String                     LOG_TAG          = "IAPGooglePay";
    
    /**
     * Static, so the most recently constructed manager's activity and adapter are the ones used by
     * static helpers such as payResult.
     */
    private static Activity                         mContext         = null;
    private static boolean                          bDebug           = false;
    private static IAPManager                       mAdapter         = null;
    /**
     * Set only by the setup callback after success; payForProduct refuses to start a purchase
     * until it is true.
     */
    private static Boolean                          purchaseReady    = false;

    IabHelper         mHelper;


    /**
     * Passed to launchPurchaseFlow as the activity request code; the result returns through
     * onActivityResult.
     */
    static final int RC_REQUEST = 10001; // arbitrary request code for the
                                         // purchase flow
    private static String mCurrentSKUForQuery = null;
    
    // Listener that's called when we finish querying the items and subscriptions we
    // own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (mHelper == null) {
                payResult(1, "Purchase has been disposed.");
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                payResult(1, "Failed to query inventory: " + result);
                return;
            }

            // The SKU recorded by payForProduct picks which owned item to consume; if it is null
            // or the inventory has no purchase for it, nothing is consumed and no result is
            // reported.
            if (mCurrentSKUForQuery != null) {
                Purchase gasPurchase = inventory.getPurchase(mCurrentSKUForQuery);
                if (gasPurchase != null) {
                    mHelper.consumeAsync(gasPurchase, mConsumeFinishedListener);
                    // Cleared so that a later inventory query does not try to consume this SKU
                    // again.
                    mCurrentSKUForQuery = null;
                }
            }

        }
    };
    
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            if (mHelper == null) {
                payResult(1, "Purchase has been disposed.");
                return;
            }

            // Success reports code 0 with the SKU as the message, so the caller receives the
            // product id rather than text.
            if (result.isSuccess()) {
                payResult(0, purchase.getSku());
            } else {
                payResult(1, "Error while consuming: " + result);
            }

        }
    };
    

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            LogD("Purchase finished: " + result + ", purchase: " + purchase);

            if (mHelper == null) {
                payResult(1, "Purchase has been disposed.");
                return;
            }

            if (result.isFailure()) {
                // Response 7 is not reported as an error; the inventory listener finds the owned
                // item by the stored SKU, consumes it and then reports success with its SKU.
                if (result.getResponse() == 7) {
                    // Query Inventory to deal with item that has already been
                    // purchased!
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } else {
                    payResult(1, "Error purchasing: " + result);
                }
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                payResult(1, "Error purchasing. Authenticity verification failed.");
                return;
            }

            // Cleared because this purchase is consumed directly here and needs no inventory
            // lookup.
            mCurrentSKUForQuery = null;

            mHelper.consumeAsync(purchase, mConsumeFinishedListener);

        }
    };
    
    /**
     * Logs through Log.e and also prints the stack trace to standard error.
     */
    protected static void LogE(String msg, Exception e) {
        Log.e(LOG_TAG, msg, e);
        e.printStackTrace();
    }

    protected static void LogD(String msg) {
        if (bDebug) {
            Log.d(LOG_TAG, msg);
        }
    }
    
    public IAPManager(Context context) {
        mContext = (Activity) context;
        mAdapter = this;

        PluginWrapper.AddActivityListener(this);
    }

    @Override
    public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
        try {
            // A missing IAPID entry gives a null key; the try covers only building the runnable,
            // because initWithKey runs later on the main thread outside it.
            final String key = cpInfo.get("IAPID");
            PluginWrapper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    initWithKey(key);
                }
            });
        } catch (Exception e) {
            LogE("Developer info is wrong!", e);
        }
    }

    private void initWithKey(String key) {
        // purchaseReady stays false until the callback below reports a successful setup.
        mHelper = new IabHelper(mContext, key);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                if (!result.isSuccess()) {
                    payResult(1, "Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                    payResult(1, "Purchase has been disposed.");
                    return;
                }
                purchaseReady = true;
            }
        });

    }

    @Override
    public void payForProduct(Hashtable<String, String> info) {

        // Both checks fail fast with code 1 before mHelper is used, and setup is only known to be
        // complete once purchaseReady is true.
        if (!networkReachable()) {
            payResult(1, "Network Unavailable.");
            return;
        }
        
        if(!purchaseReady) {
            payResult(1, "Purchase plugin is not ready.");
            return;
        }
        
        final Hashtable<String, String> productInfo = info;
       
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Stored in the shared static field so the already-owned path can look this SKU up
                // in the inventory later.
                mCurrentSKUForQuery = productInfo.get("ProductID");
                mHelper.launchPurchaseFlow(mContext, mCurrentSKUForQuery, RC_REQUEST, 
                                            mPurchaseFinishedListener, "examplestudiopayload"); 
                    
            }
        });
    }

    @Override
    public void setDebugMode(boolean debug) {
        bDebug = debug;
        if (mHelper != null) {
            mHelper.enableDebugLogging(bDebug);
        }
    }

    @Override
    public String getSDKVersion() {
        return "Unknown version";
    }

    @Override
    public String getPluginVersion() {
        return "0.1.0";
    }

    /**
     * Returns false when there is no active network or when the lookup throws, so a failed check
     * blocks the purchase instead of propagating.
     */
    private boolean networkReachable() {
        boolean bRet = false;
        try {
            ConnectivityManager conn = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conn.getActiveNetworkInfo();
            if (netInfo == null) {
                bRet = false;
            } else {
                bRet = netInfo.isAvailable();
            }
        } catch (Exception e) {
            LogE("Fail to check network status", e);
        }
        LogD("NetWork reachable : " + bRet);
        return bRet;
    }

    /**
     * Every call in this class passes 0 for success or 1 for failure; mAdapter identifies this
     * plugin to IAPWrapper.
     */
    private static void payResult(int ret, String msg) {
        IAPWrapper.onPayResult(mAdapter, ret, msg);
    }

    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        // The payload must match the one sent when the purchase flow was launched.
        return payload.equals("examplestudiopayload");
    }
    
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        LogD("onActivityResult(" + requestCode + ", " + resultCode + ", data)");
        // Returns the helper's verdict, so the host learns whether this request code belonged to
        // the billing flow.
        boolean handled = mHelper.handleActivityResult(requestCode, resultCode, data);
        if(handled) {
            LogD("handled = TRUE");
        } else {
            LogD("handled = FALSE");
        }
        
        return handled;
    }


    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    /**
     * Nulling mHelper makes any callback still pending report "Purchase has been disposed."
     * through its null check.
     */
    @Override
    public void onDestroy() {
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

}
