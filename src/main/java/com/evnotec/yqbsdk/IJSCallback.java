package com.evnotec.yqbsdk;

import android.webkit.JavascriptInterface;

public interface IJSCallback {
    /**
     * @param uid      the page's user id
     * @param itemID   the item to exchange for
     * @param exchgNum how many of it
     */
    @JavascriptInterface
    public void exchange(String uid, String itemID, String exchgNum);
    
    /**
     * ad type
     * @param type
     */
    @JavascriptInterface
    public void adType(int type);
    
    /**
     * close video
     */
    @JavascriptInterface
    public void closeVideo();
    
    @JavascriptInterface
    public void onDownloadStart(String url);
    
    @JavascriptInterface
    public void jump();
    
    @JavascriptInterface
    public void back();
}
