/*
 * Drives the two OTA provisioning front ends with raw HTTP/1.0 requests and checks their pages and
 * the SMS submits that result. Both engines share table 36, which importConfigToFc fills; series
 * then points each series at the WAP engine's PPG and sets its user agents. Tests that change a
 * series put it back in a finally block, because the table is shared across tests. Failures to
 * send show the "could not be sent" page, still with status 200, and bad form templates are
 * refused.
 */
package com.caltarex.ppg.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltarex.ppg.EngineRig;
import com.caltarex.ppg.ToolRun;
import com.caltarex.ppg.mgmt.servlet.otaprov.ProvBean;
import com.caltarex.ppg.mgmt.servlet.otaprov.ProvMngrBean;
import com.caltarex.proxylet.ProxyletException;

import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The OTA provisioning proxylets at the end of the chain: the WAP one in the PPG's engine, the web
 * one alone in a second engine; both push the series of table 36 (ppg/otaprov.properties) to the PPG.
 */
public class OtaProvisioningProxyletTest {

  static EngineRig wap, www;

  @BeforeClass
  public static void start() throws Exception {
    // Table 36 must exist before either engine starts its proxylet.
    ToolRun.fastCache(36);
    wap = new EngineRig("engine.proxylets=ppgfirst, ppg, sms, wapota");
    www = new EngineRig("engine.proxylets=wwwota");
    ProvMngrBean.importConfigToFc();
    series("series1", "Nokia|SonyEricsson", "http://127.0.0.1:" + wap.port + "/ppg");
    series("series2", "Motorola", "http://127.0.0.1:" + wap.port + "/ppg");
  }

  /**
   * Reads the stored series, changes its user agents and PPG URL, and writes it back.
   */
  static void series(String key, String userAgents, String ppgUrl) throws Exception {
    ProvBean prov = ProvMngrBean.findProvisioning(key);
    prov.setUserAgents(userAgents);
    prov.setPpgUrl(ppgUrl);
    ProvMngrBean.updateProvisioning(prov);
  }

  /** A GET with the given header lines (and no others); gives the answer. */
  static String get(EngineRig rig, String pathAndQuery, String... headers) throws Exception {
    try (Socket s = new Socket("127.0.0.1", rig.port)) {
      // The request ends with an empty line, and every header the caller gives must already end in
      // CRLF.
      s.getOutputStream().write(("GET " + pathAndQuery + " HTTP/1.0\r\n" + String.join("", headers) + "\r\n")
          .getBytes(StandardCharsets.ISO_8859_1));
      // readAllBytes returns once the engine closes the connection; every page, error pages too,
      // must come with 200.
      String answer = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
      return answer;
    }
  }

  static String terminal(String msisdn, String ua, String query) throws Exception {
    return get(wap, "/ota" + query, "X-MSISDN: " + msisdn + "\r\n", "User-Agent: " + ua + "\r\n");
  }

  @Test
  public void wapTerminalGetsTheSettingsOfItsUserAgent() throws Exception {
    // Without a userpin the terminal gets a page whose link carries the WML variable $(userpin).
    assertTrue(terminal("+8613800138001", "Nokia6230/2.0", "").contains("<go href=\"/ota?userpin=$(userpin)\"/>"));
    assertTrue(terminal("+8613800138001", "Nokia6230/2.0", "?userpin=1234").contains("on their way"));
    assertTrue(terminal("+8613800138002", "MOT-V3 motorola", "?userpin=99").contains("on their way"));
    // Siemens matches no series, so no SMS goes to its number.
    assertTrue(terminal("+8613800138003", "Siemens/1.0", "?userpin=1234").contains("No settings for this phone"));
    // the provisioning document with its security: text/vnd.wap.connectivity-xml (B5), sec USERPIN (91 81), mac (92)
    assertTrue(EngineRig.smsc("to=+8613800138001", "ud=0106").get(0).contains("B5918192"));
    // series2's document (NAPID NAP2) to the Motorola
    assertTrue(!EngineRig.smsc("to=+8613800138002", "4E415032").isEmpty());
    assertTrue(EngineRig.smsc("to=+8613800138003").isEmpty());
  }

