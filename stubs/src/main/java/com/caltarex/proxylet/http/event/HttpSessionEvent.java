// Stand-in for the proxylet engine API (not available): the start or end of a client's session.
package com.caltarex.proxylet.http.event;

import com.caltarex.proxylet.http.HttpSession;

public interface HttpSessionEvent {
  HttpSession getSession();
}
