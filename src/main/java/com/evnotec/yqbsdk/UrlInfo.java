/*
 * Carries a page address with its ad settings, keyed by userkey, gameid and appkey, plus the time
 * it was loaded. The same fields travel three ways: through a Parcel via writeToParcel and
 * CREATOR, into shared preferences via saveURLInfo and back via loadURLInfo or the Context
 * constructor, and into the UrlDao table, which keeps every field except loadTime.
 */
package com.evnotec.yqbsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

public class UrlInfo implements Parcelable {

    /**
     * These preference keys are fixed under the single Constants.SP file, so the preferences hold
     * one record and each save overwrites the last.
     */
    private static final String USERKEY = "userkey";
    private static final String GAMEID = "gameid";
    private static final String APPKEY = "appkey";
    private static final String YQBURL = "yqburl";
    private static final String REMAINADS = "remainads";
    private static final String MODE = "mode";
    private static final String AUTOPLAY = "autoplay";
    private static final String LOADTIME = "loadtime";

    private String userkey;

    private String gameid;

    private String appkey;

    private String yqbUrl;

    private int remainAds;

    private String mode;

    private boolean autoPlay;

    /**
     * Milliseconds from System.currentTimeMillis when WebManager sets it, and zero when nothing
     * was stored.
     */
    private long loadTime;

    public String getUserkey() {

        return userkey;
    }

    public void setUserkey(String userkey) {

        this.userkey = userkey;
    }

    public String getGameid() {

        return gameid;
    }

    public void setGameid(String gameid) {

        this.gameid = gameid;
    }

    public String getAppkey() {

        return appkey;
    }

    public void setAppkey(String appkey) {

        this.appkey = appkey;
    }

    public String getYqbUrl() {

        return yqbUrl;
    }

    public void setYqbUrl(String yqbUrl) {

        this.yqbUrl = yqbUrl;
    }

    public int getRemainAds() {

        return remainAds;
    }

    public void setRemainAds(int remainAds) {

        this.remainAds = remainAds;
    }

    public String getMode() {

        return mode;
    }

    public void setMode(String mode) {

        this.mode = mode;
    }

    public boolean isAutoPlay() {

        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {

        this.autoPlay = autoPlay;
    }

    public long getLoadTime() {

        return loadTime;
    }

    public void setLoadTime(long loadTime) {

        this.loadTime = loadTime;
    }

    public UrlInfo() {}

    public UrlInfo(String userkey, String gameid, String appkey, String yqbUrl, int remainAds, String mode, boolean autoPlay, long loadTime) {

        this.userkey = userkey;
        this.gameid = gameid;
        this.appkey = appkey;
        this.yqbUrl = yqbUrl;
        this.remainAds = remainAds;
        this.mode = mode;
        this.autoPlay = autoPlay;
        this.loadTime = loadTime;
    }

    /**
     * Fills every field from preferences. With nothing stored, the strings are null, remainAds and
     * loadTime are 0, and autoPlay is true.
     */
    public UrlInfo(Context context) {

        loadURLInfo(context);
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        // The write order must match createFromParcel field for field. autoPlay goes before mode,
        // not in declaration order, so any change here needs the same change there.
        out.writeString(userkey);
        out.writeString(gameid);
        out.writeString(appkey);
        out.writeString(yqbUrl);
        out.writeInt(remainAds);
        // Stored as one byte, 1 for true and 0 for false; any nonzero byte reads back as true.
        out.writeByte((byte) (autoPlay ? 1 : 0));
        out.writeString(mode);
        out.writeLong(loadTime);
    }

    public static final Parcelable.Creator<UrlInfo> CREATOR = new Creator<UrlInfo>() {

        @Override
        public UrlInfo[] newArray(int size) {

            return new UrlInfo[size];
        }

        @Override
        public UrlInfo createFromParcel(Parcel src) {

            // Starts from the empty constructor and reads the fields in exactly the order
            // writeToParcel wrote them.
            UrlInfo info = new UrlInfo();
            info.userkey = src.readString();
            info.gameid = src.readString();
            info.appkey = src.readString();
            info.yqbUrl = src.readString();
            info.remainAds = src.readInt();
            info.autoPlay = src.readByte() != 0;
            info.mode = src.readString();
            info.loadTime = src.readLong();
            return info;
        }
    };

    public void saveURLInfo(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(USERKEY, userkey);
        editor.putString(GAMEID, gameid);
        editor.putString(APPKEY, appkey);
        editor.putString(YQBURL, yqbUrl);
        editor.putInt(REMAINADS, remainAds);
        editor.putBoolean(AUTOPLAY, autoPlay);
        editor.putString(MODE, mode);
        editor.putLong(LOADTIME, loadTime);
        // commit writes to storage before returning, unlike apply.
        editor.commit();
    }

    public void loadURLInfo(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SP, Context.MODE_PRIVATE);
        userkey = sharedPreferences.getString(USERKEY, null);
        gameid = sharedPreferences.getString(GAMEID, null);
        appkey = sharedPreferences.getString(APPKEY, null);
        yqbUrl = sharedPreferences.getString(YQBURL, null);
        remainAds = sharedPreferences.getInt(REMAINADS, 0);
        // autoPlay defaults to true when absent, while remainAds defaults to 0.
        autoPlay = sharedPreferences.getBoolean(AUTOPLAY, true);
        mode = sharedPreferences.getString(MODE, null);
        loadTime = sharedPreferences.getLong(LOADTIME, 0);
    }
}
