/*
 * Stand-in of the ad server that the YqbSDK talks to (a game's server, not rebuilt): a small HTTP
 * server on 127.0.0.1 that keeps games, users and coin balances. The SDK reaches it at the
 * addresses in Constants through the JVM's proxy setting (http.proxyHost=127.0.0.1,
 * http.proxyPort=its port).
 *   /2/goYQB      the earn page's link for a user of a game, and the ad settings below;
 *   /2/rest       UserService.autoRegLogin registers a user with startingCoins;
 *   /2/sdkExchgr2 spends coins: 1008 unregistered, 1003 too few coins, 1002 bad signature.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer {
    /** Settings that goYQB answers with and the exchange uses. */
    public volatile String mode = "pasv";
    public volatile int remainAds = 10;
    public volatile boolean autoPlay = false;
    public volatile int yqbLackTip = 1;
    public volatile int startingCoins = 100;
    /** While set, every endpoint does nothing and answers with a server error (500). */
    public volatile boolean failing = false;

    /** The paths asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, String> appKeys = new HashMap<String, String>();
    private final Map<String, Integer> balances = new HashMap<String, Integer>();
    private HttpServer server;

    public synchronized void addGame(String gameid, String appkey) {
        appKeys.put(gameid, appkey);
    }

    public synchronized void setBalance(String gameid, String userkey, int coins) {
        balances.put(gameid + "/" + userkey, coins);
    }

    /** Starts on a free port of 127.0.0.1 and returns it. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/2/goYQB", new Endpoint() {
            JSONObject answer(Map<String, String> p) throws JSONException {
                return goYQB(p);
            }
        });
        server.createContext("/2/rest", new Endpoint() {
            JSONObject answer(Map<String, String> p) throws JSONException {
                return rest(p);
            }
        });
        server.createContext("/2/sdkExchgr2", new Endpoint() {
            JSONObject answer(Map<String, String> p) throws JSONException {
                return exchange(p);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized JSONObject goYQB(Map<String, String> p) throws JSONException {
        String gameid = p.get("gameid");
        String userkey = p.get("userkey");
        if (userkey == null || !p.get("appkey").equals(appKeys.get(gameid))) {
            return new JSONObject().put("retcode", "0");
        }
        String language = p.containsKey("language") ? p.get("language") : "zh";
        JSONObject data = new JSONObject()
                .put("yqbURL", "http://www.adserver.example/yqb/earn?u=" + encode(userkey) + "&gameid="
                        + encode(gameid) + "&language=" + language)
                .put("autoPlay", autoPlay)
                .put("remainAds", remainAds)
                .put("mode", mode);
        return new JSONObject().put("retcode", "1").put("data", data);
    }

    private synchronized JSONObject rest(Map<String, String> p) throws JSONException {
        if (!"UserService.autoRegLogin".equals(p.get("entrance")) || p.get("userkey") == null
                || p.get("uuid") == null || !appKeys.containsKey(p.get("gameid"))) {
            return new JSONObject().put("retcode", "0");
        }
        String key = p.get("gameid") + "/" + p.get("userkey");
        if (!balances.containsKey(key)) {
            balances.put(key, startingCoins);
        }
        return new JSONObject().put("retcode", "1");
    }

    private synchronized JSONObject exchange(Map<String, String> p) throws JSONException {
        String user = p.get("u");
        String gameid = p.get("gameID");
        String appkey = appKeys.get(gameid);
        if (appkey == null || user == null || p.get("mod") == null || !md5(user + p.get("mod") + appkey).equals(p.get("e"))) {
            return new JSONObject().put("retcode", "1002");
        }
        String key = gameid + "/" + user;
        Integer balance = balances.get(key);
        if (balance == null) {
            return new JSONObject().put("retcode", "1008");
        }
        String itemID = p.get("itemID");
        int exchgNum = Integer.parseInt(p.get("exchgNum"));
        if (balance < exchgNum) {
            return new JSONObject().put("retcode", "1003").put("data", new JSONObject().put("yqbLackTip", yqbLackTip));
        }
        balance -= exchgNum;
        balances.put(key, balance);
        JSONObject data = new JSONObject()
                .put("yqbBalance", balance)
                .put("earnItemID", itemID)
                .put("earnItemNum", exchgNum)
                .put("okTip", "You got " + exchgNum + " x " + itemID + ". Coins left: " + balance);
        return new JSONObject().put("retcode", "1").put("data", data);
    }

    private static String encode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a form-encoded POST and writes the JSON answer. */
    private abstract class Endpoint implements HttpHandler {
        abstract JSONObject answer(Map<String, String> params) throws JSONException;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            requests.add(exchange.getRequestURI().getPath());
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                body.write(buffer, 0, len);
            }
            Map<String, String> params = new HashMap<String, String>();
            for (String pair : body.toString("UTF-8").split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            byte[] out;
            int status = 200;
            try {
                if (failing) {
                    throw new IllegalStateException("server error");
                }
                out = answer(params).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException | RuntimeException e) {
                status = failing ? 500 : 400;
                out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        }
    }
}
