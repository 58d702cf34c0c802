/*
 * Tests PiPerfMgr, which gives stored initiators perf ids and keeps the service configs in step.
 * The first test runs main over a mix of initiators and checks their ids and config 71000, which
 * lists the ids in use. The second fills the id range to find where allocation stops. store and
 * perfId write and read table 24 directly. ServiceConfigClient.instance() is shared state that
 * each test resets with init().
 */
package cn.com.norverio.ppg.mgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.norverio.performance.config.ServiceConfig;
import cn.com.norverio.performance.config.ServiceConfigClient;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.ppg.ToolRun;
import com.caltarex.ppg.dtd.Initiator;

import org.junit.Test;

public class PiPerfMgrTest {

  private static void store(FastCache fc, String name, int perfId) throws Exception {
    Initiator i = new Initiator(name);
    i.setAddress("127.0.0.1");
    i.setPerfId(perfId);
    fc.put(24, name.getBytes(), i.toByteArray(), 0);
  }

  private static int perfId(FastCache fc, String name) throws Exception {
    Initiator i = new Initiator();
    i.loadFromByteArray(fc.get(24, name.getBytes()));
    return i.getPerfId();
  }

  @Test
  public void givesMissingIdsTheFirstFreeOnesAndRebuildsTheGlobalIds() throws Exception {
    // Empties tables 24 and 230 so ids left by earlier tests do not count as taken.
    FastCache fc = ToolRun.fastCache(24, 230);
    ServiceConfigClient configs = ServiceConfigClient.instance();
    configs.init();
    // 60001 has a config but no initiator, so it ends up removed; 60002 has both and is kept.
    configs.add(new ServiceConfig(60001, "orphan", 30));
    configs.add(new ServiceConfig(60002, "kept", 30));
    store(fc, "kept", 60002);
    // -1 gets a new id, 0 stays 0 as asserted below, and 65000, which has no config, is replaced.
    store(fc, "none", -1);
    store(fc, "off", 0);
    store(fc, "stale", 65000);

    PiPerfMgr.main(new String[0]);

    assertEquals(60002, perfId(fc, "kept"));
    // The first free ids skip 60001 as well as 60000 and 60002, so none gets 60003 and stale
    // 60004, even though 60001 is removed in the same run.
    assertEquals(60003, perfId(fc, "none"));
    assertEquals(0, perfId(fc, "off"));
    assertEquals(60004, perfId(fc, "stale"));
    assertEquals("stale", configs.get(60004).getName());
    assertNull(configs.get(60001));
    assertEquals("PPG Anonymous PI", configs.get(60000).getName());
    // Config 71000 ends with the ids it refers to; off, with 0, adds nothing to that list.
    assertTrue(configs.get(71000).toString().endsWith("refers to: 60000, 60002, 60003, 60004"));
  }

  @Test
  public void allocationEndsAt70997() throws Exception {
    FastCache fc = ToolRun.fastCache(24, 230);
    ServiceConfigClient configs = ServiceConfigClient.instance();
    configs.init();
    // Fills 60001 through 70996, leaving 70997 as the only id: a takes it and b keeps its -1.
    for (int id = 60001; id < 70997; id++)
      configs.add(new ServiceConfig(id, "pi" + id, 30));
    store(fc, "a", -1);
    store(fc, "b", -1);

    // Runs only the allocation step, without main.
    PiPerfMgr.instance().fixingPIAndPerfId();

    assertEquals(70997, perfId(fc, "a"));
    assertEquals(-1, perfId(fc, "b"));
  }
}
