/*
 * Sends a map of strings as one URL-encoded form POST and returns the response body decoded as
 * UTF-8. Any status other than 200 becomes an IOException. The finally block disconnects the
 * connection on every path, whether the call succeeds or fails.
 */
package com.evnotec.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HttpUtils 网络请求工具类
 *
 */
public class HttpUtils {

    private static final String CHARSET = "UTF-8";

    private static final int TIMEOUT = 10000;

    /**
     * 以表单方式POST参数
     *
     * @param params 请求参数
     * @param url    请求地址
     * @return 服务器返回的内容
     * @throws IOException 网络错误或服务器返回非200
     */
    public static String doPost(Map<String, String> params, String url) throws IOException {
        StringBuilder body = new StringBuilder();
        // Pairs follow the map's iteration order, and an empty map sends an empty body. For
        // example, {a: "x y", b: "1&2"} becomes a=x+y&b=1%262.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=')
                    .append(URLEncoder.encode(entry.getValue(), CHARSET));
        }
        byte[] data = body.toString().getBytes(CHARSET);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
            // The body is encoded beforehand because fixed-length streaming needs its exact byte
            // count, and then sends it without buffering.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // Reads 4096-byte chunks until the end of the stream and decodes only once at the end,
            // so multi-byte characters that span two chunks stay intact.
            while ((len = in.read(buffer)) != -1) {
                result.write(buffer, 0, len);
            }
            in.close();
            return result.toString(CHARSET);
        } finally {
            conn.disconnect();
        }
    }
}
