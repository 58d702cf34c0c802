// Stand-in for the SMS client library (not available): a proxylet that the engine calls with each delivery report. accept: 0 ignore, else accept.
package com.caltarex.proxylet.sms;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;

public interface DeliverReportProxylet {
  void init(ProxyletConfig config) throws ProxyletException;
  void destroy();
  String getProxyletInfo();
  int accept(DeliverReport report);
  int doMessage(DeliverReport report) throws ProxyletException;
}
