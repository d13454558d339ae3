/*
 * Checks that the WeChat entry activity is declared and exported under the fixed class name used
 * to reach it. It also checks that a response intent with error code 0 makes the activity finish
 * during setup.
 */
package com.belretor.darkslash.wxapi;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void weChatFindsItByNameAndItHandlesTheResponseAndCloses() throws Exception {
        // The component is named by strings, so moving or renaming the class makes the lookup
        // below throw NameNotFoundException.
        Intent response = new Intent().setClassName("com.belretor.darkslash", "com.belretor.darkslash.wxapi.WXEntryActivity")
                .putExtra("_wxapi_baseresp_errcode", 0);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo info = pm.getActivityInfo(response.getComponent(), 0);
        assertTrue(info.exported);

        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, response).setup().get();
        assertTrue(activity.isFinishing());
    }
}