  @Test
  public void webFormPushesTheChosenSeries() throws Exception {
    String form = get(www, "/ota");
    assertTrue(form, form.contains("name=\"msisdn\" value=\"+86\"") && form.contains("value=\"Phone One\"> Phone One")
        && form.contains("value=\"Phone Two\"> Phone Two"));
    assertTrue(get(www, "/ota?msisdn=8613900139001&terminal=Phone+Two&userpin=12").contains("on their way"));
    // %2B decodes to "+", and the lower-case terminal name still selects Phone One.
    assertTrue(get(www, "/ota?msisdn=%2B8613900139002&terminal=phone+one&userpin=12").contains("on their way"));
    assertTrue(get(www, "/ota?msisdn=8613900139003&terminal=Phone+Nine&userpin=12").contains("No settings for this phone"));
    // Without a userpin the form is shown again.
    assertTrue(get(www, "/ota?msisdn=8613900139003&terminal=Phone+One").contains("<form"));
    // With or without a leading "+", the number is submitted as +8613900139001.
    assertEquals(6, EngineRig.smsc("to=+8613900139001", "submit").size());
    assertEquals(6, EngineRig.smsc("to=+8613900139002", "submit").size());
  }

  @Test
  public void userAgentMatching() throws Exception {
    // Matching ignores case, but "okia", a fragment from inside a name, matches nothing.
    assertEquals("series1", ProvMngrBean.findProvisioningForUA("SonyEricssonK750i/R1").getKey());
    assertEquals("series2", ProvMngrBean.findProvisioningForUA("MOTOROLA-E398").getKey());
    assertNull(ProvMngrBean.findProvisioningForUA("Nokia".substring(1)));
    assertNull(ProvMngrBean.findProvisioningForUA(null));
    // a series without user agents matches none
    series("series2", "", "http://127.0.0.1:" + wap.port + "/ppg");
    try {
      assertNull(ProvMngrBean.findProvisioningForUA("MOTOROLA-E398"));
    } finally {
      series("series2", "Motorola", "http://127.0.0.1:" + wap.port + "/ppg");
    }
  }

  @Test
  public void whatCannotBeSentGivesTheNokPage() throws Exception {
    assertTrue(get(wap, "/ota?userpin=1", "User-Agent: Nokia\r\n").contains("could not be sent"));
    // A request missing either the MSISDN header or the User-Agent cannot be provisioned.
    assertTrue(get(wap, "/ota?userpin=1", "X-MSISDN: +8613800138004\r\n").contains("could not be sent"));
    // an address the PPG refuses, and a PPG that does not answer
    assertTrue(get(www, "/ota?msisdn=abc&terminal=Phone+One&userpin=12").contains("could not be sent"));
    // Nothing answers on port 1, so the push to the PPG fails.
    series("series1", "Nokia", "http://127.0.0.1:1/ppg");
    try {
      assertTrue(terminal("+8613800138005", "Nokia", "?userpin=1").contains("could not be sent"));
    } finally {
      series("series1", "Nokia|SonyEricsson", "http://127.0.0.1:" + wap.port + "/ppg");
    }
  }

  @Test
  public void formsKeepTheirTagsAndTheirPathEscaped() throws Exception {
    // WML treats $ as a variable marker, so the path's "$" is written as "$$".
    assertTrue(terminal("+8613800138006", "Nokia", "/a$b").contains("href=\"/ota/a$$b?userpin"));
    try {
      // Engine.init calls each proxylet's init through reflection, which wraps what it throws, so
      // the message is read from the cause.
      new EngineRig("engine.proxylets=wwwota", "wwwotaprov.formTemplate=<form action=\"NX_URL_PATH\">NX_TERMINAL</form>");
      throw new AssertionError("a form without the MSISDN prefix was taken");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getCause()), e.getCause().getMessage().contains("NX_MSISDN_PREFIX is missing"));
    }
  }

  @Test
  public void aReloadedFormWithoutItsTagLeavesThePreviousFormInUse() throws Exception {
    EngineRig ota = new EngineRig("engine.proxylets=wapota");
    try {
      // Whether or not the change is refused with an exception, the form already loaded must stay
      // in use.
      ota.engine.command("set wapotaprov.formTemplate <wml>no tag</wml>");
    } catch (ProxyletException e) {
      // refused
    }
    assertTrue(get(ota, "/ota", "X-MSISDN: +8613800138007\r\n", "User-Agent: Nokia\r\n").contains("<go href=\"/ota?userpin=$(userpin)\"/>"));
  }
}
