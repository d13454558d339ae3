/*
 * Records which system download id belongs to which URL. Downloader uses it to find an earlier
 * download of a URL and to recognise its own completion broadcasts. Each method is synchronized,
 * opens the database, runs one statement and closes the helper before returning, so every call
 * reopens it.
 */
package com.evnotec.yqbsdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DownloadDao {

    private DBHelper helper;

    protected DownloadDao(Context context) {
        helper = new DBHelper(context);
    }

    public synchronized void saveURL(DownloadInfo downloadInfo) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // replace into deletes any row that clashes on downloadUrl or downloadId before inserting,
        // so enqueuing a URL again overwrites its old id.
        String sql = "replace into downloadInfo(downloadUrl, downloadId) values(?, ?)";
        Object bindArgs[] = new Object[]{
                downloadInfo.getDownloadUrl(),
                downloadInfo.getDownloadId()
        };
        db.execSQL(sql, bindArgs);
        helper.close();
    }

    public synchronized long getDownloadId(String downloadUrl) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "select downloadId from downloadInfo where downloadUrl=?";
        Cursor cursor = db.rawQuery(sql, new String[]{downloadUrl});
        // -1 is returned when the URL has no row; Downloader reads this as "never downloaded".
        long downloadId = -1;
        if (cursor.moveToFirst()) {
            downloadId = cursor.getLong(0);
        }
        cursor.close();
        helper.close();
        return downloadId;
    }

    public synchronized boolean isSdkDownload(long downloadId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "select count(*) from downloadInfo where downloadId=?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(downloadId)});
        // count(*) always yields exactly one row, so the result of moveToFirst needs no check
        // here.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        helper.close();
        return count != 0;
    }
}
