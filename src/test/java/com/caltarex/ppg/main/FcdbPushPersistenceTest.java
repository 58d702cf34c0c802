/*
 * Starts an engine whose auto limit has a table size of 1 and a check interval of 1, then sends
 * two pushes to fill table 22. It then checks that the monitor alarm code 221 appears on the
 * console, and after engine command 3 the recovery code 222. System.out goes to a buffer, which
 * each loop polls every 100 ms for up to 3 s.
 */
package com.caltarex.ppg.main;

import static com.caltarex.ppg.EngineRig.push;
import static org.junit.Assert.assertTrue;

import com.caltarex.ppg.EngineRig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class FcdbPushPersistenceTest {

  @Test
  public void autoLimitAlarmsTheMonitorWhenTable22Fills() throws Exception {
    ByteArrayOutputStream console = new ByteArrayOutputStream();
    System.setOut(new PrintStream(console, true));
    EngineRig ppg = new EngineRig("push.autoLimit.tableSize=1", "push.autoLimit.checkInInterval=1");
    ppg.pushMultipart(push("a-1", "", "+8613800138000"));
    ppg.pushMultipart(push("a-2", "", "+8613800138000"));
    for (int i = 0; i < 30 && !console.toString().contains("code=221"); i++)
      Thread.sleep(100);
    assertTrue(console.toString(), console.toString().contains("code=221 level=1: PPG Auto Limit : The FCDB load is heavy, load level is 3"));
    // After this command, the monitor must report that the load has recovered.
    ppg.engine.command("command 3");
    for (int i = 0; i < 30 && !console.toString().contains("code=222"); i++)
      Thread.sleep(100);
    assertTrue(console.toString(), console.toString().contains("code=222 level=1: PPG Auto Limit : The FCDB load has recovered"));
  }
}
