/*
 * Drives one shared engine configured with a dummy event listener and a test converter, with
 * standard output captured so the monitor's printed counters can be searched. Pushes go in over
 * PAP, monitor commands are issued, and their effect is checked on the counters, on the log files
 * under target/log and on push status. Because the engine and its counters are shared, the monitor
 * test compares counter differences; the average delay test uses a counter of its own.
 */
package com.caltarex.ppg.main;

import static com.caltarex.ppg.EngineRig.push;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caltarex.ppg.EngineRig;
import com.caltarex.ppg.dtd.PushMessage;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Management of the PPG by the engine's monitor, the access log, and the plug-ins settings choose. */
public class PPGManagementTest {

  static EngineRig ppg;
  static PPGProxylet proxylet;
  /**
   * Captures all console output from start on, so the printout of the "counters" command can be
   * searched.
   */
  static final ByteArrayOutputStream console = new ByteArrayOutputStream();

  @BeforeClass
  public static void start() throws Exception {
    System.setOut(new PrintStream(console, true));
    ppg = new EngineRig("Push.eventListenerClasses=com.caltarex.ppg.test.DummyPushEventListener",
        "Push.pushConverter=com.caltarex.ppg.util.TestConverter");
    // Index 1 of the engine's proxylet list is cast to PPGProxylet; a different order would fail
    // here with a ClassCastException.
    proxylet = (PPGProxylet) ppg.engine.getProxylets().get(1);
  }

  static String log(String name) throws Exception {
    File f = new File("target/log/" + name + ".log");
    // A missing log file reads as an empty string rather than throwing.
    return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
  }

  @Test
  public void commandsOfTheMonitor() throws Exception {
    int[] before = proxylet.getCounters();
    // held until its time, so that nothing writes it back after the abort
    String held = "deliver-after-timestamp=\"" + JdbcPushPersistenceJobs.utc(System.currentTimeMillis() + 60000) + "\"";
    ppg.pushMultipart(push("m-1", held, "+8613800138000"));
    // The same push id a second time is refused, so exactly one accept and one reject are counted.
    ppg.pushMultipart(push("m-1", held, "+8613800138000"));
    assertEquals(1, proxylet.getCounters()[DefaultPushCounter.INDEX_ACCEPTED] - before[DefaultPushCounter.INDEX_ACCEPTED]);
    assertEquals(1, proxylet.getCounters()[DefaultPushCounter.INDEX_REJECTED] - before[DefaultPushCounter.INDEX_REJECTED]);
    ppg.engine.command("counters");
    assertTrue(console.toString(), console.toString().contains("ppg ["));
    // Command 4 resets the counters, so all INDEX_SIZE entries must be zero afterwards.
    ppg.engine.command("command 4");
    assertArrayEquals(new int[DefaultPushCounter.INDEX_SIZE], proxylet.getCounters());
    // 1 flushes the access log, 0 clears the logs
    ppg.engine.command("command 1");
    assertTrue(log("connect").contains("PUSH_ID=m-1\tPUSH_Reciever=+8613800138000"));
    ppg.engine.command("command 0");
    assertFalse(log("connect").contains("m-1"));
    // 3 aborts every push
    ppg.engine.command("command 3");
    // After the abort, a status query of m-1 gets 2004, the same code a status query of an unknown
    // push id gets.
    assertEquals("2004", PPGProxyletTest.code(ppg.pap("<statusquery-message push-id=\"m-1\"/>")));
  }

  @Test
  public void averageDelayAfterAResetCountsOnlyTheNewSuccesses() throws Exception {
    DefaultPushCounter counter = new DefaultPushCounter();
    long received = System.currentTimeMillis() - 1000;
    PushMessage sent = new PushMessage() {
      public long getReceivedTime() {
        return received;
      }
    };
    // Three finishes with no sent SMS go into totals that the reset below discards.
    for (int i = 0; i < 3; i++)
      counter.handlePushFinished(null, 0, null, 0, 0);
    counter.getCountersAndReset();
    counter.handleSmsSubmitSent(sent, 0, true);
    counter.handlePushFinished(null, 0, null, 0, 0);
    // Only the one success after the reset counts, and its message was received 1000 ms earlier,
    // so the average delay lands between 1000 and just under 2000 ms.
    int delay = counter.getCounters()[DefaultPushCounter.INDEX_AVG_DELAY];
    assertTrue(String.valueOf(delay), delay >= 1000 && delay < 2000);
  }

  @Test
  public void pluginsChosenBySettings() throws Exception {
    ppg.pushMultipart(push("p-1", "", "+33600000003"));
    Thread.sleep(500);
    // After 500 ms the push has status code 3006 and the dummy listener named in the settings has
    // logged handlePushFinished.
    assertEquals("3006", PPGProxyletTest.values("code", ppg.pap("<statusquery-message push-id=\"p-1\"/>")).get(0));
    assertTrue(log("def").contains("DummyPushEventListener - handlePushFinished"));
    try {
      // An unknown counter class makes building the engine fail; the rig reports it as an
      // InvocationTargetException wrapping a ProxyletException.
      new EngineRig("Push.counterClass=com.caltarex.ppg.main.NoSuchCounter");
      fail();
    } catch (InvocationTargetException e) {
      assertTrue(e.getCause() instanceof ProxyletException);
    }
    // a list that starts on a new line, as a value written over several lines does
    ProxyletConfig listOnLines = (ProxyletConfig) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] { ProxyletConfig.class }, (p, m, a) -> "\n com.caltarex.ppg.test.DummyPushEventListener");
    new PushEventManager(ppg.engine).registerEventListener(listOnLines);
  }
}
