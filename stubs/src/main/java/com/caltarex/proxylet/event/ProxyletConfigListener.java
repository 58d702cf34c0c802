// Stand-in for the proxylet engine API (not available): receives parameter changes.
package com.caltarex.proxylet.event;

import com.caltarex.proxylet.ProxyletException;

public interface ProxyletConfigListener {
  void configEvent(ProxyletConfigEvent event) throws ProxyletException;
}
