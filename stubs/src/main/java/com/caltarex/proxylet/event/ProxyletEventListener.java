// Stand-in for the proxylet engine API (not available): receives the events fired on a request.
package com.caltarex.proxylet.event;

public interface ProxyletEventListener {
  void proxyletEvent(ProxyletEvent event);
}
