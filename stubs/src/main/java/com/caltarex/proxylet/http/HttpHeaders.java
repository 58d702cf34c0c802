// Stand-in for the proxylet engine API (not available): the headers of a request or response.
package com.caltarex.proxylet.http;

import java.util.Enumeration;

public interface HttpHeaders {
  String getHeader(String name);
  void setHeader(String name, String value);
  String removeHeader(String name);
  Enumeration getHeaderNames();
  int getIntHeader(String name, int def);
  void setIntHeader(String name, int value);
  String getContentType();
  void setContentType(String contentType);
  int getContentLength();
}
