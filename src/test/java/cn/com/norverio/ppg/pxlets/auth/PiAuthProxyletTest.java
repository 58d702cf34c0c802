/*
 * Runs an engine whose proxylet chain puts piauth in front of ppg, pushes through it as different
 * initiators, and checks the PAP code of each answer, or the HTTP status when there is no PAP
 * body. The engine is started once for the class, after the initiators are created in table 24.
 * Each test first sets piauth.method by an engine command to the method it needs. pushAs attaches
 * Basic credentials to every push, and n gives each push its own push-id.
 */
package cn.com.norverio.ppg.pxlets.auth;

import static com.caltarex.ppg.EngineRig.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.norverio.ppg.util.PushInitiatorManager;

import com.caltarex.ppg.EngineRig;
import com.caltarex.ppg.ToolRun;
import com.caltarex.ppg.dtd.Initiator;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** PiAuthProxylet before the PPG in the engine: by address (with reverse DNS) or by Basic account. */
public class PiAuthProxyletTest {

  /**
   * One engine shared by all tests, started in start(); n numbers the push-ids made by pushAs.
   */
  static EngineRig ppg;
  static int n;


  @BeforeClass
  public static void start() throws Exception {
    // Empties tables 24 and 230 before the initiators below are created.
    ToolRun.fastCache(24, 230);
    // 127.0.0.1 is in no entry: it is found by the name reverse DNS gives it
    EngineRig.initiator("local", "local", "localhost", false, true, 0);
    // EngineRig.initiator gives each initiator the password secret. The arguments after the
    // address are the https requirement, the enabled flag and the limit: sec needs a secure
    // connection, off is disabled and busy has a limit of 1.
    EngineRig.initiator("acc", "acc", "10.0.0.1", false, true, 0);
    EngineRig.initiator("sec", "sec", "10.0.0.2", true, true, 0);
    EngineRig.initiator("off", "off", "10.0.0.3", false, false, 0);
    EngineRig.initiator("busy", "busy", "10.0.0.4", false, true, 1);
    // The second override makes the challenge-and-account method the one in force until a test
    // changes it.
    ppg = new EngineRig("engine.proxylets=ppgfirst, piauth, ppg", "piauth.method=WWW-Authenticate");
    Thread.sleep(1000); // PiCache loads table 24
  }

  /** The PAP code and description, or the HTTP status when the answer is no PAP. */
  static String result(String response) {
    // Takes the first code/desc attribute pair. When there is none, the first three characters are
    // the HTTP status that EngineRig.post puts in front of the body, such as 403.
    Matcher m = Pattern.compile("code=\"(\\d+)\"\\s+desc=\"([^\"]*)\"").matcher(response);
    return m.find() ? m.group(1) + " " + m.group(2) : response.substring(0, 3);
  }

  static String pushAs(String account, String password, String... headers) throws Exception {
    // Header names and values alternate in the array: the Authorization pair fills indexes 0 and
    // 1, and the caller's pairs follow from index 2.
    String[] h = new String[headers.length + 2];
    h[0] = "Authorization";
    // getBytes uses the platform default charset; an empty account and password give the encoding
    // of a lone colon.
    h[1] = "Basic " + Base64.getEncoder().encodeToString((account + ":" + password).getBytes());
    System.arraycopy(headers, 0, h, 2, headers.length);
    return result(ppg.pushMultipart(push("piauth-" + n++, "", "+8613800138000"), h));
  }

  static String method(String method) throws Exception {
    // Changes the setting in the running engine, which every test shares.
    ppg.engine.command("set piauth.method " + method);
    return method;
  }

  @Test
  public void challengeThenBasicAccount() throws Exception {
    method("WWW-Authenticate");
    // A raw POST with no Authorization header, so the answer is the challenge instead of a PAP
    // result.
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ppg.port + "/ppg").openConnection();
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "multipart/related; boundary=B");
    c.getOutputStream().write(push("piauth-challenge", "", "+8613800138000").getBytes());
    assertEquals(401, c.getResponseCode());
    assertEquals("Basic realm=\"Push Proxy Gateway\"", c.getHeaderField("WWW-Authenticate"));
    // The same kind of push, sent with the acc account and its password, is accepted.
    assertEquals("1001 Request accepted for processing", pushAs("acc", "secret"));
  }

  @Test
  public void accountBranches() throws Exception {
    method("WWW-Authenticate");
    // A wrong password and a non-Basic scheme both get a bare 403. Known accounts that are
    // disabled or need https get a PAP 2001 with the reason.
    assertEquals("403", pushAs("acc", "wrong"));
    assertEquals("403", result(ppg.pushMultipart(push("digest", "", "+8613800138000"), "Authorization", "Digest x")));
    assertEquals("2001 Initiator is disabled", pushAs("off", "secret"));
    assertEquals("2001 Push Initiator requires secure connection", pushAs("sec", "secret"));
    // The X-Forwarded-Proto https header counts as a secure connection for sec.
    assertEquals("1001 Request accepted for processing", pushAs("sec", "secret", "X-Forwarded-Proto", "https"));
  }

  @Test
  public void anUnknownMethodRefusesThePush() throws Exception {
    method("Digest");
    // Digest as the method refuses even a valid account.
    assertEquals("2001 Unauthorized Push Initiator", pushAs("acc", "secret"));
  }

  @Test
  public void addressBranches() throws Exception {
    method("IP");
    assertEquals("1001 Request accepted for processing", pushAs("", ""));
    Initiator local = new PushInitiatorManager().get("local");
    local.setEnabled(false);
    // Update and delete write table 24; the sleeps give the cache that loads it time to see each
    // change.
    new PushInitiatorManager().update(local);
    Thread.sleep(500);
    assertEquals("2001 Disabled Push Initiator", pushAs("", ""));
    new PushInitiatorManager().delete("local");
    Thread.sleep(500);
    assertEquals("2001 Unauthorized Push Initiator", pushAs("", ""));
    // a refusal needs the push-id: a PAP body that does not parse gets a badmessage-response
    String bad = ppg.pap("<push-message push-id=\"x\"><unknown/></push-message>");
    assertTrue(bad, bad.contains("<badmessage-response") && bad.contains("code=\"2000\""));
  }

  @Test
  public void throughputLimits() throws Exception {
    method("WWW-Authenticate");
    String r = "";
    // Pushes as busy, whose limit is 1, every 100 ms until the first 2001, with 40 tries at most;
    // that refusal must come from the initiator limit.
    for (int i = 0; i < 40 && !r.startsWith("2001"); i++, Thread.sleep(100))
      r = pushAs("busy", "secret");
    assertEquals("2001 Push Initiator throughput exceeded", r);
    // With a proxy-wide cap of 2, acc, whose own limit is 0, runs into the proxy limit. The
    // finally block sets the cap back to 0 even if the assertion fails.
    ppg.engine.command("set Push.MaxTransactions 2");
    try {
      for (int i = 0; i < 40 && !r.endsWith("Proxy throughput exceeded"); i++, Thread.sleep(50))
        r = pushAs("acc", "secret");
      assertEquals("2001 Push Proxy throughput exceeded", r);
    } finally {
      ppg.engine.command("set Push.MaxTransactions 0");
    }
  }
}
