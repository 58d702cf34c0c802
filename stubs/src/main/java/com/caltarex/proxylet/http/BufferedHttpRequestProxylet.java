// Stand-in for the proxylet engine API (not available): a proxylet called with the whole request. accept: 0 ignore, else accept; doRequest: 10001 next proxylet, 1003/1004 send the response.
package com.caltarex.proxylet.http;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;

public interface BufferedHttpRequestProxylet {
  void init(ProxyletConfig config) throws ProxyletException;
  void destroy();
  String getProxyletInfo();
  int accept(HttpRequestProlog prolog, HttpHeaders headers);
  int doRequest(HttpRequest request) throws ProxyletException;
}
