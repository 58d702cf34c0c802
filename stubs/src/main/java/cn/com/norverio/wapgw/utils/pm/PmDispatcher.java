// Stand-in for the gateway's PM dispatcher (not available): hands the PM agent to the monitor.
package cn.com.norverio.wapgw.utils.pm;

import com.caltarex.proxylet.mgmt.Monitor;

public class PmDispatcher {

  public static void init(Monitor monitor, PmPpgAgent agent) {
    monitor.registerMonitorable(agent);
  }
}
