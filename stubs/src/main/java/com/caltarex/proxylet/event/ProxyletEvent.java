// Stand-in for the proxylet engine API (not available): an event fired on a request, run by the engine.
package com.caltarex.proxylet.event;

import java.util.EventObject;

public class ProxyletEvent extends EventObject {

  private final Object data;

  public ProxyletEvent(Object source, Object data) {
    super(source);
    this.data = data;
  }

  public Object getProxyletData() {
    return data;
  }
}
