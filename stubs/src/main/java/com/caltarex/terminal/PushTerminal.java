// Stand-in for a WAP push terminal (a device, not available): answers the PPG's OPTIONS and POST
// on http://HOST:PORT/wappush (HOST a loopback address, 127.0.0.1 by default) with an
// X-Wap-Push-Status and writes what it got to its record file.
// Start: PushTerminal [HOST:]PORT [POST_STATUS, default 400] [RECORD_FILE, default log/terminal-PORT.log].
package com.caltarex.terminal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Each request is read whole, then appended to the record file under a lock on this terminal
 * (method and URI, headers, body, a dashed line) before the reply: OPTIONS gets status 500 and a
 * CPI tag built from the bound port, other methods get the configured status, both in a 204
 * without a body.
 */
public class PushTerminal {

  private final HttpServer server;
  private final String postStatus;
  private final File record;

  public PushTerminal(String host, int port, String postStatus, File record) throws IOException {
    this.postStatus = postStatus;
    this.record = record;
    server = HttpServer.create(new InetSocketAddress(host, port), 10);
    server.createContext("/wappush", this::handle);
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange x) throws IOException {
    byte[] body = x.getRequestBody().readAllBytes();
    synchronized (this) {
      try (PrintWriter w = new PrintWriter(new FileWriter(record, true))) {
        w.println(x.getRequestMethod() + " " + x.getRequestURI());
        for (Map.Entry<String, List<String>> h : x.getRequestHeaders().entrySet())
          w.println(h.getKey() + ": " + String.join(", ", h.getValue()));
        w.println();
        w.println(new String(body, StandardCharsets.ISO_8859_1));
        w.println("----");
      }
    }
    if (x.getRequestMethod().equals("OPTIONS")) {
      // registration accepted; the terminal gives its CPI tag, and its credentials when asked
      x.getResponseHeaders().add("X-Wap-Push-Status", "500");
      x.getResponseHeaders().add("X-Wap-Cpitag", "cpi-" + getPort());
      x.getResponseHeaders().add("X-Wap-Push-Ota-Version", "1.0");
      if (x.getRequestHeaders().getFirst("X-Wap-Authenticate") != null)
        x.getResponseHeaders().add("X-Wap-Authorization", "Basic terminal-" + getPort());
    } else {
      x.getResponseHeaders().add("X-Wap-Push-Status", postStatus);
    }
    x.sendResponseHeaders(204, -1);
    x.close();
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.out.println("usage: PushTerminal [HOST:]PORT [POST_STATUS] [RECORD_FILE]");
      System.exit(1);
    }
    String host = args[0].indexOf(':') > 0 ? args[0].substring(0, args[0].indexOf(':')) : "127.0.0.1";
    String port = args[0].substring(args[0].indexOf(':') + 1);
    File record = new File(args.length > 2 ? args[2] : "log/terminal-" + port + ".log");
    if (record.getParentFile() != null)
      record.getParentFile().mkdirs();
    PushTerminal t = new PushTerminal(host, Integer.parseInt(port), args.length > 1 ? args[1] : "400", record);
    System.out.println("Push terminal on http://" + host + ":" + t.getPort() + "/wappush, record " + record);
  }
}
