/*
 * Checks initiator authorization: four initiators are written before an engine with anonymous
 * pushes disabled starts, then pushes sent with Basic credentials, and optionally extra headers,
 * are answered with a code and a description for each rule.
 */
package com.caltarex.ppg.main;

import static com.caltarex.ppg.EngineRig.push;
import static org.junit.Assert.assertEquals;


import com.caltarex.ppg.EngineRig;
import com.caltarex.ppg.ToolRun;

import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

/** PI authorization of pushes against the initiators of table 24 (PiCache). */
public class PushAuthorizerTest {

  static EngineRig ppg;
  static int n;


  @BeforeClass
  public static void start() throws Exception {
    ToolRun.fastCache(24, 230);
    EngineRig.initiator("byAccount", "acc", "", false, true, 0);
    EngineRig.initiator("secure", "sec", "", true, true, 0);
    EngineRig.initiator("off", "off", "", false, false, 0);
    EngineRig.initiator("busy", "busy", "", false, true, 1);
    // With anonymous pushes off, a push with no Authorization header is refused with 2001.
    ppg = new EngineRig("push.isAnonymousEnabled=false");
    Thread.sleep(1000); // PiCache loads table 24
  }

  static String pushAs(String account, String password, String... headers) throws Exception {
    String[] h = new String[headers.length + 2];
    h[0] = "Authorization";
    h[1] = "Basic " + Base64.getEncoder().encodeToString((account + ":" + password).getBytes());
    System.arraycopy(headers, 0, h, 2, headers.length);
    // Headers go as name, value pairs; the counter n gives each push a fresh id so none is refused
    // as a duplicate.
    String r = ppg.pushMultipart(push("auth-" + n++, "", "+8613800138000"), h);
    return PPGProxyletTest.code(r) + " " + PPGProxyletTest.values("desc", r).get(0);
  }

  @Test
  public void checksEachInitiatorRule() throws Exception {
    String accepted = "1001 Request accepted for processing";
    assertEquals(accepted, pushAs("acc", "secret"));
    assertEquals("2001 IP and Basic authentication failure", pushAs("acc", "wrong"));
    assertEquals("2001", PPGProxyletTest.code(ppg.pushMultipart(push("anon-1", "", "+8613800138000"))));
    assertEquals("2001 Disabled Push Initiator", pushAs("off", "secret"));
    assertEquals("2001 Push Initiator requires secure connection", pushAs("sec", "secret"));
    // A forwarded protocol of https satisfies the initiator that requires a secure connection.
    assertEquals(accepted, pushAs("sec", "secret", "X-Forwarded-Proto", "https"));
  }

  @Test
  public void refusesAnInitiatorPastItsThroughput() throws Exception {
    String code = "";
    // The busy initiator is pushed up to 40 times, 100 ms apart, stopping at the first 2001, so
    // the throughput refusal must come within about 4 seconds.
    for (int i = 0; i < 40 && !code.startsWith("2001"); i++) {
      code = pushAs("busy", "secret");
      Thread.sleep(100);
    }
    assertEquals("2001 Push Initiator throughput exceeded", code);
  }
}
