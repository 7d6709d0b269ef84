// Stand-in for plugin-x (the host): the IAP plug-in interface.
package org.cocos2dx.plugin;

import java.util.Hashtable;

public interface InterfaceIAP {
	void configDeveloperInfo(Hashtable<String, String> cpInfo);
	void payForProduct(Hashtable<String, String> productInfo);
	void setDebugMode(boolean debug);
	String getSDKVersion();
	String getPluginVersion();
}
