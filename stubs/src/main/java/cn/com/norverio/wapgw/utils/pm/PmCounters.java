// Stand-in for the gateway's performance-management counters (not available): in-process
// counters by name.
package cn.com.norverio.wapgw.utils.pm;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongArray;

public class PmCounters {

  /** Per name: total, succeeded, failed, delay count, delay sum (ms). */
  private static final ConcurrentHashMap<String, AtomicLongArray> counters = new ConcurrentHashMap<String, AtomicLongArray>();

  private static AtomicLongArray get(String name) {
    return counters.computeIfAbsent(name, n -> new AtomicLongArray(5));
  }

  public static void incrementConstantsCountersTotal(String name) {
    get(name).incrementAndGet(0);
  }

  public static void incrementConstantsCountersSucc(String name) {
    get(name).incrementAndGet(1);
  }

  public static void incrementConstantsCountersFailed(String name) {
    get(name).incrementAndGet(2);
  }

  public static void incrementDelayCounters(int delay, String name) {
    get(name).incrementAndGet(3);
    get(name).addAndGet(4, delay);
  }

  /** The counters by name, in name order. */
  public static Map<String, AtomicLongArray> getCounters() {
    return new TreeMap<String, AtomicLongArray>(counters);
  }
}
