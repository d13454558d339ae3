package com.evnotec.yqbsdk;

import android.webkit.JavascriptInterface;

public interface IJSCallback {
    /**
     * @param itemID
     * @param exchgNum
     */
    @JavascriptInterface
    public void exchange(String itemID, String exchgNum, String tip);
    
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
