// Stand-in for the proxylet engine API (not available): the request line.
package com.caltarex.proxylet.http;

import java.util.Enumeration;

public interface HttpRequestProlog {
  void setMethod(String method);
  HttpURL getURL();
  void setURL(HttpURL url);
  void setProtocol(String protocol);
  /** A parameter of the URL's query. */
  String getParameter(String name);
  Enumeration getParameterNames();
  HttpRequest getRequest();
  HttpResponse getResponse();
  HttpSession getSession();
}
