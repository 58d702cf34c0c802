// Stand-in for the proxylet engine API (not available): the engine's monitor: management of the Monitorables, alarms.
package com.caltarex.proxylet.mgmt;

public interface Monitor {
  void registerMonitorable(Monitorable monitorable);
  String getInstanceName(Monitorable monitorable);
  void sendAlarm(Monitorable monitorable, int alarmCode, int level, String text) throws Exception;
}
