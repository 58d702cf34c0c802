/*
 * Sends pushes through the test rig's SMSC and checks what reaches it and how delivery reports
 * change recipient states. The smsc helper's log lines are matched to find submitted parts, report
 * lines and cancels, and states polls the status query until the expected states appear. The
 * settings shorten the report delay and retry interval, list numbers whose SMS are never delivered
 * so that their reports come only from the tests, and map part headers to typed SMS calls; other
 * starts a second PPG whose SMSC reports go to the first engine.
 */
package com.caltarex.ppg.main;

import static com.caltarex.ppg.EngineRig.push;
import static com.caltarex.ppg.EngineRig.smsc;
import static com.caltarex.ppg.main.PPGProxyletTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltarex.ppg.EngineRig;
import com.caltarex.proxylet.sms.Smsc;
import com.caltarex.sms.businessobjects.databeans.smpp.SMPPDeliverReportFacade;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Pushes delivered by SMS through the SMSC stand-in, its delivery reports taken by SmsDeliveryProxylet. */
public class SmsDeliveryTest {

  static EngineRig ppg;

  /**
   * Each mapping line reads header=method,type; constant= passes a fixed value, and x-attr takes
   * two values, a string and then a double.
   */
  static final String[] SETTINGS = { "system.smsc.reportDelay=300", "Push.retryInterval=1", "system.smsc.undelivered=8613700000021,8613700000022,8613700000023",
      "Push.smsMethodMapping=x-dcs=setDCS,short\nx-from=setSourceAddress,string\nx-opt=setOptionalParameters,hashtable\n"
          + "x-replace=setRejectDuplicates,constant=java.lang.Boolean.TRUE\nx-attr=setAttribute,string,double" };

  @BeforeClass
  public static void start() throws Exception {
    ppg = new EngineRig(SETTINGS);
  }

  /** The recipients' message states once they are all as expected, or as they are after 5 s. */
  static List<String> states(String pushId, String... expected) throws Exception {
    List<String> states = null;
    // At most 50 polls 100 ms apart; the first always runs because states starts null, and the
    // last states read are returned even if they never matched.
    for (int i = 0; i < 50 && !List.of(expected).equals(states); i++) {
      Thread.sleep(100);
      states = values("message-state", ppg.pap("<statusquery-message push-id=\"" + pushId + "\"/>"));
    }
    return states;
  }

  /** The message id the SMSC gave the first SMS to a number. */
  static String smsId(String to) throws Exception {
    // Takes the first submit line for the number and keeps the non-space token after " id=".
    return smsc(" submit id=", "to=" + to).get(0).replaceAll(".* id=(\\S+) .*", "$1");
  }

  @Test
  public void wapPushGoesOutAsSegmentedSmsAndTheReportsCompleteIt() throws Exception {
    // Repeating the word 60 times lengthens the SI so that it needs three SMS per recipient.
    String si = push("wap-1", "", "13800000001", "13800000002").replace("news", "news ".repeat(60));
    assertEquals("1001", PPGProxyletTest.code(ppg.pushMultipart(si)));
    assertEquals(List.of("delivered", "delivered"), states("wap-1", "delivered", "delivered"));
    for (String to : List.of("+8613800000001", "+8613800000002")) {
      List<String> parts = smsc(" submit id=", "to=" + to);
      assertEquals(3, parts.size());
      // UDH: WAP push ports 2948 and 9200, then part i+1 of 3; 128 bytes of data a part but the last
      for (int i = 0; i < 3; i++)
        assertTrue(parts.get(i), parts.get(i).matches(".* dcs=F5 udh=0B05040B8423F00003[0-9A-F]{2}030" + (i + 1)
            + " ud=[0-9A-F]{" + (i < 2 ? "256" : "2,254") + "} report.*"));
      // WSP push PDU: transaction id, push, headers length, content type SI, X-Wap-Application-Id wml.ua
      assertTrue(parts.get(0), parts.get(0).matches(".* ud=0106[0-9A-F]{2}ADAF82.*"));
      // Each of the three parts must get a delivered line with DELIVRD.
      assertEquals(3, smsc(" delivered ", "to=" + to, "stat:DELIVRD").size());
    }
  }

  @Test
  public void reportStatesMapToTheRecipientStates() throws Exception {
    // Both numbers are in the undelivered setting, so only the reports sent below change their
    // states.
    ppg.pushMultipart(push("map-1", "", "13700000021", "13700000022"));
    // The id of the first number's SMS is used in the reports for both numbers.
    String id = smsId("+8613700000021");
    report(id, "+8613700000021", "ENROUTE");
    report(id, "+8613700000022", "ACCEPTD");
    // ENROUTE and ACCEPTD are not final, so both stay pending; UNDELIV and DELIVRD then map to
    // undeliverable and delivered.
    assertEquals(List.of("pending", "pending"), values("message-state", ppg.pap("<statusquery-message push-id=\"map-1\"/>")));
    report(id, "+8613700000021", "UNDELIV");
    report(id, "+8613700000022", "DELIVRD");
    assertEquals(List.of("undeliverable", "delivered"), states("map-1", "undeliverable", "delivered"));
  }

