/*
 * Four unrelated static helpers: the MIME type for a file name's extension, the MD5 hex digest of
 * a UTF-8 string, the kind of active network, and whether the configured language is Chinese.
 */
package com.evnotec.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.MimeTypeMap;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Tools 工具类
 *
 */
public class Tools {

    /**
     * 根据文件扩展名获取MIME类型
     *
     * @param fileName 文件名
     * @return MIME类型，未知时返回null
     */
    public static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        // Locale.US keeps lowercasing independent of the device locale, so "A.PNG" looks up "png".
        // A name ending in a dot looks up an empty extension.
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * 计算字符串的MD5值
     *
     * @return 32位小写十六进制字符串
     */
    public static String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0..255, so -1 prints as "ff" rather
                // than as a negative number.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 检查网络状态
     *
     * @return 0 无网络，1 WIFI，2 移动网络
     */
    public static int CheckNetwork(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conn == null ? null : conn.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected()) {
            return 0;
        }
        // Any connected network other than wifi, not only mobile, is reported as 2.
        return netInfo.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    /**
     * 当前设置的语言是否为中文
     */
    public static boolean isZh(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Only the language is compared, so both zh_CN and zh_TW count as Chinese.
        return "zh".equals(locale.getLanguage());
    }
}
