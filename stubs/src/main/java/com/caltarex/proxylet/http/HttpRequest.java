// Stand-in for the proxylet engine API (not available): the request side of an HTTP transaction.
package com.caltarex.proxylet.http;

import com.caltarex.proxylet.event.ProxyletEvent;
import com.caltarex.proxylet.event.ProxyletEventListener;

public interface HttpRequest {
  HttpRequestProlog getProlog();
  HttpHeaders getHeaders();
  HttpBody getBody();
  HttpResponse getResponse();
  HttpRequest getRequest();
  HttpSession getSession();
  String getRemoteAddr();
  String getRemoteHost();
  Object getAttribute(Object name);
  void setAttribute(Object name, Object value);
  void registerProxyletEventListener(ProxyletEventListener listener);
  /** Hands the event to the registered listeners, on another thread when async. */
  void fireProxyletEvent(ProxyletEvent event, boolean async);
}
