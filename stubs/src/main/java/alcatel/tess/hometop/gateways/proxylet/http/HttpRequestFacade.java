// Stand-in for the proxylet engine (not available): an HTTP request as the engine hands it to
// the proxylets, with its response, session and attributes.
package alcatel.tess.hometop.gateways.proxylet.http;

import com.caltarex.proxylet.event.ProxyletEvent;
import com.caltarex.proxylet.event.ProxyletEventListener;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpSession;
import com.caltarex.proxylet.http.HttpURL;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpRequestFacade implements HttpRequest, HttpRequestProlog {

  /** Runs the events fired asynchronously. */
  private static final ExecutorService events = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "proxylet-event");
    t.setDaemon(true);
    return t;
  });

  private final HttpSessionFacade session;
  private final HttpHeadersFacade headers = new HttpHeadersFacade();
  private final HttpBodyFacade body = new HttpBodyFacade();
  private final HttpResponseFacade response = new HttpResponseFacade(this);
  private final ConcurrentHashMap<Object, Object> attributes = new ConcurrentHashMap<Object, Object>();
  private final ArrayList<ProxyletEventListener> listeners = new ArrayList<ProxyletEventListener>();
  private String method = "GET";
  private HttpURL url;
  private String protocol = "HTTP/1.1";
  private String remoteAddr;
  private String remoteHost;

  public HttpRequestFacade(HttpSessionFacade session) {
    this.session = session;
  }

  public HttpRequestProlog getProlog() {
    return this;
  }

  public HttpHeadersFacade getHeaders() {
    return headers;
  }

  public HttpBodyFacade getBody() {
    return body;
  }

  public byte[] getContent() {
    return body.getContent();
  }

  public HttpResponseFacade getResponse() {
    return response;
  }

  public HttpRequest getRequest() {
    return this;
  }

  public HttpSession getSession() {
    return session;
  }

  public String getRemoteAddr() {
    return remoteAddr;
  }

  public String getRemoteHost() {
    return remoteHost;
  }

  public void setRemote(String addr, String host) {
    remoteAddr = addr;
    remoteHost = host;
  }

  public Object getAttribute(Object name) {
    return attributes.get(name);
  }

  public void setAttribute(Object name, Object value) {
    if (value == null)
      attributes.remove(name);
    else
      attributes.put(name, value);
  }

  public synchronized void registerProxyletEventListener(ProxyletEventListener listener) {
    if (!listeners.contains(listener))
      listeners.add(listener);
  }

  public void fireProxyletEvent(final ProxyletEvent event, boolean async) {
    final ArrayList<ProxyletEventListener> copy;
    synchronized (this) {
      copy = new ArrayList<ProxyletEventListener>(listeners);
    }
    Runnable run = () -> {
      for (ProxyletEventListener l : copy)
        l.proxyletEvent(event);
    };
    if (async)
      events.execute(run);
    else
      run.run();
  }

  public String getMethod() {
    return method;
  }

  public void setMethod(String method) {
    this.method = method;
  }

  public HttpURL getURL() {
    return url;
  }

  public void setURL(HttpURL url) {
    this.url = url;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public String getParameter(String name) {
    return url == null ? null : url.getParameterValue(name, true);
  }

  public Enumeration getParameterNames() {
    return Collections.enumeration(url == null ? new ArrayList<String>() : url.getParameters().keySet());
  }

  /** Writes the request line, the headers and, unless headersOnly, the body. */
  public void writeTo(OutputStream out, boolean headersOnly) throws IOException {
    String path = url == null ? "/" : url.toString();
    out.write((method + " " + path + " " + protocol + "\r\n" + headers + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    if (!headersOnly)
      out.write(body.getContent());
    out.flush();
  }

  public String toString() {
    return method + " " + url + " from " + remoteAddr;
  }
}
