/*
 * Exercises the Push Initiators web tab through a Jetty server that MgmtServlet starts for the
 * whole class, sending links and forms as a browser would and checking the pages returned.
 * stored() reads the result through PushInitiatorManager rather than through the pages. The last
 * test calls Handler directly with proxy requests to check which right each request code asks for.
 */
package com.caltarex.ppg.mgmt.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.norverio.ppg.util.PushInitiatorManager;

import com.caltarex.mgmt.servlet.MgmtServlet;
import com.caltarex.ppg.ToolRun;
import com.caltarex.ppg.dtd.Initiator;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The web tab "Push Initiators" in the management web stand-in, its views and table 24. */
public class HandlerTest {

  /**
   * Both fields are set once in start() and shared by all tests.
   */
  static Server web;
  static String tab;

  @BeforeClass
  public static void start() throws Exception {
    ToolRun.fastCache(24, 230);
    // Port 0 lets the server take a free port; getURI gives the address actually bound.
    web = MgmtServlet.start(0);
    tab = web.getURI() + "/jsp/push/input.jsp";
  }

  @AfterClass
  public static void stop() throws Exception {
    web.stop();
  }

  /** A link (form null) or a form sent as the browser does; gives the page shown. */
  static String page(String query, String form) throws Exception {
    // The query is appended after '?' only when one is given.
    HttpURLConnection c = (HttpURLConnection) new URL(tab + (query == null ? "" : "?" + query)).openConnection();
    if (form != null) {
      // Writing a body makes this a POST of the form; without a form the request stays a GET.
      c.setDoOutput(true);
      c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
    }
    // Any status other than 200 fails before the body is read.
    assertEquals(200, c.getResponseCode());
    return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  static String stored() throws Exception {
    List<Initiator> list = new ArrayList<>();
    new PushInitiatorManager().list(list);
    StringBuilder sb = new StringBuilder();
    for (Initiator i : list)
      sb.append(i.getName()).append('/').append(i.getAddress()).append('/').append(i.getLimit()).append('/')
          .append(i.getAuthenticated()).append('/').append(i.getPerfId()).append(' ');
    return sb.toString().trim();
  }

  static String add(String name, String limit) throws Exception {
    // create.x and create.y are what a browser sends for an image button named create. Their
    // presence selects adding, as rightsAskedForEachRequestCode checks for the form code.
    return page(null, "code=6&name=" + name + "&address=127.0.0.1&limit=" + limit + "&authenticated=false&create.x=4&create.y=2");
  }

  @Test
  public void listAddUpdateAndDeleteInitiators() throws Exception {
    ToolRun.fastCache(24, 230);
    assertTrue(page(null, null).contains("Add a push initiator"));
    assertTrue(page("code=1", null).contains("name=\"create\""));
    add("pi1", "10");
    add("pi2", "20");
    assertTrue(add("", "5").contains("Push initiator name cannot be empty"));
    String list = page(null, null);
    assertTrue(list, list.contains("<td>pi1</td>") && list.contains("<td>pi2</td>"));

    // id 1 is the second row of the list, pi2, which opens in the update form with a read-only
    // name.
    String form = page("code=2&id=1", null);
    assertTrue(form, form.contains("value=\"pi2\" readonly") && form.contains("name=\"update\""));
    // Posts the update for pi2, carrying perfId 60002, with a new address, a new limit and
    // authenticated set to true.
    page(null, "code=6&id=1&perfId=60002&name=pi2&address=127.0.0.2&limit=25&authenticated=true&update.x=1&update.y=1");
    // Deletes row 0, pi1, leaving pi2 alone in the store.
    page("code=3&id=0", null);
    assertEquals("pi2/127.0.0.2/25/true/60002", stored());
    // an id the list no longer has
    assertTrue(page("code=2&id=1", null).contains("Push initiator 1 not found"));
    assertTrue(page("code=3&id=1", null).contains("Push initiator 1 not found"));
  }

  @Test
  public void formRulesOfPushList() throws Exception {
    ToolRun.fastCache(24, 230);
    page(null, null);
    add("keep", "1");
    // %20%20 decodes to two spaces, which counts as an empty name.
    assertTrue(add("%20%20", "1").contains("name cannot be empty"));
    assertTrue(add("neg", "-1").contains("maximum throughput cannot be negative"));
    // cancel shows the list and stores nothing
    assertTrue(page(null, "code=6&name=x&address=127.0.0.1&limit=1&cancel.x=1&cancel.y=1").contains("<td>keep</td>"));
    // Only "keep" was stored: the blank name, the negative limit and the cancelled form added
    // nothing.
    assertEquals(1, stored().split(" ").length);
  }

  static HttpServletRequest request(int code, String... params) {
    Request bean = new Request();
    bean.setCode(code);
    // getAttribute answers the bean for any name. getParameter answers "1" only for the names
    // listed in params, and every other call answers null.
    return (HttpServletRequest) Proxy.newProxyInstance(HandlerTest.class.getClassLoader(),
        new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> m.getName().equals("getAttribute") ? bean
            : m.getName().equals("getParameter") && Arrays.asList(params).contains(a[0]) ? "1" : null);
  }

  @Test
  public void rightsAskedForEachRequestCode() {
    Handler h = new Handler();
    String[] rights = new String[9];
    // Nine codes fill the nine slots; -1 and 42 lie outside the known codes and fall back to
    // push.list.
    int[] codes = {-1, Codes.PUSH_LIST, Codes.ADD_PUSH, Codes.UPDATE_PUSH, Codes.DEL_PUSH, Codes.ADD_DONE,
        Codes.UPDATE_DONE, Codes.PUSH_FORM, 42};
    for (int i = 0; i < codes.length; i++)
      rights[i] = h.acceptClientRequest(null, null, request(codes[i])).getName();
    assertEquals("[push.list, push.list, push.add, push.update, push.delete, push.add, push.update, push.list, push.list]",
        Arrays.toString(rights));
    // the form's buttons choose the code
    assertEquals("push.add", h.acceptClientRequest(null, null, request(Codes.PUSH_FORM, "create.x")).getName());
    assertEquals("push.update", h.acceptClientRequest(null, null, request(Codes.PUSH_FORM, "update.x")).getName());
    assertEquals("push.list", h.acceptClientRequest(null, null, request(Codes.PUSH_FORM, "cancel.x")).getName());
  }
}
