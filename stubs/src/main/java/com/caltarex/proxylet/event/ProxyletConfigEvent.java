// Stand-in for the proxylet engine API (not available): tells a listener which parameters changed.
package com.caltarex.proxylet.event;

import com.caltarex.proxylet.ProxyletConfig;

public interface ProxyletConfigEvent {
  ProxyletConfig getProxyletConfig();
  String[] getChangedParameters();
}
