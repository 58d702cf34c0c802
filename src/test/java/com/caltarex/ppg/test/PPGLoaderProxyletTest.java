/*
 * Runs a PPG engine with the loader proxylet first in its chain. The first test posts plain
 * requests and checks that each becomes a push answered with code 1001 and with numbered push ids,
 * and that failures go to stderr. The second calls the loader directly, twice within one session,
 * and compares the push bodies it builds.
 */
package com.caltarex.ppg.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;

import com.caltarex.ppg.EngineRig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** PPGLoaderProxylet in front of the PPG: each request becomes a push from conf/ppgloader-push.txt. */
public class PPGLoaderProxyletTest {

  static EngineRig ppg;
  /**
   * Stderr is captured for the whole class, set in start() before the engine starts, so the
   * loader's failure lines land here.
   */
  static ByteArrayOutputStream err = new ByteArrayOutputStream();

  @BeforeClass
  public static void start() throws Exception {
    System.setErr(new PrintStream(err, true));
    ppg = new EngineRig("engine.proxylets=loader, ppgfirst, ppg");
  }

  static String pushIdAndCode(String response) {
    // The greedy middle makes code the last code attribute after the push id, e.g. "123@loader
    // 1001". With no match the whole response is returned, which then serves as the assertion
    // message.
    Matcher m = Pattern.compile("push-id=\"([^\"]*)\"[\\s\\S]*code=\"(\\d+)\"").matcher(response);
    return m.find() ? m.group(1) + " " + m.group(2) : response;
  }

  @Test
  public void requestsBecomePushesAndBadResponsesAreReported() throws Exception {
    String first = pushIdAndCode(ppg.post("text/plain", "go"));
    assertTrue(first, first.matches("\\d+@loader 1001"));
    // Consecutive requests get push ids 10 apart.
    assertEquals(Integer.parseInt(first.split("@")[0]) + 10 + "@loader 1001", pushIdAndCode(ppg.post("text/plain", "go")));
    assertEquals("", err.toString());
    // The property makes the loader send push id 0; it is cleared in finally so later requests are
    // not affected even if a post throws.
    System.setProperty("ppgloader.testDuplicate", "true");
    try {
      ppg.post("text/plain", "go");
      ppg.post("text/plain", "go");
    } finally {
      System.clearProperty("ppgloader.testDuplicate");
    }
    // push id 0 twice: at least the second is refused
    assertTrue(err.toString(), err.toString().matches("(push request failed for push id: 0 :Duplicate push ID\n)+"));
  }

  @Test
  public void aSessionKeepsItsClientNumbers() throws Exception {
    // The loader is the first proxylet, as engine.proxylets lists it.
    PPGLoaderProxylet loader = (PPGLoaderProxylet) ppg.engine.getProxylets().get(0);
    HttpSessionFacade session = new HttpSessionFacade(ppg.engine);
    String[] bodies = new String[2];
    for (int i = 0; i < 2; i++) {
      HttpRequestFacade request = new HttpRequestFacade(session);
      loader.doRequest(request);
      // The loader rewrites the request into a multipart push with this boundary.
      assertEquals("multipart/related;boundary=NXPUSH-BOUNDARY", request.getHeaders().getContentType());
      bodies[i] = request.getBody().getContentAsString();
    }
    // Takes the first two client numbers of the first body, each +336 followed by eight digits.
    Matcher m = Pattern.compile("wappush=\\+336(\\d{8})/[\\s\\S]*wappush=\\+336(\\d{8})/").matcher(bodies[0]);
    assertTrue(bodies[0], m.find());
    // The two clients of one push are consecutive numbers.
    assertEquals(Long.parseLong(m.group(1)) + 1, Long.parseLong(m.group(2)));
    // With the push ids removed, the second body equals the first, so the session kept the same
    // clients.
    assertEquals(bodies[0].replaceAll("\\d+@loader", ""), bodies[1].replaceAll("\\d+@loader", ""));
  }
}
