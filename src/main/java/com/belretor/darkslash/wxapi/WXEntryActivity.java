/*
 * Empty activity subclass whose behavior comes entirely from the Umeng WXCallbackActivity.
 */
package com.belretor.darkslash.wxapi;

import com.umeng.socialize.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
