// Stand-in for the proxylet engine API (not available): a component the monitor manages.
package com.caltarex.proxylet.mgmt;

public interface Monitorable {
  int[] getCounters();
  void commandEvent(CommandEvent event);
  int getMajorVersion();
  int getMinorVersion();
}
