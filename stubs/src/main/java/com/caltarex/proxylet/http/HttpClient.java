// Stand-in for the proxylet engine API (not available): a synchronous outgoing HTTP client.
package com.caltarex.proxylet.http;

import java.io.IOException;
import java.util.Hashtable;

public interface HttpClient {
  void setHeader(String name, String value);
  void doOPTIONS() throws IOException;
  void doPOST(String contentType, byte[] body) throws IOException;
  int getStatus();
  /** The response headers, by name. */
  Hashtable getHeaders();
}
