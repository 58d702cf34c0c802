// Stand-in for the proxylet engine API (not available): the status line.
package com.caltarex.proxylet.http;

public interface HttpResponseProlog {
  int getStatus();
  void setStatus(int status);
  void setReason(String reason);
}
