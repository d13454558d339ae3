/*
 * Eight callbacks, one per cache event, all without arguments, so an implementation learns only
 * which event fired and none of its details.
 */
package com.evnotec.yqbsdk;

import android.webkit.JavascriptInterface;

/**
 * The page's application cache events, called from JavaScript through the "webView" bridge.
 */
public interface ApplicationCacheListener {
    /**
     * On current Android versions, this annotation is what exposes a method to page script.
     */
    @JavascriptInterface
    public void onchecking();

    @JavascriptInterface
    public void onnoupdate();

    @JavascriptInterface
    public void ondownloading();

    @JavascriptInterface
    public void onprogress();

    @JavascriptInterface
    public void oncached();

    @JavascriptInterface
    public void onupdateready();

    @JavascriptInterface
    public void onobselete();

    @JavascriptInterface
    public void onerror();
}
