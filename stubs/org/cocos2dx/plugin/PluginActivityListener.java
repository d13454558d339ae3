/*
 * Stand-in of Cocos2d-x plugin-x's PluginActivityListener (the plug-in host's Java side, not
 * served by any registry here): what a plug-in hears of its host activity's lifecycle.
 */
package org.cocos2dx.plugin;

import android.content.Intent;
import android.view.KeyEvent;

public interface PluginActivityListener {
    public void onResume();

    public void onPause();

    public void onDestroy();

    public void onStart();

    public void onStop();

    public boolean onKeyUp(int keyCode, KeyEvent event);

    public boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
