/*
 * Loads the SDK page into a WebView that is created here and attached to no layout, with app
 * cache, DOM storage and database enabled, and then destroys it. preloadWebView records the
 * UrlInfo in SDKContainer, sets storage under the given path and loads the page. Page completion,
 * load errors and the app-cache events that page scripts send through JSCallback all call
 * releaseWebView. Release takes two steps: the first non-forced call only sets releaseTag, and the
 * second destroys the WebView, while releaseWebView(true) destroys it at once.
 */
package com.evnotec.yqbsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evnotec.util.LogUtils;

public class PreloadManager {
    
    private Context context;
    /**
     * Bound to the Looper of the thread that creates the manager. JSCallback posts through it
     * because JavascriptInterface methods run on a WebView background thread.
     */
    private Handler handler = new Handler();
    /**
     * Set by the first non-forced release and cleared on destruction, so two release triggers are
     * needed before the WebView is torn down.
     */
    private boolean releaseTag;
    private WebView webView;

    protected PreloadManager(Context context) {
        this.context = context;
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void preloadWebView(final String path,UrlInfo urlInfo) {
        LogUtils.d("preload webview");
        SDKContainer.getInstance().setCacheInfo(urlInfo);
        webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        // 1024*1024*4 is 4194304 bytes, the starting app cache limit that onReachedMaxAppCacheSize
        // may raise.
        settings.setAppCacheMaxSize(1024*1024*4);        
        settings.setAppCachePath(path);        
        settings.setDatabaseEnabled(true);
        // Database files share the directory that the app cache uses.
        settings.setDatabasePath(path);
        webView.setWebViewClient(new WebViewClient(){


            @Override
            public void doUpdateVisitedHistory(WebView view, String url,
                    boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                LogUtils.d("onReceivedError:"+errorCode+" "+description);                
                // A load error counts as one release trigger, not as an immediate teardown.
                releaseWebView(false);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {                
                LogUtils.d("onPageFinished");
                // Completion is one trigger, and the WebView lives on until a second one, such as
                // an app cache event from JSCallback.
                releaseWebView(false);
                super.onPageFinished(view, url);
            }            
        });
        webView.setWebChromeClient(new WebChromeClient(){

           

            @Override
            public void onReachedMaxAppCacheSize(long requiredStorage,
                    long quota, WebStorage.QuotaUpdater quotaUpdater) {
                LogUtils.d("requiredStorage:"+requiredStorage+" quota:"+quota);
                // Grants double the request: 5000000 bytes required sets the quota to 10000000.
                quotaUpdater.updateQuota(requiredStorage*2);
              }
        });
        webView.addJavascriptInterface(new JSCallback(), "webView");
        // The parameters are appended with &, so getYqbUrl is expected to carry a query already.
        // Because the tag holds getLoadTime, a different load time gives a different URL.
        String url = urlInfo.getYqbUrl()+"&sdk=2"+"&tag="+urlInfo.getLoadTime();
        LogUtils.i("preload:"+url);
        webView.loadUrl(url);
    }
    
    /**
     * Trace: onPageFinished calls this with false while releaseTag is false, so the tag becomes
     * true. A later oncached finds it true, destroys the WebView and resets the tag. Once webView
     * is null, calls do nothing and leave the tag unchanged.
     */
    protected void releaseWebView(boolean forceRelease) {
        if(webView!=null){
            if(releaseTag||forceRelease){ 
                LogUtils.d("release webview");
                webView.loadUrl("about:blank");
                webView.freeMemory();
                webView.destroy();
                webView = null;
                releaseTag = false;
            }else{
                LogUtils.d("set release tag");
                releaseTag = true;
            }        
        }
    }
    
    /**
     * onchecking and ondownloading only log, and onprogress does nothing. Each of the other five
     * posts one non-forced release to handler rather than touching the WebView on the calling
     * thread.
     */
    private class JSCallback implements ApplicationCacheListener{

        @Override
        @JavascriptInterface
        public void onchecking() {
            LogUtils.i("onchecking");
        }

        @JavascriptInterface
        @Override
        public void onnoupdate() {
            LogUtils.i("onnoupdate");
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                    releaseWebView(false);
                }
            });
        }

        @Override
        @JavascriptInterface
        public void ondownloading() {
            LogUtils.i("ondownloading");
        }

        @Override
        @JavascriptInterface
        public void onprogress() {
        }

        @Override
        @JavascriptInterface
        public void oncached() {
            LogUtils.i("oncached");
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                    releaseWebView(false);
                }
            });
        }

        @Override
        @JavascriptInterface
        public void onupdateready() {
            LogUtils.i("onupdateready");
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                    releaseWebView(false);    
                }
            });
        }

        @Override
        @JavascriptInterface
        public void onobselete() {
            LogUtils.i("onobselete");
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                    releaseWebView(false);    
                }
            });
        }

        @Override
        @JavascriptInterface
        public void onerror() {
            LogUtils.i("onerror");
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                    releaseWebView(false);    
                }
            });
        }
        
    }   

}
