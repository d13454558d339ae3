/*
 * Stand-in of Umeng's social SDK WXCallbackActivity (a sign-in and sharing service, not served
 * by any registry here): the activity that WeChat starts with its response. It reads the
 * response's error code, logs it and closes.
 */
package com.umeng.socialize.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class WXCallbackActivity extends Activity {
    public static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        Log.i("WXCallbackActivity", "WeChat response, errCode " + intent.getIntExtra(EXTRA_ERR_CODE, 0));
        finish();
    }
}
