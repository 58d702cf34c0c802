// Stand-in for the WAP gateway's WSP codec (not available): hands an HTTP response's content type,
// headers and body to a WSP builder.
package com.caltarex.wspcodec;

import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpResponse;

import java.util.Enumeration;

public class HTTPParser {

  HTTPParser() {
  }

  /** A response without Content-Type is taken as application/octet-stream (RFC 2616 7.2.1). */
  public void parse(WSPBuilder builder, HttpResponse response) throws Exception {
    HttpHeaders headers = response.getHeaders();
    String contentType = headers.getHeader("Content-Type");
    builder.setContentType(contentType != null ? contentType : "application/octet-stream");
    for (Enumeration e = headers.getHeaderNames(); e.hasMoreElements();) {
      String name = (String) e.nextElement();
      builder.addHeader(name, headers.getHeader(name));
    }
    builder.setBody(response.getBody().getContent());
  }
}
