/*
 * Checks PushInitiatorManager's create, update, get, delete and list against tables 24 and 230,
 * along with the perf ids and service configs they keep. It also checks the PushInitiatorReConvert
 * tool, which saves, flushes and loads the initiators. The tool runs in child JVMs inside a
 * temporary folder, so its saved file stays apart from the project.
 */
package cn.com.norverio.ppg.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.norverio.performance.config.ServiceConfigClient;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.ppg.ToolRun;
import com.caltarex.ppg.dtd.Initiator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PushInitiatorManagerTest {

  /**
   * A fresh folder for each test; the tool's saved file goes there and is removed afterwards.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static Initiator pi(String name, int limit) {
    Initiator i = new Initiator(name);
    i.setAddress("127.0.0.1");
    i.setLimit(limit);
    return i;
  }

  /**
   * Lists entries as name/limit/perfId separated by spaces, so one assertion checks order, limits
   * and ids.
   */
  private static String names(PushInitiatorManager m) throws Exception {
    List<Initiator> list = new ArrayList<>();
    m.list(list);
    StringBuilder sb = new StringBuilder();
    for (Initiator i : list)
      sb.append(i.getName()).append('/').append(i.getLimit()).append('/').append(i.getPerfId()).append(' ');
    return sb.toString().trim();
  }

  @Test
  public void createUpdateGetDeleteAndListAsTheAdminCallsThem() throws Exception {
    // Both tables start empty, so ids are handed out from 60001: a gets 60001, b 60002, c 60003.
    ToolRun.fastCache(24, 230);
    PushInitiatorManager m = new PushInitiatorManager();
    m.create(pi("a", 1));
    m.create(pi("b", 2));
    Initiator b = m.get("b");
    b.setLimit(20);
    m.update(b);
    m.update(pi("c", 3)); // not stored yet: created
    // Deleting a also drops config 60001, and config 71000 then lists only 60000, 60002 and 60003.
    m.delete("a");

    assertEquals("b/20/60002 c/3/60003", names(m));
    ServiceConfigClient configs = ServiceConfigClient.instance();
    assertNull(configs.get(60001));
    assertEquals("c", configs.get(60003).getName());
    assertTrue(configs.get(71000).toString().endsWith("refers to: 60000, 60002, 60003"));
    // Getting a deleted name throws FastCacheException with code -7 instead of returning a value.
    try {
      m.get("a");
      fail();
    } catch (FastCacheException e) {
      assertEquals(-7, e.getCode());
    }
  }

  @Test
  public void reConvertSaveFlushLoadBringsTheInitiatorsBack() throws Exception {
    FastCache fc = ToolRun.fastCache(24, 230);
    PushInitiatorManager m = new PushInitiatorManager();
    m.create(pi("a", 1));
    m.create(pi("b", 2));
    String tool = PushInitiatorReConvert.class.getName();

    // Save writes the initiators to a file in tmp, flush empties both tables, and load reads them
    // back. Each step is its own JVM, so only the file and the FastCache server carry state
    // between steps.
    ToolRun.run(tmp.getRoot(), "", tool, "save");
    ToolRun.run(tmp.getRoot(), "", tool, "flush");
    assertEquals(0, fc.getTableSize(24));
    assertEquals(0, fc.getTableSize(230));
    ToolRun.run(tmp.getRoot(), "", tool, "load");

    // The reloaded initiators keep their limits and perf ids, and config 60002 is back under b.
    assertEquals("a/1/60001 b/2/60002", names(m));
    assertEquals("b", ServiceConfigClient.instance().get(60002).getName());
  }

  @Test
  public void reConvertExitStatusTellsFailureFromSuccess() throws Exception {
    ToolRun.fastCache(24, 230);
    String tool = PushInitiatorReConvert.class.getName();
    // No argument and an unknown one both exit with 1, while save exits with 0.
    assertEquals(1, ToolRun.start(tmp.getRoot(), tool).waitFor());
    assertEquals(1, ToolRun.start(tmp.getRoot(), tool, "bogus").waitFor());
    assertEquals(0, ToolRun.start(tmp.getRoot(), tool, "save").waitFor());
  }
}
