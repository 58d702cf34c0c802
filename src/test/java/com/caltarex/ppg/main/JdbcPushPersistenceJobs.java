/*
 * Base of the JDBC persistence tests. start builds a fresh ppg_test database from a schema file,
 * points the settings at it and starts one engine. The tests push through that engine and read the
 * tables straight from the database. Every push asks for confirmed delivery, and states come back
 * through PAP status queries; awaitState polls, since delivery, expiry and archiving finish after
 * the push is answered. Subclasses call start before their tests.
 */
package com.caltarex.ppg.main;

import static com.caltarex.ppg.main.PPGProxyletTest.code;
import static com.caltarex.ppg.main.PPGProxyletTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltarex.ppg.EngineRig;
import com.caltarex.terminal.PushTerminal;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The jobs of the PPG in the engine with a JDBC persistence (the shipped settings file over
 * conf/ppg.properties) on its own database ppg_test; subclasses start it for each class.
 */
public abstract class JdbcPushPersistenceJobs {

  /**
   * Set by start and used by every helper; a subclass that calls start replaces both.
   */
  static EngineRig ppg;
  static Connection db;

  /** Makes ppg_test afresh on the settings' server (admin: the database to connect to first) from the shipped schema. */
  static void start(String settings, String schema, String admin) throws Exception {
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(settings)) {
      p.load(in);
    }
    // With a url ending in /ppg, the drop and create go to the admin database in its place, and
    // every later connection goes to the url plus _test, ending in /ppg_test.
    String url = p.getProperty("jdbc.url"), user = p.getProperty("jdbc.user");
    // Both connections use an empty password.
    try (Connection c = DriverManager.getConnection(url.replaceFirst("/ppg$", "/" + admin), user, "")) {
      c.createStatement().execute("DROP DATABASE IF EXISTS ppg_test");
      c.createStatement().execute("CREATE DATABASE ppg_test");
    }
    p.setProperty("jdbc.url", url + "_test");
    db = DriverManager.getConnection(url + "_test", user, "");
    // The schema is split at each semicolon, and only the pieces that contain CREATE are executed.
    for (String sql : new String(Files.readAllBytes(Paths.get(schema))).split(";"))
      if (sql.contains("CREATE"))
        db.createStatement().execute(sql);
    // Every entry of the settings file, including the rewritten jdbc.url, becomes a name=value
    // override on top of conf/ppg.properties.
    List<String> overrides = new ArrayList<String>();
    for (String name : p.stringPropertyNames())
      overrides.add(name + "=" + p.getProperty(name));
    ppg = new EngineRig(overrides.toArray(new String[0]));
  }

  /** The rows of a table under a key: their push ids in table 23, else "row" for each. */
  static List<String> rows(int table, String key) throws Exception {
    // The table is ppg_table_ plus its number. Key and value are bytes, so the key is bound as
    // bytes and the rows come sorted by value.
    PreparedStatement st = db.prepareStatement("SELECT v FROM ppg_table_" + table + " WHERE k = ? ORDER BY v");
    st.setBytes(1, key.getBytes());
    List<String> values = new ArrayList<String>();
    for (ResultSet rs = st.executeQuery(); rs.next();)
      values.add(table == 23 ? new String(rs.getBytes(1)) : "row");
    return values;
  }

  static String push(String id, String attributes, String msisdn) throws Exception {
    // The attributes close the push-message tag early and open a quality-of-service element. Its
    // trailing slash and the helper's closing > make it self-closing, so every push here asks for
    // confirmed delivery.
    return code(ppg.pushMultipart(EngineRig.push(id, attributes + "><quality-of-service delivery-method=\"confirmed\"/", msisdn)));
  }

  static String state(String id) throws Exception {
    String r = ppg.pap("<statusquery-message push-id=\"" + id + "\"/>");
    // The first message-state value and the PAP code, as in pending 1001.
    return values("message-state", r).get(0) + " " + code(r);
  }

  static String awaitState(String id, String state) throws Exception {
    // Up to 80 polls 100 ms apart, about 8 s. The last state is returned even without a match, so
    // a failed assertion shows it.
    for (int i = 0; i < 80 && !state(id).startsWith(state); i++)
      Thread.sleep(100);
    return state(id);
  }

  /** A terminal's request through the engine registers it. */
  static PushTerminal connect(String msisdn) throws Exception {
    // The headers carry the number and the port the terminal listens on, and the engine must
    // answer 200.
    PushTerminal t = new PushTerminal("127.0.0.1", 0, "400", File.createTempFile("terminal", ".log"));
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ppg.port + "/index.wml").openConnection();
    c.setRequestProperty("X-MSISDN", msisdn);
    c.setRequestProperty("X-Wap-Clip-Port", String.valueOf(t.getPort()));
    assertEquals(200, c.getResponseCode());
    return t;
  }

  static String utc(long time) {
    // A new formatter for each call, in UTC, in the form the timestamp attributes take.
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(time));
  }

  @Test
  public void pushIsStoredAndItsPushIdTakenOnce() throws Exception {
    // 1001 accepts the push and stores one row in table 22 under its id; a second push with the
    // same id gets 2007.
    assertEquals("1001", push("st-1", "", "+8613800138000"));
    assertEquals(List.of("row"), rows(22, "st-1"));
    assertEquals("2007", push("st-1", "", "+8613800138000"));
  }

  @Test
  public void cancelledPushIsAnsweredFromTheArchive() throws Exception {
    push("cn-1", "", "+8613800138000");
    // Cancelling moves the push from table 22 to table 37, and a status query then answers
    // cancelled 6000; an id in neither table gets 2004.
    assertEquals("1000", code(ppg.pap("<cancel-message push-id=\"cn-1\"/>")));
    assertEquals(List.of(), rows(22, "cn-1"));
    assertEquals(List.of("row"), rows(37, "cn-1"));
    assertEquals("cancelled 6000", state("cn-1"));
    assertEquals("2004", code(ppg.pap("<statusquery-message push-id=\"none-1\"/>")));
  }

  @Test
  public void parkedPushGoesOutWhenItsTerminalConnects() throws Exception {
    // a delayed recipient whose push is gone does not hide the others
    PreparedStatement stale = db.prepareStatement("INSERT INTO ppg_table_23 VALUES (?, ?, 0)");
    // A table 23 entry whose push was never stored; as a value, gone-1 sorts before park-1.
    stale.setBytes(1, "+8613600136000".getBytes());
    stale.setBytes(2, "gone-1".getBytes());
    stale.execute();
    push("park-1", "", "+8613600136000");
    // With no terminal connected for this number, the push stays pending and is listed in table 23
    // next to the stale entry.
    assertEquals("pending 1001", state("park-1"));
    assertEquals(List.of("gone-1", "park-1"), rows(23, "+8613600136000"));
    PushTerminal t = connect("+8613600136000");
    // After delivery, only park-1 leaves table 23 and its row leaves table 22; gone-1 stays.
    assertEquals("delivered 1000", awaitState("park-1", "delivered"));
    assertEquals(List.of("gone-1"), rows(23, "+8613600136000"));
    assertEquals(List.of(), rows(22, "park-1"));
    t.stop();
  }

  @Test
  public void recipientWhoseDelayedEntryIsNotStoredIsFinished() throws Exception {
    // an entry left under the same number and push id keeps the new one out
    PreparedStatement left = db.prepareStatement("INSERT INTO ppg_table_23 VALUES (?, ?, 0)");
    left.setBytes(1, "+8613500135000".getBytes());
    left.setBytes(2, "again-1".getBytes());
    left.execute();
    // An entry under this number and push id is already present, so the push ends undeliverable
    // with 3000 instead of staying pending.
    push("again-1", "", "+8613500135000");
    assertEquals("undeliverable 3000", awaitState("again-1", "undeliverable"));
  }

  @Test
  public void delayedPushGoesOutAtItsTimeAndALateOneExpires() throws Exception {
    StringBuffer notified = new StringBuffer();
    // An HTTP server on a free port that records the body of each result notification and answers
    // 204.
    HttpServer pi = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    pi.createContext("/", x -> {
      notified.append(new String(x.getRequestBody().readAllBytes()));
      x.sendResponseHeaders(204, -1);
      x.close();
    });
    pi.start();
    PushTerminal t = connect("+8613400134000");
    // later-1 may go no sooner than 2 s from now, to a connected terminal. exp-1 must go within 2
    // s to a number with no terminal, so it expires and its notification goes to the server above.
    push("later-1", "deliver-after-timestamp=\"" + utc(System.currentTimeMillis() + 2000) + "\"", "+8613400134000");
    push("exp-1", "deliver-before-timestamp=\"" + utc(System.currentTimeMillis() + 2000)
        + "\" ppg-notify-requested-to=\"http://127.0.0.1:" + pi.getAddress().getPort() + "/n\"", "+8613300133000");
    assertEquals("pending 1001", state("later-1"));
    assertEquals(List.of("exp-1"), rows(23, "+8613300133000"));
    assertEquals("delivered 1000", awaitState("later-1", "delivered"));
    for (int i = 0; i < 50 && notified.length() == 0; i++)
      Thread.sleep(100);
    // The notification says expired and the push moves from table 22 to table 37, yet the status
    // query still answers pending 1001.
    assertEquals(List.of("expired"), values("message-state", notified.toString()));
    assertEquals(List.of(), rows(22, "exp-1"));
    assertEquals(List.of("row"), rows(37, "exp-1"));
    assertEquals("pending 1001", state("exp-1"));
    // The table 23 entry of the expired push is removed later, so it is polled for up to 3 s.
    for (int i = 0; i < 30 && !rows(23, "+8613300133000").isEmpty(); i++)
      Thread.sleep(100);
    assertEquals(List.of(), rows(23, "+8613300133000"));
    pi.stop(0);
    t.stop();
  }

  @Test
  public void smsDeliveryReportsCompleteTheRecipients() throws Exception {
    // Two numbers with no terminal connected, so this push goes out by SMS; each recipient
    // completes on its own delivery report.
    ppg.pushMultipart(EngineRig.push("sms-1", "", "+8613900139000", "+8613900139001"));
    String query = "<statusquery-message push-id=\"sms-1\"/>";
    String r = ppg.pap(query);
    // between the push's removal and its archiving a query may find neither ("unknown")
    for (int i = 0; i < 80 && !values("message-state", r).equals(List.of("delivered", "delivered")); i++) {
      Thread.sleep(100);
      r = ppg.pap(query);
    }
    // After up to 80 queries 100 ms apart, both recipients must be listed as delivered.
    assertEquals(List.of("delivered", "delivered"), values("message-state", r));
  }

}
