/*
 * Runs the push initiator's command-line tools in their own processes against the PPG of one
 * shared EngineRig, and checks what they print or how they exit. Each push is written to a file in
 * the class's temporary folder by file, with its boundary stretched to match CT. The PPG creates
 * Responses itself, and Responses records every resultnotification-response the PPG reads; tests
 * poll that record through await. Local JDK HTTP and HTTPS servers take the PPG's place where
 * authentication or TLS is checked, and a servlet host in its own process receives the
 * notifications.
 */
package com.caltarex.ppg.test;

import static com.caltarex.ppg.EngineRig.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.norverio.ppg.test.AuthMultipartSender;

import com.caltarex.mgmt.servlet.ServletHost;
import com.caltarex.ppg.EngineRig;
import com.caltarex.ppg.ToolRun;
import com.caltarex.ppg.dtd.ClientAddress;
import com.caltarex.ppg.dtd.PushMessage;
import com.caltarex.ppg.main.AbstractPushEventListener;
import com.caltarex.ppg.pap.beans.PAPNotificationResp;
import com.caltarex.proxylet.http.HttpResponse;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The push initiator's tools against the PPG in the engine stand-in, and the PPG's result notifications. */
public class PushToolsTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  static final String CT = "multipart/related; boundary=BOUNDARY"; // the one PPGPatrol sends
  static EngineRig ppg;
  static String url;

  /** What the PPG read of each resultnotification-response: push id and code ("null" when none could be read). */
  public static class Responses extends AbstractPushEventListener {
    /**
     * Static because the PPG builds its own instance from the class name, so the test can reach
     * the entries only through the class; a copy-on-write list lets PPG threads add while the test
     * polls.
     */
    static final List<String> read = new CopyOnWriteArrayList<String>();

    public void handleNotificationResponseReceived(PushMessage m, ClientAddress a, HttpResponse h, PAPNotificationResp r) {
      // Concatenating a null code yields the text "null", which is the entry tests wait for when
      // no response body could be read.
      read.add(m.getPushId() + " " + (r == null ? null : r.getString("code")));
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    // The system.* entries become system properties of the same name, so the SMSC of the rig uses
    // them; the listener is given only by class name.
    ppg = new EngineRig("system.smsc.reportDelay=300", "system.smsc.undelivered=8613700000031,8613700000032",
        "Push.eventListenerClasses=" + Responses.class.getName());
    url = "http://127.0.0.1:" + ppg.port + "/ppg";
  }

  static String file(String pushId, String attributes, String number) throws Exception {
    File f = new File(tmp.getRoot(), pushId);
    // Every "--B" in the generated push becomes "--BOUNDARY", the closing "--B--" included, so the
    // body agrees with the boundary named in CT.
    Files.writeString(f.toPath(), push(pushId, attributes, number).replace("--B", "--BOUNDARY"));
    return f.getPath();
  }

  static int freePort() throws Exception {
    // Binding to port 0 makes the system pick a free port, which is read and then released on
    // close so a tool or servlet can bind it.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  static boolean listening(int port) {
    // A connection that opens means something is already accepting on the port.
    try (Socket s = new Socket("127.0.0.1", port)) {
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  static String notifyTo(int port) {
    return "ppg-notify-requested-to=\"http://127.0.0.1:" + port + "/notif\"";
  }

  static boolean await(List<String> list, String item) throws Exception {
    // Polls at most 50 times at 100 ms, about five seconds; the final check still counts an item
    // that came in during the last sleep.
    for (int i = 0; i < 50 && !list.contains(item); i++)
      Thread.sleep(100);
    return list.contains(item);
  }

  @Test
  public void multipartSenderPrintsThePpgReply() throws Exception {
    String out = ToolRun.run(tmp.getRoot(), "", MultipartSender.class.getName(), url, CT, file("ms-1", "", "13800000031"));
    // The tool's output must carry the PPG's reply for this push id with code 1001.
    assertTrue(out, out.contains("push-id=\"ms-1\"") && out.contains("code=\"1001\""));
  }

  @Test
  public void authMultipartSenderSendsItsAccountOnceChallenged() throws Exception {
    String main = AuthMultipartSender.class.getName();
    // The "None" run goes to the real PPG with no account at all.
    String out = ToolRun.run(tmp.getRoot(), "", main, "None", url, CT, file("am-1", "", "13800000032"));
    assertTrue(out, out.contains("push-id=\"am-1\"") && out.contains("code=\"1001\""));
    // Basic: the account goes with the request that follows a 401 challenge of the realm
    HttpServer pi = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    pi.createContext("/", x -> {
      // The request body is read in full before any answer is sent.
      x.getRequestBody().readAllBytes();
      String auth = x.getRequestHeaders().getFirst("Authorization");
      // On the unauthenticated request this is the text "null", sent as the body of the 401.
      byte[] body = String.valueOf(auth).getBytes();
      if (auth == null)
        x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"ppg\"");
      // The first request gets 401 with the Basic challenge for realm "ppg"; a request carrying
      // Authorization gets 200 with the header's value echoed as its body.
      x.sendResponseHeaders(auth == null ? 401 : 200, body.length);
      x.getResponseBody().write(body);
      x.close();
    });
    pi.start();
    try {
      out = ToolRun.run(tmp.getRoot(), "", main, "Basic", "ppg", "acc", "pw", "http://127.0.0.1:" + pi.getAddress().getPort() + "/ppg",
          CT, file("am-2", "", "13800000032"));
      // The output must show the 200 followed by the echoed header, "Basic " plus the Base64 of
      // account and password joined by a colon, which proves the second request carried the
      // credentials.
      assertTrue(out, out.contains("200\nBasic " + Base64.getEncoder().encodeToString("acc:pw".getBytes())));
    } finally {
      pi.stop(0);
    }
  }

  @Test
  public void authMultipartSenderSendsNothingToAServerWithAnUntrustedSelfSignedCertificate() throws Exception {
    File ks = new File(tmp.getRoot(), "pi.p12");
    char[] pass = "secret".toCharArray();
    new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "pi",
        "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret")
        .redirectErrorStream(true).start().waitFor();
    KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
    keys.init(KeyStore.getInstance(ks, pass), pass);
    SSLContext ssl = SSLContext.getInstance("TLS");
    // Server side only: the key managers present the generated certificate, and no trust managers
    // are needed.
    ssl.init(keys.getKeyManagers(), null, null);
    HttpsServer pi = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    pi.setHttpsConfigurator(new HttpsConfigurator(ssl));
    List<String> got = new CopyOnWriteArrayList<String>();
    pi.createContext("/", x -> {
      got.add(new String(x.getRequestBody().readAllBytes()));
      x.sendResponseHeaders(200, -1);
      x.close();
    });
    pi.start();
    try {
      String out = ToolRun.run(tmp.getRoot(), "", AuthMultipartSender.class.getName(), "None",
          "https://127.0.0.1:" + pi.getAddress().getPort() + "/ppg", CT, file("am-3", "", "13800000032"));
      // The handler records every body it receives, so an empty list shows that no request got
      // through the failed handshake.
      assertTrue(out, out.contains("SSLHandshakeException") && got.isEmpty());
    } finally {
      pi.stop(0);
    }
  }

  @Test
  public void ppgPatrolExitsZeroOnTheDeliveredNotificationOnly() throws Exception {
    // Each run gets a fresh port, named both in the notification request and as the tool's last
    // argument, so the tool receives the PPG's notification there.
    int port = freePort();
    String delivered = file("patrol-1", notifyTo(port), "13800000033");
    assertEquals(0, ToolRun.start(tmp.getRoot(), PPGPatrol.class.getName(), url, "10000", delivered, "" + port).waitFor());
    // The PPG must have read code 1000 in the tool's answer to the delivered notification.
    assertTrue(Responses.read.toString(), await(Responses.read, "patrol-1 1000"));
    port = freePort();
    String never = file("patrol-2", notifyTo(port), "13700000031");
    // 13700000031 is listed in smsc.undelivered, so this push has no delivered outcome and the
    // tool exits with 255.
    assertEquals(255, ToolRun.start(tmp.getRoot(), PPGPatrol.class.getName(), url, "1500", never, "" + port).waitFor());
  }

  @Test
  public void pushNotifServletStoresTheNotificationOfEachOutcome() throws Exception {
    int port = freePort();
    File dir = tmp.newFolder("notifs");
    // The servlet host runs in its own process and stores each notification it receives under dir.
    Process jetty = ToolRun.start(tmp.getRoot(), ServletHost.class.getName(), "" + port, PushNotifServlet.class.getName(), "dir=" + dir);
    try {
      // Waits up to five seconds for the servlet host to accept connections before any push asks
      // to notify it.
      for (int i = 0; i < 50 && !listening(port); i++)
        Thread.sleep(100);
      // A deadline two to three seconds ahead: at 10:00:00.700 it becomes 10:00:03Z, and since the
      // address is in the undelivered list the push can only expire.
      String before = Instant.now().plusSeconds(3).truncatedTo(ChronoUnit.SECONDS).toString();
      ppg.pushMultipart(push("n-ok", notifyTo(port), "13800000034"));
      ppg.pushMultipart(push("n-late", notifyTo(port) + " deliver-before-timestamp=\"" + before + "\"", "13700000031"));
      ppg.pushMultipart(push("n-cancel", notifyTo(port), "13700000032"));
      // Gives the PPG time to take n-cancel before the cancel request reaches it.
      Thread.sleep(300);
      ppg.pap("<cancel-message push-id=\"n-cancel\"/>");
      // the servlet answers "ok" once it has stored the notification: no resultnotification-response
      for (String id : new String[] {"n-ok", "n-late", "n-cancel"})
        assertTrue(Responses.read.toString(), await(Responses.read, id + " null"));
      Map<String, String> states = new TreeMap<String, String>();
      for (File f : dir.listFiles()) {
        String n = Files.readString(f.toPath());
        assertTrue(n, n.startsWith("POST /notif HTTP/1.1") && n.contains("<resultnotification-message"));
        // With DOTALL and a greedy leading .*, each pattern keeps the last push-id and
        // message-state attribute of the stored request.
        states.put(n.replaceAll("(?s).*push-id=\"([^\"]*)\".*", "$1"), n.replaceAll("(?s).*message-state=\"([^\"]*)\".*", "$1"));
      }
      // The TreeMap is compared by content, so order does not matter, but an extra push id or a
      // wrong state fails the test.
      assertEquals(Map.of("n-ok", "delivered", "n-late", "expired", "n-cancel", "cancelled"), states);
    } finally {
      jetty.destroy();
    }
  }
}
