// Stand-in for the proxylet engine API (not available): the response side of an HTTP transaction.
package com.caltarex.proxylet.http;

import java.io.IOException;
import java.io.OutputStream;

public interface HttpResponse {
  HttpResponseProlog getProlog();
  HttpHeaders getHeaders();
  HttpBody getBody();
  HttpRequest getRequest();
  HttpSession getSession();
  void writeTo(OutputStream out, boolean headersOnly) throws IOException;
}
