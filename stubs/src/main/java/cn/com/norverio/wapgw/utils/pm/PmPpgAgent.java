// Stand-in for the gateway's PM agent of the PPG (not available): shows the PM counters to the
// engine's monitor, name by name (total, succeeded, failed, delays, delay sum).
package cn.com.norverio.wapgw.utils.pm;

import com.caltarex.proxylet.mgmt.CommandEvent;
import com.caltarex.proxylet.mgmt.Monitorable;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLongArray;

public class PmPpgAgent implements Monitorable {

  public int[] getCounters() {
    ArrayList<Integer> values = new ArrayList<Integer>();
    for (AtomicLongArray a : PmCounters.getCounters().values())
      for (int i = 0; i < a.length(); i++)
        values.add((int) a.get(i));
    return values.stream().mapToInt(Integer::intValue).toArray();
  }

  public void commandEvent(CommandEvent event) {
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }
}
