// Stand-in for the performance service client (not available): counts the requests of each
// service (a performance id) in-process and gives each its rate over the last report interval.
// The global service 71000 gives the sum of all the others.
package cn.com.norverio.performance.client;

import java.util.concurrent.ConcurrentHashMap;

public class PerformanceClient {

  public static final int GLOBAL_SERVICE = 71000;

  private static final PerformanceClient instance = new PerformanceClient();

  private final ConcurrentHashMap<Integer, ServiceStub> services = new ConcurrentHashMap<Integer, ServiceStub>();
  private boolean autoRegister;
  private volatile int reportInterval = 1;
  private Thread reporter;

  private final ServiceStub global = new ServiceStub() {
    public float getLastPerformance() {
      float sum = 0;
      for (ServiceStub s : services.values())
        if (!Float.isNaN(s.getLastPerformance()))
          sum += s.getLastPerformance();
      return sum;
    }
  };

  public static PerformanceClient instance() {
    return instance;
  }

  public void setAutoRegister(boolean autoRegister) {
    this.autoRegister = autoRegister;
  }

  public void setDefaultReportInterval(int seconds) {
    reportInterval = Math.max(1, seconds);
  }

  /** How often the rates are asked for; this in-process client always has them. */
  public void setDefaultEnquiryInterval(int seconds) {
  }

  /** Starts measuring. */
  public synchronized void init() throws Exception {
    if (reporter != null)
      return;
    reporter = new Thread(() -> {
      while (true) {
        int seconds = reportInterval;
        try {
          Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
          return;
        }
        for (ServiceStub s : services.values())
          s.report(seconds);
      }
    }, "performance-client");
    reporter.setDaemon(true);
    reporter.start();
  }

  public ServiceStub getService(int id) {
    return id == GLOBAL_SERVICE ? global : services.get(id);
  }

  public void removeService(int id) {
    services.remove(id);
  }

  public void requestArrived(int id) {
    ServiceStub s = services.get(id);
    if (s == null && autoRegister)
      s = services.computeIfAbsent(id, i -> new ServiceStub());
    if (s != null)
      s.requestArrived();
  }
}
