/*
 * Runs SendAlarm three times in separate processes and checks what it stores in FastCache table
 * 40. Two runs pass numeric levels and must leave entries under the host's key prefix, while the
 * run whose level is not a number must leave none.
 */
package com.caltarex.ppg.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.ppg.ToolRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SendAlarmTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void storesEachAlarmAndNoneWithABadLevel() throws Exception {
    FastCache fc = ToolRun.fastCache(40);
    String tool = SendAlarm.class.getName();
    ToolRun.run(tmp.getRoot(), "", tool, "ppghost", "2", "1001", "table 22 above level one");
    ToolRun.run(tmp.getRoot(), "", tool, "ppghost", "3", "1002", "SMSC link down");
    ToolRun.run(tmp.getRoot(), "", tool, "ppghost", "high", "1003", "not stored");

    // listSetup selects the entries of table 40 whose keys start with "ppghost/" and returns their
    // count, so 2 means the "high" run stored nothing.
    assertEquals(2, fc.listSetup(40, "ppghost/".getBytes(), true));
    String values = "";
    // listEntries reads the selection made by the listSetup call just before it, so that call has
    // to come first.
    for (Object e : fc.listEntries(0))
      values += new String(((FastCache.Entry) e).getValue());
    assertTrue(values, values.contains("table 22 above level one") && values.contains("SMSC link down"));
  }
}
