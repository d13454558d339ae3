/*
 * Holds process-wide SDK state in one eagerly created instance: weak references to YqbSDK objects,
 * a shared loading flag, and the UrlInfo that PreloadManager stores before preloading.
 */
package com.evnotec.yqbsdk;

import com.evnotec.util.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * sdk manager, one instance per process
 * 
 */
public class SDKContainer {
    private static SDKContainer container = new SDKContainer();
    private AtomicBoolean loading = new AtomicBoolean();
    private List<WeakReference<YqbSDK>> sdkList = new ArrayList<WeakReference<YqbSDK>>();
    private UrlInfo cacheInfo;

    private SDKContainer() {
    }

    public static SDKContainer getInstance() {
        return container;
    }

    /**
     * Drops cleared references and then appends. For example, with the list [A, cleared],
     * registering B prunes it to [A], appends B and returns 1. Later pruning can shift that
     * position.
     */
    public int register(YqbSDK yqbSDK) {
        Iterator<WeakReference<YqbSDK>> iterator = sdkList.iterator();
        while(iterator.hasNext()){
            WeakReference<YqbSDK> sdkRef =  iterator.next();
            if(sdkRef.get()==null){
                iterator.remove();
            }
        }
        sdkList.add(new WeakReference<YqbSDK>(yqbSDK));
        LogUtils.i("SDK register, num:"+sdkList.size());
        return sdkList.size() - 1;
    }

    /**
     * Removes entries that hold yqbSDK by identity, plus any cleared ones; an unknown instance
     * only triggers pruning.
     */
    public void unRegister(YqbSDK yqbSDK) {
        Iterator<WeakReference<YqbSDK>> iterator = sdkList.iterator();
        while(iterator.hasNext()){
            WeakReference<YqbSDK> sdkRef =  iterator.next();
            if(sdkRef.get()==null||sdkRef.get()==yqbSDK){
                iterator.remove();
            }
        }
        LogUtils.i("SDK unRegister, num:"+sdkList.size());
    }

    /**
     * Returns the internal list itself, so callers see and change the same entries.
     */
    public List<WeakReference<YqbSDK>> getSDKList() {
        return sdkList;
    }

    /**
     * Returns the flag object itself, so every caller shares it and can call compareAndSet on it.
     */
    public AtomicBoolean isLoading() {
        return loading;
    }

    public UrlInfo getCacheInfo() {
        return cacheInfo;
    }

    public void setCacheInfo(UrlInfo cacheInfo) {
        this.cacheInfo = cacheInfo;
    }
}
