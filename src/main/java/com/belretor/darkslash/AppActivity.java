package com.belretor.darkslash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.evnotec.yqbsdk.YqbMenu;
import com.evnotec.yqbsdk.YqbSDK;

import org.cocos2dx.plugin.PluginWrapper;

/**
 * The game's activity, reduced to this code's part of it: it hosts plugin-x, the coin SDK with
 * its menu, and the Play Games plug-in. The game loads the billing plug-in itself when it sets
 * billing up. The Cocos2d-x engine and scene are not here.
 */
public class AppActivity extends Activity {
    public static final String GAME_ID = "darkslash";
    public static final String APP_KEY = "d4rk5l45h0app0key";

    private YqbSDK yqbSDK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PluginWrapper.init(this);
        yqbSDK = new YqbSDK(this, GAME_ID, APP_KEY);
        YqbMenu menu = new YqbMenu(this, yqbSDK, YqbMenu.MenuType.DIRECTION2);
        addContentView(menu, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));
        PluginWrapper.initPlugin("com.belretor.plugin.VeePluginGooglePlay");
    }

    @Override
    protected void onStart() {
        super.onStart();
        PluginWrapper.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginWrapper.onResume();
    }

    @Override
    protected void onPause() {
        PluginWrapper.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        PluginWrapper.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        PluginWrapper.onDestroy();
        yqbSDK.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!PluginWrapper.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
