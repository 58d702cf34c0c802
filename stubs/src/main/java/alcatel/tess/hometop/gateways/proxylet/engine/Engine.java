// Stand-in for the proxylet engine (not available): reads one properties file naming the
// proxylets in order and their parameters, inits them, listens for HTTP on 127.0.0.1, runs each
// request along the chain, and passes management commands typed on its console to the
// Monitorables; it hands the SMSC stand-in's delivery reports to its DeliverReportProxylets.
// Start: Engine [properties files, each read over the one before; default conf/ppg.properties].
package alcatel.tess.hometop.gateways.proxylet.engine;

import alcatel.tess.hometop.gateways.proxylet.engine.mgmt.IpcEvent;
import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpResponseFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.reporter.Reporter;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.http.BufferedHttpRequestProxylet;
import com.caltarex.proxylet.http.BufferedHttpResponseProxylet;
import com.caltarex.proxylet.http.HttpURL;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;
import com.caltarex.proxylet.mgmt.CommandEvent;
import com.caltarex.proxylet.mgmt.Monitor;
import com.caltarex.proxylet.mgmt.Monitorable;
import com.caltarex.proxylet.sms.DeliverReport;
import com.caltarex.proxylet.sms.DeliverReportProxylet;
import com.caltarex.proxylet.sms.Smsc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class Engine implements ProxyletContext, Monitor {

  /** Return codes of accept and doRequest. */
  public static final int IGNORE = 0, NEXT_PROXYLET = 10001;

  private final Properties params = new Properties();
  private final boolean debug;
  private final ConcurrentHashMap<String, Object> attributes = new ConcurrentHashMap<String, Object>();
  private final List<String> names = new ArrayList<String>();
  private final List<Object> proxylets = new ArrayList<Object>();
  private final List<Monitorable> monitorables = new CopyOnWriteArrayList<Monitorable>();
  private final List<ProxyletConfigListener> configListeners = new CopyOnWriteArrayList<ProxyletConfigListener>();
  private Sessions sessions;
  private HttpServer server;
  private PrintStream console = System.out;

  /**
   * Reads the settings: "system.X" entries become system properties X (unless given with -D),
   * "engine.*" entries set the engine, "proxylet.NAME" names each proxylet's class, and every
   * other entry is a parameter the proxylets read.
   */
  public Engine(Properties settings) {
    for (String key : settings.stringPropertyNames()) {
      String value = settings.getProperty(key).trim();
      if (key.startsWith("system.")) {
        if (System.getProperty(key.substring(7)) == null)
          System.setProperty(key.substring(7), value);
      } else {
        params.setProperty(key, value);
      }
    }
    debug = Boolean.parseBoolean(params.getProperty("engine.debug", "false"));
  }

  /**
   * Connects to FastCache and inits the proxylets of "engine.proxylets", in order. Each proxylet
   * gets a Reporter (context attribute named as the proxylet) whose application messages reach it
   * as IpcEvents; "wapstack.instance" starts a WAP stack serving the terminals "wapstack.terminals" (statuses
   * "wapstack.reportDelay" ms after each push).
   * The engine takes the SMSC's delivery reports.
   */
  public void init() throws Exception {
    try {
      attributes.put("db.handle", new FastCache("engine"));
    } catch (Exception e) {
      warn("Engine: no FastCache server (" + e + ")");
    }
    sessions = new Sessions(this, Integer.parseInt(params.getProperty("engine.sessionTimeout", "300")));
    for (String name : params.getProperty("engine.proxylets", "").split("[,\\s]+")) {
      if (name.length() == 0)
        continue;
      final Object proxylet = Class.forName(params.getProperty("proxylet." + name)).getConstructor().newInstance();
      names.add(name);
      proxylets.add(proxylet);
      attributes.put(name, new Reporter(name));
      Reporter.register("/" + name + "/", (type, reply, replyTo, msg) -> {
        if (proxylet instanceof Monitorable)
          ((Monitorable) proxylet).commandEvent(new IpcEvent(type, msg));
      });
      proxylet.getClass().getMethod("init", ProxyletConfig.class).invoke(proxylet, new Config());
      log("Engine: proxylet " + name + " started: " + proxylet.getClass().getName());
    }
    String stack = params.getProperty("wapstack.instance");
    if (stack != null)
      new WapStack(this, stack, params.getProperty("wapstack.log", "log/wapstack.log"),
          Long.parseLong(params.getProperty("wapstack.reportDelay", "1000"))).start(params.getProperty("wapstack.terminals", ""));
    Smsc.setReportSink(this::deliverReport);
  }

  /** Hands an SMS delivery report to each DeliverReportProxylet that accepts it. */
  public void deliverReport(DeliverReport report) {
    for (Object p : proxylets)
      if (p instanceof DeliverReportProxylet) {
        DeliverReportProxylet d = (DeliverReportProxylet) p;
        try {
          if (d.accept(report) != IGNORE)
            d.doMessage(report);
        } catch (Exception e) {
          warn("Engine: delivery report failed: " + report, e);
        }
      }
  }

  /** Listens on 127.0.0.1 at "engine.port" (0: any free port); gives the port. */
  public int start() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(params.getProperty("engine.port", "8080"))), 50);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::handle);
    server.start();
    return server.getAddress().getPort();
  }

  public void stop() {
    if (server != null)
      server.stop(0);
    for (Object p : proxylets) {
      try {
        p.getClass().getMethod("destroy").invoke(p);
      } catch (Exception e) {
        warn("Engine: destroy failed", e);
      }
    }
  }

  public List<Object> getProxylets() {
    return proxylets;
  }

  private void handle(HttpExchange exchange) throws IOException {
    HttpSessionFacade session = sessions.get(exchange.getRequestHeaders().getFirst(params.getProperty("engine.msisdnHeader", "X-MSISDN")),
        exchange.getRemoteAddress().getAddress().getHostAddress());
    HttpRequestFacade request = new HttpRequestFacade(session);
    try {
      request.setMethod(exchange.getRequestMethod());
      request.setURL(new HttpURL(exchange.getRequestURI().toString()));
      request.setProtocol(exchange.getProtocol());
      request.setRemote(session.getRemoteAddr(), exchange.getRemoteAddress().getHostString());
      for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet())
        for (String v : h.getValue())
          request.getHeaders().addHeader(h.getKey(), v);
      try (InputStream in = exchange.getRequestBody()) {
        request.getBody().setContent(in.readAllBytes(), false);
      }
      process(request);
    } catch (Throwable t) {
      warn("Engine: request failed: " + request, t);
      request.getResponse().setStatus(500);
      request.getResponse().getBody().clearContent();
    }
    HttpResponseFacade response = request.getResponse();
    byte[] body = response.getBody().getContent();
    for (String[] h : response.getHeaders().getAll())
      if (!h[0].equalsIgnoreCase("Content-Length"))
        exchange.getResponseHeaders().add(h[0], h[1]);
    exchange.sendResponseHeaders(response.getStatus(), body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /**
   * Runs a request along the chain until a proxylet answers, then its response through the
   * response proxylets. There is no origin server behind this stand-in: a request no proxylet
   * answers gets the response as the proxylets left it.
   */
  public void process(HttpRequestFacade request) throws Exception {
    for (Object p : proxylets) {
      if (p instanceof BufferedHttpRequestProxylet) {
        BufferedHttpRequestProxylet b = (BufferedHttpRequestProxylet) p;
        if (b.accept(request, request.getHeaders()) != IGNORE && b.doRequest(request) != NEXT_PROXYLET)
          break;
      } else if (p instanceof StreamedHttpRequestProxylet) {
        StreamedHttpRequestProxylet s = (StreamedHttpRequestProxylet) p;
        if (s.accept(request, request.getHeaders()) != IGNORE) {
          s.doRequestHeaders(request, request.getHeaders());
          s.doRequestBody(request.getBody(), true);
        }
      }
    }
    HttpResponseFacade response = request.getResponse();
    // the response proxylets see the length the response goes out with
    response.getHeaders().setIntHeader("Content-Length", response.getBody().getSize());
    for (Object p : proxylets)
      if (p instanceof BufferedHttpResponseProxylet) {
        BufferedHttpResponseProxylet b = (BufferedHttpResponseProxylet) p;
        if (b.accept(response, response.getHeaders()) != IGNORE)
          b.doResponse(response);
      }
  }

  // ProxyletContext

  public boolean isDebugEnabled() {
    return debug;
  }

  public boolean isLogEnabled() {
    return true;
  }

  public boolean isWarnEnabled() {
    return true;
  }

  public void debug(String msg) {
    if (debug)
      Traces.def.logDebug(msg);
  }

  public void log(String msg) {
    Traces.def.logInfo(msg);
  }

  public void log(String msg, Throwable t) {
    Traces.def.logInfo(msg, t);
  }

  public void warn(String msg) {
    Traces.def.logWarn(msg);
  }

  public void warn(String msg, Throwable t) {
    Traces.def.logWarn(msg, t);
  }

  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  public void setAttribute(String name, Object value) {
    if (value == null)
      attributes.remove(name);
    else
      attributes.put(name, value);
  }

  public Monitor getMonitor() {
    return this;
  }

  // Monitor

  public void registerMonitorable(Monitorable monitorable) {
    if (!monitorables.contains(monitorable))
      monitorables.add(monitorable);
  }

  /** A proxylet's name from the settings; for another Monitorable, its class and rank. */
  public String getInstanceName(Monitorable monitorable) {
    int i = proxylets.indexOf(monitorable);
    if (i >= 0)
      return names.get(i);
    return monitorable.getClass().getSimpleName() + "-" + monitorables.indexOf(monitorable);
  }

  public void sendAlarm(Monitorable monitorable, int alarmCode, int level, String text) {
    String alarm = "ALARM " + getInstanceName(monitorable) + " code=" + alarmCode + " level=" + level + ": " + text;
    Traces.def.logWarn(alarm);
    console.println(alarm);
  }

  /**
   * One console command: "counters"; "command ID [INSTANCE]" sends a management command;
   * "set NAME VALUE" changes a parameter and tells the config listeners; "quit".
   */
  public boolean command(String line) throws Exception {
    String[] w = line.trim().split("\\s+", 3);
    if (w[0].equals("counters")) {
      for (Monitorable m : monitorables)
        console.println(getInstanceName(m) + " " + Arrays.toString(m.getCounters()));
    } else if (w[0].equals("command") && w.length > 1) {
      for (Monitorable m : monitorables)
        if (w.length < 3 || w[2].equals(getInstanceName(m)))
          m.commandEvent(new CommandEvent(Integer.parseInt(w[1])));
      console.println("command " + w[1] + " sent");
    } else if (w[0].equals("set") && w.length == 3) {
      params.setProperty(w[1], w[2]);
      final String[] changed = { w[1] };
      for (ProxyletConfigListener l : configListeners)
        l.configEvent(new ProxyletConfigEvent() {
          public ProxyletConfig getProxyletConfig() {
            return new Config();
          }

          public String[] getChangedParameters() {
            return changed;
          }
        });
      console.println(w[1] + " set");
    } else if (w[0].equals("quit")) {
      return false;
    } else if (w[0].length() > 0) {
      console.println("commands: counters | command ID [INSTANCE] | set NAME VALUE | quit");
    }
    return true;
  }

  /** The parameters every proxylet reads. */
  class Config implements ProxyletConfig {

    public ProxyletContext getProxyletContext() {
      return Engine.this;
    }

    public String getStringParameter(String name) {
      String v = params.getProperty(name);
      if (v == null)
        throw new IllegalArgumentException("missing parameter " + name);
      return v;
    }

    public String getStringParameter(String name, String def) {
      return params.getProperty(name, def);
    }

    public int getIntParameter(String name) {
      return Integer.parseInt(getStringParameter(name));
    }

    public int getIntParameter(String name, int def) {
      String v = params.getProperty(name);
      return v == null ? def : Integer.parseInt(v);
    }

    public boolean getBooleanParameter(String name) {
      return toBoolean(getStringParameter(name));
    }

    public boolean getBooleanParameter(String name, boolean def) {
      String v = params.getProperty(name);
      return v == null ? def : toBoolean(v);
    }

    private boolean toBoolean(String v) {
      return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("on") || v.equalsIgnoreCase("yes");
    }

    public void registerProxyletConfigListener(ProxyletConfigListener listener) {
      configListeners.add(listener);
    }
  }

  public static void main(String[] args) throws Exception {
    Properties settings = new Properties();
    for (String file : args.length > 0 ? args : new String[] { "conf/ppg.properties" })
      try (InputStream in = new FileInputStream(file)) {
        settings.load(in);
      }
    Engine engine = new Engine(settings);
    engine.init();
    System.out.println("Engine listening on 127.0.0.1:" + engine.start());
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = console.readLine()) != null) {
      try {
        if (!engine.command(line))
          break;
      } catch (Exception e) {
        System.out.println("failed: " + e);
      }
    }
    // without a console (stdin at its end) the engine runs until it is killed
    if (line == null)
      Thread.currentThread().join();
    engine.stop();
    System.exit(0);
  }
}
