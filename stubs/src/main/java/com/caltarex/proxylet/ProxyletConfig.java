// Stand-in for the proxylet engine API (not available): a proxylet's settings, given to init().
package com.caltarex.proxylet;

import com.caltarex.proxylet.event.ProxyletConfigListener;

public interface ProxyletConfig {
  ProxyletContext getProxyletContext();
  /** The value of a required parameter; an IllegalArgumentException when it is missing. */
  String getStringParameter(String name);
  String getStringParameter(String name, String def);
  int getIntParameter(String name);
  int getIntParameter(String name, int def);
  boolean getBooleanParameter(String name);
  boolean getBooleanParameter(String name, boolean def);
  void registerProxyletConfigListener(ProxyletConfigListener listener);
}
