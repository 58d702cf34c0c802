/*
 * Drives the OTA Provisioning tab against a Jetty server and an EngineRig PPG, both started once
 * for the class. It covers the series list kept in table 36, the update and reset forms, and sends
 * that push each clid of a file to the PPG, writing progress to /tmp/ppgota.log. Page tests post
 * forms as a browser would, and requestCodes calls Handler directly with proxy requests. The
 * update helper points every series at the rig's port so that sends reach this PPG.
 */
package com.caltarex.ppg.mgmt.servlet.otaprov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.servlet.MgmtServlet;
import com.caltarex.ppg.EngineRig;
import com.caltarex.ppg.ToolRun;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The web tab "OTA Provisioning" in the management web stand-in: table 36, its views, sends to a running PPG. */
public class HandlerTest {

  /**
   * The log a send writes; sendLog polls it, and tests delete it before each send.
   */
  static final File LOG = new File("/tmp/ppgota.log");
  static EngineRig ppg;
  static Server web;
  static String tab;

  @BeforeClass
  public static void start() throws Exception {
    ToolRun.fastCache(24, 36);
    ppg = new EngineRig();
    web = MgmtServlet.start(0);
    tab = web.getURI() + "/jsp/push/otaprov/input.jsp";
  }

  @AfterClass
  public static void stop() throws Exception {
    web.stop();
  }

