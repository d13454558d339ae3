/*
 * Fetches an image from a URL and decodes it into an Android Bitmap or Drawable. GetImageByUrl
 * opens the connection stream. The two decoding helpers call it, decode the stream only if one
 * came back, and close it in a finally block. They return null on failure instead of throwing.
 */
package com.evnotec.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * ImageUtil 工具类
 *
 */
public class ImageUtil {

    /**
     * 根据图片的网络地址获取图片输入流
     *
     * @param url
     * 图片的URL地址
     * @return 如果成功返回该图片的输入流，不成功返回null
     */
    protected static InputStream GetImageByUrl(String url) throws MalformedURLException {
        // A malformed URL throws here, before the try block, so the exception reaches the caller
        // instead of being swallowed like the I/O errors below.
        URL connectUrl = new URL(url);
        InputStream inputStream = null;
        try {
            URLConnection conn = connectUrl.openConnection();
            // The two-second limit covers only establishing the connection; no read timeout is
            // set, so a slow server can still stall the read.
            conn.setConnectTimeout(2000);
            // If the connection or stream fails, the catch below leaves inputStream null, and
            // callers take null to mean the fetch failed.
            inputStream = conn.getInputStream();
        } catch (IOException e) {
        }
        return inputStream;
    }

    /**
     * 根据图片的网络地址获取图片
     *
     * @param url 图片的URL地址
     * @return 返回图片，如果不成功返回null
     */
    public static Bitmap GetBitmapByUrl(String url) {
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            inputStream = ImageUtil.GetImageByUrl(url);
            if (inputStream != null) {
                // decodeStream also yields null when the bytes are not a decodable image, so a
                // null Bitmap can mean either a failed fetch or bad data.
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
        } catch (MalformedURLException e) {
        } finally {
            // Closing in finally releases the connection's stream even when decoding throws.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }

    /**
     * 根据图片的网络地址获取图片
     *
     * @param url 图片的URL地址
     * @return 返回图片，如果不成功返回null
     */
    protected static Drawable GetDrawableByUrl(String url) {
        InputStream inputStream = null;
        Drawable drawable = null;
        try {
            inputStream = ImageUtil.GetImageByUrl(url);
            if (inputStream != null) {
                drawable = Drawable.createFromStream(inputStream, "src");
            }
        } catch (MalformedURLException e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return drawable;

    }
}
