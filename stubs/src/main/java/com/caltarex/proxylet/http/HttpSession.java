// Stand-in for the proxylet engine API (not available): the session of the client a request comes from.
package com.caltarex.proxylet.http;

public interface HttpSession {
  Object getAttribute(Object name);
  void setAttribute(Object name, Object value);
  /** The client's id (MSISDN), or null. */
  String getRemoteId();
  String getRemoteAddr();
  long getId();
}