  /** A link (form null) or a form sent as the browser does; gives the page shown. */
  static String page(String query, String... form) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(tab + (query == null ? "" : "?" + query)).openConnection();
    // form holds name/value pairs, so its length must be even.
    if (form.length > 0) {
      StringBuilder body = new StringBuilder();
      for (int i = 0; i < form.length; i += 2)
        body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
      c.setDoOutput(true);
      c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(200, c.getResponseCode());
    return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  /** The update form of a series sent with its Update button. */
  static String update(String key, String userAgents, String clids) throws Exception {
    // The form code 3, together with the update.x and update.y of the Update image button, submits
    // the edits.
    return page(null, "code", "3", "key", key, "userAgents", userAgents, "ppgUrl", "http://127.0.0.1:" + ppg.port + "/ppg",
        "ppgClids", clids, "xml", "<wap-provisioningdoc/>\n", "update.x", "1", "update.y", "1");
  }

  static File clids(String... lines) throws Exception {
    File f = File.createTempFile("clids", ".txt");
    // The temporary file is removed when the JVM exits.
    f.deleteOnExit();
    // Each clid is written on its own line.
    Files.write(f.toPath(), Arrays.asList(lines));
    return f;
  }

  /** The send's log once it is written (10 s at most). */
  static String sendLog() throws Exception {
    // Polls at most 100 times, 100 ms apart, and stops as soon as the log holds "Provisioning
    // done". After the limit, whatever is there is returned, and a missing file makes the read
    // throw.
    for (int i = 0; i < 100 && !(LOG.exists() && Files.readString(LOG.toPath()).contains("Provisioning done")); i++)
      Thread.sleep(100);
    return Files.readString(LOG.toPath());
  }

  @Test
  public void importBringsTable36InLineWithTheSettings() throws Exception {
    FastCache fc = ToolRun.fastCache(36);
    ProvBean old = new ProvBean();
    old.setKey("series9");
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    old.write(new DataOutputStream(b));
    // Stores a series9 entry before the plugin loads, to check that loading removes series that
    // the settings do not have.
    fc.update(36, "series9".getBytes(), b.toByteArray(), 0, true);
    // initPlugin runs twice: the first run imports the series, and the second must keep the update
    // made in between.
    new Handler().initPlugin(null);
    update("series1", "Nokia", "");
    new Handler().initPlugin(null);
    assertNull(ProvMngrBean.findProvisioning("series9"));
    assertEquals("+86", ProvMngrBean.getMsisdnPrefix());
    ProvBean one = ProvMngrBean.findProvisioning("series1"), two = ProvMngrBean.findProvisioning("series2");
    // edits stay; the package gives the description and the default document
    assertEquals("Phone One/Nokia/<wap-provisioningdoc/>\n", one.getDesc() + "/" + one.getUserAgents() + "/" + one.getXml());
    assertTrue(one.getXmlDefault().contains("NAP1") && two.getXml().contains("NAP2"));
    assertEquals("Phone Two", two.getDesc());
  }

  @Test
  public void listAndUpdateASeries() throws Exception {
    String list = page(null);
    assertTrue(list, list.contains("<td>series1</td><td>Phone One</td>") && list.contains("<td>series2</td><td>Phone Two</td>"));
    String form = page("key=series1&code=1");
    assertTrue(form, form.contains("value=\"series1\"") && form.contains("&lt;wap-provisioningdoc"));
    // The | in the user agents value is percent-encoded by page() and comes back literally in the
    // list.
    list = update("series2", "Motorola|MOT-", "/tmp/m.txt");
    assertTrue(list, list.contains("<td>Motorola|MOT-</td><td>http://127.0.0.1:" + ppg.port + "/ppg</td>\n<td>/tmp/m.txt</td>"));
    // An unknown key gives an error page, not a form.
    assertTrue(page("key=series7&code=1").contains("Error: Provisioning series7 not found"));
  }

  @Test
  public void sendPushesEachClidToThePpg() throws Exception {
    // Of the five lines, the # line and the empty line carry no clid, leaving the three sends
    // counted in the log.
    update("series1", "Nokia", clids("# two", "8613800138011", "", "+8613800138012,sec=USERPIN,mac=1234",
        "8613800138015,wspEncoding=1.2").getPath());
    // Without this delete, sendLog could return at once on the previous send's "Provisioning
    // done".
    LOG.delete();
    assertTrue(page("key=series1&code=4").contains("Provisioning started"));
    assertEquals("Provisioning done (prov sent=3, errors=0)\n", sendLog());
    assertFalse(EngineRig.smsc("to=+8613800138011").isEmpty());
    assertFalse(EngineRig.smsc("to=+8613800138012").isEmpty());
    // WSP 1.2 has no number for the content type, so it goes as text ("text/vnd.wap")
    assertFalse(EngineRig.smsc("to=+8613800138015", "746578742F766E642E776170").isEmpty());
    // a number the PPG refuses is counted; a bad WSP encoding ends the send
    update("series1", "Nokia", clids("abc", "8613800138013,wspEncoding=2.0", "8613800138014").getPath());
    LOG.delete();
    page("key=series1&code=4");
    String log = sendLog();
    // The clid abc is reported as +abc, the same plus prefix that the number lines get in the SMSC
    // addresses.
    assertTrue(log, log.startsWith("could not perform provisioning for clid +abc"));
    // The 2.0 encoding ends the send, so 8613800138014 is never tried: 0 sent and 1 error, from
    // abc.
    assertTrue(log, log.endsWith("Valid values are 1.1 1.2 1.3 1.4 1.5.\nProvisioning done (prov sent=0, errors=1)\n"));
  }

  @Test
  public void stopEndsARunningSend() throws Exception {
    // 3000 clids, from 8613500000000 upward, keep the send running long enough for the requests
    // that follow.
    String[] many = new String[3000];
    for (int i = 0; i < many.length; i++)
      many[i] = String.valueOf(8613500000000L + i);
    update("series2", "Motorola", clids(many).getPath());
    LOG.delete();
    page("key=series2&code=4");
    // While the send runs, the list shows one series running and one idle.
    assertTrue(page(null).contains("<td>no</td>") && page(null).contains("<td>yes</td>"));
    // A second send of the same series is refused while the first runs.
    assertTrue(page("key=series2&code=4").contains("Provisioning is currently running"));
    // Code 5 stops the send, and the list it returns no longer shows a running series.
    assertFalse(page("key=series2&code=5").contains("<td>yes</td>"));
    // The stop is logged before the final done line.
    assertTrue(sendLog(), sendLog().startsWith("Provisioning interrupted\nProvisioning done"));
  }

  @Test
  public void resetRestoresTheDefaults() throws Exception {
    update("series1", "Nokia", "/tmp/c.txt");
    String list = page("key=series1&code=6");
    // Reset clears the user agents and the clid file and brings back the default PPG URL and
    // document.
    assertTrue(list, list.contains("<td>series1</td><td>Phone One</td><td></td><td>http://localhost:40004/ppg</td>\n<td></td>"));
    assertTrue(ProvMngrBean.findProvisioning("series1").getXml().contains("NAP1"));
    // Reset of an unknown key reports it as not found.
    assertTrue(page("key=series7&code=6").contains("not found"));
  }

  static HttpServletRequest request(int code, String key, String... params) {
    ProvBean bean = new ProvBean();
    bean.setCode(code);
    bean.setKey(key);
    bean.setUserAgents("Sagem");
    // getAttribute answers the bean, whose user agents are set to "Sagem" so a store is visible.
    // getParameter answers "1" only for the listed names, and everything else answers null.
    return (HttpServletRequest) Proxy.newProxyInstance(HandlerTest.class.getClassLoader(),
        new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> m.getName().equals("getAttribute") ? bean
            : m.getName().equals("getParameter") && Arrays.asList(params).contains(a[0]) ? "1" : null);
  }

  @Test
  public void requestCodes() throws Exception {
    Handler h = new Handler();
    // Loads the series before any request refers to them.
    h.initPlugin(null);
    for (int code : new int[] {-1, Codes.PROV_LIST, Codes.UPDATE_PROV, Codes.PUSH_FORM, Codes.SEND_PROV, Codes.STOP_PROV,
        Codes.RESET_PROV, 42})
      assertEquals("ota.list", h.acceptClientRequest(null, null, request(code, "series2")).getName());
    assertTrue(h.processClientRequest(null, null, request(-1, "")) instanceof ProvMngrBean);
    assertTrue(h.processClientRequest(null, null, request(42, "")) instanceof ProvMngrBean);
    // UPDATE_PROV answers the bean of the series named by the key, for the form.
    assertEquals("series2", ((ProvBean) h.processClientRequest(null, null, request(Codes.UPDATE_PROV, "series2"))).getKey());
    // the form: Cancel stores nothing; Update, or no button, stores
    h.processClientRequest(null, null, request(Codes.PUSH_FORM, "series2", "cancel.x"));
    // Cancel left the stored user agents as they were.
    assertFalse(ProvMngrBean.findProvisioning("series2").getUserAgents().equals("Sagem"));
    h.processClientRequest(null, null, request(Codes.PUSH_FORM, "series2"));
    assertEquals("Sagem", ProvMngrBean.findProvisioning("series2").getUserAgents());
    // An update for the unknown series7 answers an error bean instead of storing.
    assertTrue(h.processClientRequest(null, null, request(Codes.PUSH_FORM, "series7", "update.x")) instanceof MgmtServlet.ErrorBean);
  }
}
