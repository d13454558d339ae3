/*
 * Stand-in of Cocos2d-x plugin-x's InterfaceIAP (the plug-in host's Java side, not served by any
 * registry here): the calls the game makes on an in-app purchase plug-in.
 */
package org.cocos2dx.plugin;

import java.util.Hashtable;

public interface InterfaceIAP {
    public void configDeveloperInfo(Hashtable<String, String> cpInfo);

    public void payForProduct(Hashtable<String, String> cpInfo);

    public void setDebugMode(boolean debug);

    public String getSDKVersion();

    public String getPluginVersion();
}
