/*
 * Stand-in of Google Play in-app billing's Purchase (the billing helper is not served by any
 * registry here): one bought product and the developer payload its purchase flow carried.
 */
package org.cocos2dx.plugin.util;

public class Purchase {
    private final String sku;
    private final String developerPayload;

    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String toString() {
        return "Purchase(" + sku + ")";
    }
}
