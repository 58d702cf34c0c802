// Stand-in for the proxylet engine API (not available): the context shared by the proxylets: logging, attributes, monitor.
package com.caltarex.proxylet;

import com.caltarex.proxylet.mgmt.Monitor;

public interface ProxyletContext {
  boolean isDebugEnabled();
  boolean isLogEnabled();
  boolean isWarnEnabled();
  void debug(String msg);
  void log(String msg);
  void log(String msg, Throwable t);
  void warn(String msg);
  void warn(String msg, Throwable t);
  Object getAttribute(String name);
  void setAttribute(String name, Object value);
  Monitor getMonitor();
}
