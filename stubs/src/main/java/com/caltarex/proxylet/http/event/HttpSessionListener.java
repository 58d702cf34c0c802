// Stand-in for the proxylet engine API (not available): a proxylet told when the engine starts
// or ends a client's session.
package com.caltarex.proxylet.http.event;

public interface HttpSessionListener {
  void sessionCreated(HttpSessionEvent event);
  void sessionDestroyed(HttpSessionEvent event);
}
