/*
 * Stand-in of Google Play in-app billing's IabHelper (the billing service is not served by any
 * registry here). It answers unpaid: a purchase flow fails unless a test's own call has marked the
 * product paid (markPaid) or owned (markOwned). A paid purchase is owned until it is consumed, and
 * buying an owned product fails with ITEM_ALREADY_OWNED, as the store does.
 */
package org.cocos2dx.plugin.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    /** The store's purchase screen, which the flow starts for its result. */
    public static final String ACTION_PURCHASE = "org.cocos2dx.plugin.util.PURCHASE";

    private static final String TAG = "IabHelper";
    private static final Set<String> paid = new HashSet<String>();
    private static final Inventory owned = new Inventory();

    private boolean debugLog;
    private boolean disposed;
    private int requestCode;
    private String purchasingSku;
    private String purchasingPayload;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        public void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        public void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        public void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        public void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** For tests only: the next purchase of this product is paid. */
    public static synchronized void markPaid(String sku) {
        paid.add(sku);
    }

    /** For tests only: the user already owns this product. */
    public static synchronized void markOwned(String sku, String developerPayload) {
        owned.purchases.put(sku, new Purchase(sku, developerPayload));
    }

    /**
     * Ignores both arguments; Google's sample IabHelper keeps them to bind the billing service and
     * to verify each purchase's signature.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // Succeeds at once on the caller's thread, whereas the real helper binds the billing
        // service, reports later, and throws when set up a second time.
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        logDebug("purchase flow for " + sku);
        synchronized (IabHelper.class) {
            if (owned.getPurchase(sku) != null) {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED,
                        "Item already owned."), null);
                return;
            }
        }
        this.requestCode = requestCode;
        purchasingSku = sku;
        purchasingPayload = extraData;
        purchaseListener = listener;
        act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
    }

    /** Ends the purchase flow started for this request code; false for any other result. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are ignored and only markPaid decides the outcome, whereas the real
        // helper reads both and checks the purchase's signature.
        if (purchaseListener == null || requestCode != this.requestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        Purchase purchase = null;
        synchronized (IabHelper.class) {
            if (paid.remove(purchasingSku)) {
                purchase = new Purchase(purchasingSku, purchasingPayload);
                owned.purchases.put(purchasingSku, purchase);
            }
        }
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
                    "Purchase not paid."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        }
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        // Calls back before returning, on the caller's thread, whereas the real helper queries on
        // a background thread.
        Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            inventory.purchases.putAll(owned.purchases);
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                inventory);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        checkNotDisposed();
        boolean consumed;
        synchronized (IabHelper.class) {
            consumed = owned.purchases.remove(purchase.getSku()) != null;
        }
        listener.onConsumeFinished(purchase, consumed
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
    }

    public void dispose() {
        disposed = true;
        purchaseListener = null;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void logDebug(String msg) {
        if (debugLog) {
            Log.d(TAG, msg);
        }
    }
}
