/*
 * Stand-in of Cocos2d-x plugin-x's IAPWrapper (the plug-in host's Java side, not served by any
 * registry here). There it hands a pay result to the game's native code; here the last result is
 * logged and kept where the start and the tests can read it.
 */
package org.cocos2dx.plugin;

import android.util.Log;

public class IAPWrapper {
    public static volatile int lastPayResult = -1;
    public static volatile String lastPayMessage;

    public static void onPayResult(InterfaceIAP obj, int ret, String msg) {
        Log.i("IAPWrapper", "pay result " + ret + ": " + msg);
        lastPayMessage = msg;
        lastPayResult = ret;
    }
}
