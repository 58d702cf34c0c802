// Stand-in for the performance service client (not available): the measured rate of one
// service.
package cn.com.norverio.performance.client;

public class ServiceStub {

  private int count;
  private float lastPerformance = Float.NaN;

  synchronized void requestArrived() {
    count++;
  }

  /** Ends a measuring interval of the given seconds. */
  synchronized void report(int seconds) {
    lastPerformance = (float) count / seconds;
    count = 0;
  }

  /** Requests per second over the last interval; NaN before the first one ends. */
  public synchronized float getLastPerformance() {
    return lastPerformance;
  }
}
