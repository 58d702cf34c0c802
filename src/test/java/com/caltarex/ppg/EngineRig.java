package com.caltarex.ppg;

import alcatel.tess.hometop.gateways.proxylet.engine.Engine;

import cn.com.norverio.ppg.util.PushInitiatorManager;

import com.caltarex.ppg.dtd.Initiator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Test helper: the engine stand-in with the shipped settings (conf/ppg.properties), changed by
 * "name=value" overrides, on a free port and the test JVM's FastCache server.
 */
public class EngineRig {

  public static final String PAP20 = "<?xml version=\"1.0\"?>\n<!DOCTYPE pap PUBLIC \"-//WAPFORUM//DTD PAP 2.0//EN\" \"http://www.wapforum.org/DTD/pap_2.0.dtd\">\n";

  static {
    new File("target/log/smsc.log").delete(); // each test JVM sees its own SMS only
  }

  public final Engine engine;
  public final int port;

  public EngineRig(String... overrides) throws Exception {
    ToolRun.fastCache();
    Properties settings = new Properties();
    try (InputStream in = new FileInputStream("conf/ppg.properties")) {
      settings.load(in);
    }
    settings.setProperty("engine.port", "0");
    settings.setProperty("system.tracer.dir", "target/log");
    for (String o : overrides)
      settings.setProperty(o.substring(0, o.indexOf('=')), o.substring(o.indexOf('=') + 1));
    engine = new Engine(settings);
    engine.init();
    port = engine.start();
  }

  /** Stores a push initiator in table 24, its password "secret". */
  public static void initiator(String name, String account, String address, boolean https, boolean enabled, int limit)
      throws Exception {
    Initiator pi = new Initiator(name);
    pi.setAccount(account);
    pi.setPassword("secret");
    pi.setAddress(address);
    pi.setAuthenticated(https);
    pi.setEnabled(enabled);
    pi.setLimit(limit);
    new PushInitiatorManager().create(pi);
  }

  /** A push-message to the given PLMN numbers, with an SI as its content, in a multipart body. */
  public static String push(String pushId, String attributes, String... numbers) {
    StringBuilder sb = new StringBuilder("--B\r\nContent-Type: application/xml\r\n\r\n").append(PAP20)
        .append("<pap><push-message push-id=\"").append(pushId).append("\" ").append(attributes).append(">");
    for (String n : numbers)
      sb.append("<address address-value=\"wappush=").append(n).append("/type=PLMN@ppg\"/>");
    return sb.append("</push-message></pap>\r\n--B\r\nContent-Type: text/vnd.wap.si\r\n")
        .append("X-Wap-Application-Id: x-wap-application:wml.ua\r\n\r\n")
        .append("<si><indication href=\"http://example.com/\">news</indication></si>\r\n--B--\r\n").toString();
  }

  /** The SMSC stand-in's log lines that contain all the given texts, once there are some (5 s at most). */
  public static List<String> smsc(String... texts) throws Exception {
    File log = new File("target/log/smsc.log");
    List<String> lines = List.of();
    for (int i = 0; i < 50 && lines.isEmpty(); i++) {
      Thread.sleep(100);
      if (log.exists())
        lines = Files.readAllLines(log.toPath()).stream().filter(l -> List.of(texts).stream().allMatch(l::contains))
            .collect(Collectors.toList());
    }
    return lines;
  }

  /** POSTs a body; gives the HTTP status, a space, and the response body. */
  public String post(String contentType, String body, String... headers) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/ppg").openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", contentType);
    for (int i = 0; i < headers.length; i += 2)
      c.setRequestProperty(headers[i], headers[i + 1]);
    try (OutputStream out = c.getOutputStream()) {
      out.write(body.getBytes("ISO-8859-1"));
    }
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    return c.getResponseCode() + " " + (in == null ? "" : new String(in.readAllBytes(), "ISO-8859-1"));
  }

  public String pushMultipart(String body, String... headers) throws Exception {
    return post("multipart/related; boundary=B", body, headers);
  }

  public String pap(String message, String... headers) throws Exception {
    return post("application/xml", PAP20 + "<pap>" + message + "</pap>", headers);
  }
}
