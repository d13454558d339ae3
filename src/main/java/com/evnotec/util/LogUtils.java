/*
 * Each method passes one message to android.util.Log at info, debug or error level and adds
 * nothing else.
 */
package com.evnotec.util;

import android.util.Log;

/**
 * LogUtils 日志工具类，所有日志使用同一个TAG
 *
 */
public class LogUtils {

    private static final String TAG = "YqbSDK";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
