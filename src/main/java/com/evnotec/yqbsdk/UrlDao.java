/*
 * Stores and reads back one cached UrlInfo per userkey, gameid and appkey in the urlcache table of
 * the database that DBHelper opens. Each call opens the database, runs one statement and closes
 * the helper before returning. Both methods are synchronized, so calls on one instance do not
 * interleave.
 */
package com.evnotec.yqbsdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class UrlDao {

    private DBHelper helper;

    public UrlDao(Context context) {
        helper = new DBHelper(context);
    }

    public synchronized void saveUrl(UrlInfo uf) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String replaceSQL = "replace into urlcache(userkey, gameid, appkey, yqbURL, remainAds, mode, autoPlay) values (?,?,?,?,?,?,?)";
        // "replace into" overwrites a row that collides on a unique key of the table. autoPlay is
        // bound as a boolean, and getURL reads it back as an int.
        db.execSQL(replaceSQL, new Object[] {uf.getUserkey(), uf.getGameid(), uf.getAppkey(), uf.getYqbUrl(), uf.getRemainAds(), uf.getMode(), uf.isAutoPlay()});

        helper.close();
    }

    public synchronized UrlInfo getURL(String userkey, String gameid, String appkey) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String selectSQL = "select yqbURL, remainAds, mode, autoPlay from urlcache where userkey=? and gameid=? and appkey=?";
        Cursor cursor = db.rawQuery(selectSQL, new String[] {userkey, gameid, appkey});
        UrlInfo uf = null;
        if (cursor.moveToFirst()) {
            uf = new UrlInfo();
            uf.setUserkey(userkey);
            uf.setGameid(gameid);
            uf.setAppkey(appkey);
            uf.setYqbUrl(cursor.getString(0));
            uf.setRemainAds(cursor.getInt(1));
            uf.setMode(cursor.getString(2));
            uf.setAutoPlay(cursor.getInt(3) != 0);
        }

        cursor.close();
        helper.close();

        return uf;
    }
}
