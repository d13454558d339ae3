/*
 * Callbacks through which Exchange reports a failed or completed exchange.
 */
package com.evnotec.yqbsdk;

public interface ExchangeListener {
    public void onError();
    public void onSuccess(String itemID,int num,int yqbBalance);
}
