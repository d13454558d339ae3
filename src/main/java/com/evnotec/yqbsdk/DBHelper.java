/*
 * Opens the SDK's local SQLite database at version 1. It has two tables: a URL cache keyed by
 * userkey, gameid and appkey, and the downloadInfo table that DownloadDao uses to map download
 * URLs to system download ids.
 */
package com.evnotec.yqbsdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context) {
        super(context, "yqbsdk.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key allows one cache row per userkey, gameid and appkey triple.
        db.execSQL("create table urlcache(" +
                "userkey char not null, " +
                "gameid char not null, " +
                "appkey char not null, " +
                "yqbURL char, " +
                "remainAds integer, " +
                "mode char, " +
                "autoPlay boolean, " +
                "primary key(userkey, gameid, appkey))");
        db.execSQL("create table downloadInfo(" +
                "downloadUrl char primary key, " +
                "downloadId long not null unique)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS urlcache");
        onCreate(db);
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase();
    }
}
