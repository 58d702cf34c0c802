// Stand-in for the proxylet engine (not available): the sessions of the clients, one per
// terminal (the MSISDN the gateway gives in a header, else the remote address), ended after a
// time without requests; proxylets that are HttpSessionListeners are told of both.
package alcatel.tess.hometop.gateways.proxylet.engine;

import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;

import com.caltarex.proxylet.http.HttpSession;
import com.caltarex.proxylet.http.event.HttpSessionEvent;
import com.caltarex.proxylet.http.event.HttpSessionListener;

import java.util.concurrent.ConcurrentHashMap;

class Sessions {

  private final Engine engine;
  private final long timeout;
  private final ConcurrentHashMap<String, HttpSessionFacade> sessions = new ConcurrentHashMap<String, HttpSessionFacade>();

  /** timeout in seconds. */
  Sessions(Engine engine, int timeout) {
    this.engine = engine;
    this.timeout = timeout * 1000L;
    Thread sweeper = new Thread(() -> {
      while (true) {
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          return;
        }
        sweep();
      }
    }, "session-sweeper");
    sweeper.setDaemon(true);
    sweeper.start();
  }

  /** The session of a client, started on its first request. */
  HttpSessionFacade get(String remoteId, String remoteAddr) {
    String key = remoteId != null ? remoteId : remoteAddr;
    HttpSessionFacade session = sessions.get(key);
    if (session == null) {
      HttpSessionFacade created = new HttpSessionFacade(engine);
      created.setRemoteId(remoteId);
      created.setRemoteAddr(remoteAddr);
      session = sessions.putIfAbsent(key, created);
      if (session == null) {
        session = created;
        fire(session, true);
      }
    }
    session.touch();
    return session;
  }

  void sweep() {
    long now = System.currentTimeMillis();
    for (String key : sessions.keySet()) {
      HttpSessionFacade s = sessions.get(key);
      if (s != null && now - s.getLastAccess() > timeout && sessions.remove(key, s))
        fire(s, false);
    }
  }

  private void fire(final HttpSessionFacade session, boolean created) {
    HttpSessionEvent event = new HttpSessionEvent() {
      public HttpSession getSession() {
        return session;
      }
    };
    for (Object p : engine.getProxylets())
      if (p instanceof HttpSessionListener) {
        try {
          if (created)
            ((HttpSessionListener) p).sessionCreated(event);
          else
            ((HttpSessionListener) p).sessionDestroyed(event);
        } catch (RuntimeException e) {
          engine.warn("Engine: session listener failed", e);
        }
      }
  }
}
