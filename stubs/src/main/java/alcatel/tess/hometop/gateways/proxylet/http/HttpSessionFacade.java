// Stand-in for the proxylet engine (not available): the session of one client.
package alcatel.tess.hometop.gateways.proxylet.http;

import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.http.HttpSession;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class HttpSessionFacade implements HttpSession {

  private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

  private final ProxyletContext ctx;
  private final long id = ids.incrementAndGet();
  private final ConcurrentHashMap<Object, Object> attributes = new ConcurrentHashMap<Object, Object>();
  private String remoteId;
  private String remoteAddr;
  private volatile long lastAccess = System.currentTimeMillis();

  public HttpSessionFacade(ProxyletContext ctx) {
    this.ctx = ctx;
  }

  public ProxyletContext getProxyletContext() {
    return ctx;
  }

  public Object getAttribute(Object name) {
    return attributes.get(name);
  }

  /** The attribute; create is not used by this stand-in. */
  public Object getAttribute(Object name, boolean create) {
    return attributes.get(name);
  }

  public void setAttribute(Object name, Object value) {
    if (value == null)
      attributes.remove(name);
    else
      attributes.put(name, value);
  }

  public String getRemoteId() {
    return remoteId;
  }

  public void setRemoteId(String remoteId) {
    this.remoteId = remoteId;
  }

  public String getRemoteAddr() {
    return remoteAddr;
  }

  public void setRemoteAddr(String remoteAddr) {
    this.remoteAddr = remoteAddr;
  }

  public long getId() {
    return id;
  }

  /** Time of the last request in this session. */
  public long getLastAccess() {
    return lastAccess;
  }

  public void touch() {
    lastAccess = System.currentTimeMillis();
  }
}
