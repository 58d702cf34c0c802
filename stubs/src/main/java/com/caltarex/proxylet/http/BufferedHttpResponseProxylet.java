// Stand-in for the proxylet engine API (not available): a proxylet called with the whole response before it is sent. accept: 0 ignore, else accept.
package com.caltarex.proxylet.http;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;

public interface BufferedHttpResponseProxylet {
  void init(ProxyletConfig config) throws ProxyletException;
  void destroy();
  String getProxyletInfo();
  int accept(HttpResponseProlog prolog, HttpHeaders headers);
  int doResponse(HttpResponse response) throws ProxyletException;
}
