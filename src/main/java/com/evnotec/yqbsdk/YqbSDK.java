/*
 * Holds a game's id, its appkey and a user key, and wires them to a WebManager and an Exchange
 * that each receive this instance. Construction also registers the instance with SDKContainer and
 * keeps the returned index. Public calls delegate: exchange goes to Exchange, open goes to
 * WebManager. The balance and the exchgFail flag are shared state those helpers reach through the
 * protected accessors. onDestroy releases both helpers and unregisters, and is meant to be the
 * last call.
 */
package com.evnotec.yqbsdk;

import android.app.Activity;
import android.content.Context;

import com.evnotec.util.DeviceUuidFactory;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * SDK管理类
 *
 */
public class YqbSDK {
    private Context context;
    private String gameid;
    private String appkey;
    private String userkey;
    private WebManager webManager;// 管理网页相关的操作
    private ExchangeListener exchangeListener;
    private Exchange exchange;// 管理兑换相关的操作
    /**
     * Starts at -1 until setYqbBalance stores a value. The AtomicInteger makes a set from one
     * thread visible to a get on another.
     */
    private AtomicInteger yqbBalance = new AtomicInteger(-1);
    private int index;
    /**
     * Only open(boolean) sets this; the public open() resets it to false.
     */
    private boolean exchgFail = false;

    /**
     * @param gameid                游戏的ID
     * @param appkey                游戏的appkey
     * @param userkey                玩家的用户标识
     */
    public YqbSDK(Activity context, String gameid, String appkey,
                  String userkey) {
        this.context = context;
        this.gameid = gameid;
        this.appkey = appkey;
        this.userkey = userkey;
        this.webManager = new WebManager(this);
        this.exchange = new Exchange(this);
        // The index is whatever SDKContainer returns; getIndex exposes it.
        index = SDKContainer.getInstance().register(this);
    }

    protected boolean isExchgFail() {
        return exchgFail;
    }

    protected void setYqbBalance(int balanceYqb) {
        this.yqbBalance.set(balanceYqb);
    }

    protected int getYqbBalance() {
        return yqbBalance.get();
    }

    /**
     * 使用设备UUID作为userkey的构造函数
     */
    public YqbSDK(Activity context, String gameid, String appkey) {
        // The user key is the string form of the device UUID.
        this(context, gameid, appkey, DeviceUuidFactory.getDeviceUuid(context)
                .toString());
    }

    protected int getIndex() {
        return index;
    }

    /**
     * 以下为属性的get方法
     */
    protected Context getContext() {
        return context;
    }

    protected String getGameid() {
        return gameid;
    }

    protected String getAppkey() {
        return appkey;
    }

    protected String getUserkey() {
        return userkey;
    }

    protected WebManager getWebManager() {
        return webManager;
    }

    protected ExchangeListener getExchangeListener() {
        return exchangeListener;
    }

    /**
     * 用于设置成功花费荧光币后的回调函数
     *
     * @param exchangeListener 回调接口
     */
    public void setExchangeListener(ExchangeListener exchangeListener) {
        // The listener is stored here for getExchangeListener and is also handed to Exchange.
        this.exchangeListener = exchangeListener;
        this.exchange.setExchangeListener(exchangeListener);
    }

    /**
     * 激活荧光币消费，兑换数量为1
     *
     * @param itemID 兑换的物品ID
     */
    public void exchange(String itemID) {
        // Uses a fixed quantity of 1.
        exchange.exchange(itemID, 1);
    }

    /**
     * 激活荧光币消费
     *
     * @param itemID   兑换的物品ID
     * @param exchgNum 兑换数量
     */
    public void exchange(String itemID, int exchgNum) {
        exchange.exchange(itemID, exchgNum);
    }

    /**
     * 打开获取荧光币的界面
     */
    public void open() {
        this.open(false);
    }

    protected void open(boolean backAfterExchange) {
        // The flag is recorded before the page opens, so it is already set when openWeb runs.
        this.exchgFail = backAfterExchange;
        webManager.openWeb();
    }

    /**
     * 资源管理：释放网页与兑换相关资源并注销SDK
     */
    public void onDestroy() {
        // Web resources are released first, then exchange resources, and the instance is
        // unregistered last.
        webManager.onDestroy();
        exchange.onDestroy();
        SDKContainer.getInstance().unRegister(this);
    }
}
