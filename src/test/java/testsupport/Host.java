/*
 * Holds what all the tests share. One AdServer is started once per JVM and set as the HTTP proxy,
 * so HTTP requests that use the JVM's proxy settings reach it. server resets its fields and
 * SDKContainer's process-wide cache and loading flag before each test. network sets Robolectric's
 * active connection, and waitFor and settle run the main looper, where callbacks posted by the
 * code under test are handled. recorder turns listener calls into strings, and describe prints a
 * view tree.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evnotec.yqbsdk.ExchangeListener;
import com.evnotec.yqbsdk.SDKContainer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/** What the tests share: the ad server's stand-in behind the JVM's proxy, the network, waiting. */
public final class Host {
    public static final AdServer SERVER = new AdServer();

    static {
        try {
            System.setProperty("http.proxyHost", "127.0.0.1");
            // start returns the port the server listens on; an IOException becomes
            // ExceptionInInitializerError, so every test that touches Host fails.
            System.setProperty("http.proxyPort", String.valueOf(SERVER.start()));
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Resets the server's settings and the SDK's process-wide state for a new test. */
    public static AdServer server() {
        SERVER.mode = "pasv";
        SERVER.remainAds = 10;
        SERVER.autoPlay = false;
        SERVER.yqbLackTip = 1;
        SERVER.startingCoins = 100;
        SERVER.failing = false;
        SERVER.requests.clear();
        // SDKContainer is shared by the whole process, so a link cached or a loading flag left set
        // by one test would reach the next.
        SDKContainer.getInstance().setCacheInfo(null);
        SDKContainer.getInstance().isLoading().set(false);
        return SERVER;
    }

    /** An ExchangeListener that notes "error" or "item xN left B" in events. */
    public static ExchangeListener recorder(List<String> events) {
        return new ExchangeListener() {
            public void onError() {
                events.add("error");
            }

            public void onSuccess(String itemID, int num, int yqbBalance) {
                events.add(itemID + " x" + num + " left " + yqbBalance);
            }
        };
    }

    /** 1 Wi-Fi, 2 mobile, 0 none, as Tools.CheckNetwork counts them. */
    public static void network(int kind) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kind 0 gives a null active network, meaning offline; 1 gives Wi-Fi, and any other value,
        // such as 2 or 3, gives mobile.
        NetworkInfo info = kind == 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                kind == 1 ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Runs the main looper until the condition holds; fails after five seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 10 ms for up to 5,000 ms; the condition is checked before the deadline, so
        // one that becomes true on the last pass still passes.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Running posted tasks first lets callbacks from finished requests change state before
            // the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets requests in flight finish (for checks that something did not happen). */
    public static void settle() {
        // Always runs the full 300 ms, so a check that something did not happen only covers work
        // finishing within that window.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The view tree as indented lines. */
    public static String describe(View view, String indent) {
        StringBuilder out = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // Only views with an id get a name; getResourceEntryName throws
            // Resources.NotFoundException for an id that is not a resource.
            out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        out.append(view.getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of nesting adds two spaces of indent.
                out.append(describe(group.getChildAt(i), indent + "  "));
            }
        }
        return out.toString();
    }
}
