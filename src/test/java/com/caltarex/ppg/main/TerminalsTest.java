/*
 * Checks delivery to test push terminals that write the requests they receive into temporary
 * files. A terminal registers by browsing through the engine with its MSISDN and push port, and
 * the registration lasts as long as the short session. Pushes are then sent with confirmed
 * delivery to a registered number, to an IP address, through the WAP stack to the configured
 * terminals, to an unregistered number where they are parked until it connects, and with a later
 * delivery time; a client capability query is answered for a registered terminal.
 */
package com.caltarex.ppg.main;

import static com.caltarex.ppg.main.PPGProxyletTest.code;
import static com.caltarex.ppg.main.PPGProxyletTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.bos.SysUser;
import com.caltarex.ppg.EngineRig;
import com.caltarex.ppg.ToolRun;
import com.caltarex.terminal.PushTerminal;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Delivery to terminals: registration, HTTP push, WSP push, parked and delayed pushes, CCQ. */
public class TerminalsTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  static EngineRig ppg;
  static PushTerminal poTcp;

  static PushTerminal terminal(String host, String status) throws Exception {
    // Each terminal records into a new file of the temporary folder.
    return new PushTerminal(host, 0, status, tmp.newFile());
  }

  static String record(PushTerminal t) throws Exception {
    // The record field is private, so reflection reads the file it points to.
    java.lang.reflect.Field f = PushTerminal.class.getDeclaredField("record");
    f.setAccessible(true);
    return new String(Files.readAllBytes(((File) f.get(t)).toPath()));
  }

  @BeforeClass
  public static void start() throws Exception {
    poTcp = terminal("127.0.0.2", "400");
    // The short session timeout lets a registration lapse within the 5 s that
    // registrationLastsAsLongAsTheSession waits; the two WAP stack terminals are the numbers the
    // WSP test pushes to.
    ppg = new EngineRig("Web.GatewayPort=" + poTcp.getPort(), "engine.sessionTimeout=2",
        "wapstack.terminals=+8613700137000@127.0.0.1,+8613700137001@127.0.0.1", "wapstack.log=" + tmp.newFile());
  }

  /** A request of a terminal through the engine, as the gateway passes it. */
  static void browse(String msisdn, PushTerminal t) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ppg.port + "/index.wml").openConnection();
    c.setRequestProperty("X-MSISDN", msisdn);
    // These gateway headers give the number and the port the terminal listens on for pushes.
    c.setRequestProperty("X-Wap-Clip-Port", String.valueOf(t.getPort()));
    assertEquals(200, c.getResponseCode());
  }

  static String push(String id, String attributes, String address) throws Exception {
    // A placeholder recipient x is used, its address element removed and the given address put
    // before the end of push-message; the attributes are followed by a confirmed
    // quality-of-service element.
    return ppg.pushMultipart(EngineRig.push(id, attributes + "><quality-of-service delivery-method=\"confirmed\"/", "x")
        .replace("<address address-value=\"wappush=x/type=PLMN@ppg\"/>", "").replace("/></push-message>",
            "/><address address-value=\"wappush=" + address + "@ppg\"/></push-message>"));
  }

  static List<String> states(String id) throws Exception {
    return values("message-state", ppg.pap("<statusquery-message push-id=\"" + id + "\"/>"));
  }

  static List<String> awaitStates(String id, String state) throws Exception {
    // Polls up to 50 times, 100 ms apart, and returns fresh states whether or not the state
    // showed.
    for (int i = 0; i < 50 && !states(id).contains(state); i++)
      Thread.sleep(100);
    return states(id);
  }

  @Test
  public void registrationLastsAsLongAsTheSession() throws Exception {
    PushTerminal t = terminal("127.0.0.1", "400");
    browse("+8613500135000", t);
    // The engine's first request to a new terminal is an OPTIONS on /wappush.
    assertTrue(record(t).startsWith("OPTIONS /wappush"));
    SysUser[] users = SysUser.getAllUsersByClid("+8613500135000");
    assertEquals(1, users.length);
    assertEquals(t.getPort(), ((PushUser.PushUserInterface) users[0].getUserInterface()).getPort());
    assertEquals("cpi-" + t.getPort(), ((PushUser.PushUserInterface) users[0].getUserInterface()).getCPI().get("X-Wap-Cpitag"));
    // Waits up to 5 s for the session to expire and the user to be removed.
    for (int i = 0; i < 50 && SysUser.getAllUsersByClid("+8613500135000").length > 0; i++)
      Thread.sleep(100);
    assertEquals(0, SysUser.getAllUsersByClid("+8613500135000").length);
  }

  @Test
  public void httpPushToARegisteredTerminalAndToAnAddress() throws Exception {
    PushTerminal t = terminal("127.0.0.1", "400");
    browse("+8613800138000", t);
    assertEquals("1001", code(push("http-1", "", "+8613800138000/type=PLMN")));
    assertEquals(List.of("delivered"), awaitStates("http-1", "delivered"));
    assertTrue(record(t).contains("POST /wappush") && record(t).contains("X-wap-cpitag: cpi-" + t.getPort()));
    // no terminal registered at 127.0.0.2: OPTIONS, then POST
    push("po-1", "", "127.0.0.2/type=IPV4");
    assertEquals(List.of("delivered"), awaitStates("po-1", "delivered"));
    // The record must show OPTIONS, then POST with the SI body, in that order.
    assertTrue(record(poTcp).matches("(?s)OPTIONS /wappush.*POST /wappush.*indication.*"));
    // a terminal refusing the push
    PushTerminal refusing = terminal("127.0.0.1", "238");
    browse("+8613800138001", refusing);
    push("http-2", "", "+8613800138001/type=PLMN");
    assertEquals(List.of("aborted"), awaitStates("http-2", "aborted"));
  }

  @Test
  public void wspPushThroughTheWapStack() throws Exception {
    ppg.pushMultipart(EngineRig.push("wsp-1", "><quality-of-service delivery-method=\"confirmed\"/", "+8613700137000",
        "+8613700137001"));
    for (int i = 0; i < 50 && !states("wsp-1").equals(List.of("delivered", "delivered")); i++)
      Thread.sleep(100);
    assertEquals(List.of("delivered", "delivered"), states("wsp-1"));
  }

  @Test
  public void parkedPushGoesOutWhenItsTerminalConnects() throws Exception {
    push("park-1", "", "+8613600136000/type=PLMN");
    Thread.sleep(300);
    assertEquals(List.of("pending"), states("park-1"));
    FastCache fc = ToolRun.fastCache();
    // With no registered terminal the push is parked: listSetup on table 23 with the number's
    // prefix counts one entry.
    assertEquals(1, fc.listSetup(23, "+8613600136000/".getBytes(), true));
    fc.listDone();
    PushTerminal t = terminal("127.0.0.1", "400");
    browse("+8613600136000", t);
    assertEquals(List.of("delivered"), awaitStates("park-1", "delivered"));
    assertTrue(record(t).contains("indication"));
    // After delivery the parked entry is gone.
    assertEquals(0, fc.listSetup(23, "+8613600136000/".getBytes(), true));
    fc.listDone();
  }

  @Test
  public void delayedPushIsHeldUntilItsTime() throws Exception {
    PushTerminal t = terminal("127.0.0.1", "400");
    browse("+8613400134000", t);
    SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    // Two seconds ahead, so the push is still pending right after acceptance and delivered within
    // the 5 s wait.
    String after = utc.format(new Date(System.currentTimeMillis() + 2000));
    push("later-1", "deliver-after-timestamp=\"" + after + "\"", "+8613400134000/type=PLMN");
    assertEquals(List.of("pending"), states("later-1"));
    assertEquals(List.of("delivered"), awaitStates("later-1", "delivered"));
  }

  @Test
  public void clientCapabilitiesOfARegisteredTerminal() throws Exception {
    browse("+8613800138000", terminal("127.0.0.1", "400"));
    String ccq = "<ccq-message query-id=\"q\"><address address-value=\"wappush=+8613800138000/type=PLMN@ppg\"/></ccq-message>";
    String r = ppg.pap(ccq);
    // Either a multipart response or a plain ccq-response is accepted.
    assertTrue(r, r.contains("multipart/related") || r.contains("<ccq-response"));
    assertEquals("1000", code(r));
    assertTrue(r, r.contains("<prf:WapVersion>1.2.1</prf:WapVersion>"));
    // An unregistered number gets 2003.
    assertEquals("2003", code(ppg.pap(ccq.replace("138000", "138009"))));
  }
}
