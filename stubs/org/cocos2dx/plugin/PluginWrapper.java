/*
 * Stand-in of Cocos2d-x plugin-x's PluginWrapper (the plug-in host's Java side, not served by any
 * registry here): it holds the game's activity, loads plug-ins by class name with that activity
 * as their Context, runs tasks on the main thread and hands the activity's lifecycle and results
 * on to the plug-ins that listen.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PluginWrapper {
    private static final String TAG = "PluginWrapper";

    private static Activity sActivity;
    private static Handler sMainThreadHandler;
    private static final List<PluginActivityListener> sListeners = new ArrayList<PluginActivityListener>();

    public static void init(Activity activity) {
        sActivity = activity;
        sMainThreadHandler = new Handler(Looper.getMainLooper());
        sListeners.clear();
    }

    /** Creates the plug-in of that class through its (Context) constructor; null if it can't. */
    public static Object initPlugin(String classFullName) {
        try {
            return Class.forName(classFullName).getDeclaredConstructor(Context.class).newInstance(sActivity);
        } catch (Exception e) {
            Log.e(TAG, "can't load plug-in " + classFullName, e);
            return null;
        }
    }

    public static void runOnMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            sMainThreadHandler.post(r);
        }
    }

    public static void AddActivityListener(PluginActivityListener listener) {
        sListeners.add(listener);
    }

    public static void onStart() {
        for (PluginActivityListener listener : sListeners) {
            listener.onStart();
        }
    }

    public static void onResume() {
        for (PluginActivityListener listener : sListeners) {
            listener.onResume();
        }
    }

    public static void onPause() {
        for (PluginActivityListener listener : sListeners) {
            listener.onPause();
        }
    }

    public static void onStop() {
        for (PluginActivityListener listener : sListeners) {
            listener.onStop();
        }
    }

    public static void onDestroy() {
        for (PluginActivityListener listener : sListeners) {
            listener.onDestroy();
        }
    }

    /** True when a plug-in handled the result. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (PluginActivityListener listener : sListeners) {
            handled |= listener.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }
}
