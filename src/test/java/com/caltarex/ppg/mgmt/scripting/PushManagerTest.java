/*
 * Feeds typed console commands to PushManager through ToolRun and checks both the printed output
 * and what ends up in the initiator store and the service configs. The first test adds, retypes
 * refused answers, updates, removes and lists. The second takes up every performance id from 60001
 * to 70997 so that an update cannot store the initiator again, and then checks that the old
 * initiator stays as it was.
 */
package com.caltarex.ppg.mgmt.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.norverio.performance.config.ServiceConfig;
import cn.com.norverio.performance.config.ServiceConfigClient;
import cn.com.norverio.ppg.util.PushInitiatorManager;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.ppg.ToolRun;
import com.caltarex.ppg.dtd.Initiator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PushManagerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void typedCommandsAddUpdateAndRemoveInitiators() throws Exception {
    ToolRun.fastCache(24, 230);
    // The answers are joined with newlines and fed as console input, one per prompt. The final
    // empty string leaves a newline after exit.
    String out = ToolRun.run(tmp.getRoot(), String.join("\n",
        "addInitiator", "pi1", "acc1", "pw1", "127.0.0.1", "10", "no", "yes",
        // a name taken, then a throughput that is no number: both asked again
        "addInitiator", "pi1", "pi2", "", "127.0.0.1", "abc", "5", "yes", "yes",
        "updateInitiator", "pi1", "", "", "", "20", "", "no",
        "removeInitiator", "pi2",
        "listInitiators", "exit", ""), PushManager.class.getName());
    assertTrue(out, out.contains("A Push Initiator with this name already exists"));
    assertTrue(out, out.contains("Maximum throughput is not numeric"));
    assertTrue(out, out.contains("'pi1': Account=acc1,  Password=pw1,  Address=127.0.0.1,  Throughput=20"));

    // The store is read back directly, independent of the printed listing.
    List<Initiator> list = new ArrayList<>();
    new PushInitiatorManager().list(list);
    assertEquals(1, list.size());
    Initiator pi1 = list.get(0);
    assertEquals("pi1", pi1.getName());
    assertEquals(20, pi1.getLimit());
    // The "no" given to pi1's first prompt sequence shows up here as a disabled initiator.
    assertFalse(pi1.isEnabled());
    // pi1 was stored again under the first free id; pi2's id went with it
    assertEquals(60001, pi1.getPerfId());
    ServiceConfigClient configs = ServiceConfigClient.instance();
    assertEquals("pi1", configs.get(60001).getName());
    assertEquals(null, configs.get(60002));
    // Config 71000 ends by listing the ids it refers to, here 60000 and 60001.
    assertTrue(configs.get(71000).toString().endsWith("refers to: 60000, 60001"));
  }

  @Test
  public void anUpdateThatCannotStoreTheInitiatorAgainKeepsItAsItWas() throws Exception {
    FastCache fc = ToolRun.fastCache(24, 230);
    ServiceConfigClient configs = ServiceConfigClient.instance();
    // Starts from a fresh config set before the ids are filled.
    configs.init();
    // Takes 60001 through 70997, 10997 configs, leaving no free performance id for the update.
    for (int id = 60001; id < 70998; id++)
      configs.add(new ServiceConfig(id, "pi" + id, 30));
    Initiator a = new Initiator("a");
    a.setAddress("127.0.0.1");
    a.setLimit(10);
    fc.put(24, "a".getBytes(), a.toByteArray(), 0);

    String out = ToolRun.run(tmp.getRoot(), String.join("\n",
        "updateInitiator", "a", "", "", "20", "", "", "exit", ""), PushManager.class.getName());
    assertTrue(out, out.contains("no more available performance id"));
    // The refusal must come instead of the success message, not alongside it.
    assertFalse(out, out.contains("has been updated"));
    // The limit stored before the command, 10, is unchanged.
    assertEquals(10, new PushInitiatorManager().get("a").getLimit());
  }
}
