/*
 * Stand-in of Google Play in-app billing's Inventory (the billing helper is not served by any
 * registry here): the products the user owns, by product id.
 */
package org.cocos2dx.plugin.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