  static void report(String id, String to, String stat) {
    // The report text follows the SMPP delivery receipt layout: id, counts, submit and done dates,
    // final stat and error.
    ppg.engine.deliverReport(new SMPPDeliverReportFacade("smsc1", to, "id:" + id
        + " sub:001 dlvrd:001 submit date:2601010000 done date:2601010000 stat:" + stat + " err:000"));
  }

  @Test
  public void cancelOfAPendingSmsPushCancelsItAtTheSmsc() throws Exception {
    ppg.pushMultipart(push("cancel-1", "", "13700000023"));
    String id = smsId("+8613700000023");
    Thread.sleep(300); // the SMS id stored with the push
    assertEquals(List.of("1000"), values("code", ppg.pap("<cancel-message push-id=\"cancel-1\"/>")));
    assertEquals(1, smsc("cancel id=" + id + " to=+8613700000023 cancelled").size());
    assertEquals(List.of("cancelled"), states("cancel-1", "cancelled"));
  }

  /** Another PPG in the engine with these settings too, the delivery reports of the SMSC left to the first. */
  static EngineRig other(String setting) throws Exception {
    // The new rig gets all the shared settings plus the one given.
    EngineRig other = new EngineRig(Stream.concat(Stream.of(SETTINGS), Stream.of(setting)).toArray(String[]::new));
    // Reports of the SMSC are routed back to the first engine's deliverReport.
    Smsc.setReportSink(ppg.engine::deliverReport);
    return other;
  }

  @Test
  public void validityPeriodIsTheDeliverBeforeTimeInTheLocalZone() throws Exception {
    TimeZone zone = TimeZone.getDefault();
    // The default zone is set to GMT+08:00 and put back in finally, so later tests keep the
    // original zone.
    TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
    try {
      EngineRig valid = other("Push.useSmsValidityPeriod=true");
      // Now rounded down to whole seconds plus one hour, so the formatted local time matches to
      // the second.
      long before = System.currentTimeMillis() / 1000 * 1000 + 3600000;
      valid.pushMultipart(push("vp-1", "deliver-before-timestamp=\"" + JdbcPushPersistenceJobs.utc(before) + "\"", "13800000007")
          .replace("</push-message>", "<quality-of-service bearer=\"NX\"/></push-message>")
          .replaceFirst("text/vnd.wap.si\r\n.*\r\n\r\n.*\r\n", "text/plain\r\n\r\nHello\r\n"));
      // In the SMPP absolute time form the validity ends with tenths 0, then 32 quarter hours
      // ahead of UTC, which is 8 hours for GMT+08:00, then +.
      String local = new SimpleDateFormat("yyMMddHHmmss").format(new Date(before));
      assertTrue(smsc(" submit id=", "to=+8613800000007").get(0).contains(" validity=" + local + "032+"));
      valid.engine.stop();
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void stoppedProxyletLeavesNoRetryThreads() throws Exception {
    EngineRig stopped = other("Push.retryInterval=60");
    // Threads present before the report are allowed; any other thread named pool- still alive 300
    // ms after stop fails the test.
    Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
    // a report of no known SMS is tried again later
    stopped.engine.deliverReport(new SMPPDeliverReportFacade("smsc1", "+8613800000008", "id:none-1"
        + " sub:001 dlvrd:001 submit date:2601010000 done date:2601010000 stat:DELIVRD err:000"));
    stopped.engine.stop();
    Thread.sleep(300);
    for (Thread t : Thread.getAllStackTraces().keySet())
      assertTrue(t.getName(), before.contains(t) || !t.getName().startsWith("pool-"));
  }

  @Test
  public void nxPartHeadersBecomeSmsCallsOfEachMappedType() throws Exception {
    // Switches to bearer NX and a text/plain part whose X- headers match each mapping in SETTINGS.
    String nx = push("nx-1", "", "13800000005").replace("</push-message>", "<quality-of-service bearer=\"NX\"/></push-message>")
        .replaceFirst("text/vnd.wap.si\r\n.*\r\n\r\n.*\r\n", "text/plain; charset=utf-8\r\nX-Dcs: 8\r\nX-From: 10086\r\n"
            + "X-Opt: tag=7, lang=zh\r\nX-Replace: yes\r\nX-Attr: rank, 2.5\r\n\r\nHello\r\n");
    assertEquals("1001", PPGProxyletTest.code(ppg.pushMultipart(nx)));
    String sms = smsc(" submit id=", "to=+8613800000005").get(0);
    // dcs=08 from X-Dcs: 8 goes with the text sent as UTF-16BE bytes in upper-case hex.
    String ucs2 = HexFormat.of().withUpperCase().formatHex("Hello".getBytes("UTF-16BE"));
    assertTrue(sms, sms.matches(".* dcs=08 udh= ud=" + ucs2 + " from=10086 report replace opt=\\{.*\\} attr=\\{rank=2.5\\}"));
    assertTrue(sms, sms.contains("tag=7") && sms.contains("lang=zh"));
    // a value that does not fit its type leaves that call out
    ppg.pushMultipart(nx.replace("nx-1", "nx-2").replace("13800000005", "13800000006").replace("X-Dcs: 8", "X-Dcs: eight"));
    assertTrue(smsc(" submit id=", "to=+8613800000006").get(0).contains(" dcs=00 udh= ud=48656C6C6F from=10086"));
  }
}
