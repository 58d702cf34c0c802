// Stand-in for the proxylet engine (not available): the response of an HTTP request.
package alcatel.tess.hometop.gateways.proxylet.http;

import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpResponseProlog;
import com.caltarex.proxylet.http.HttpSession;
import com.caltarex.proxylet.http.HttpUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class HttpResponseFacade implements HttpResponse, HttpResponseProlog {

  private final HttpRequestFacade request;
  private final HttpHeadersFacade headers = new HttpHeadersFacade();
  private final HttpBodyFacade body = new HttpBodyFacade();
  private int status = 200;
  private String reason;

  HttpResponseFacade(HttpRequestFacade request) {
    this.request = request;
  }

  public HttpResponseProlog getProlog() {
    return this;
  }

  public HttpHeadersFacade getHeaders() {
    return headers;
  }

  public HttpBodyFacade getBody() {
    return body;
  }

  public HttpRequest getRequest() {
    return request;
  }

  public HttpSession getSession() {
    return request.getSession();
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public String getReason() {
    return reason == null ? HttpUtils.getHttpReason(status) : reason;
  }

  public void setReason(String reason) {
    this.reason = reason;
  }

  /** Writes the status line, the headers and, unless headersOnly, the body. */
  public void writeTo(OutputStream out, boolean headersOnly) throws IOException {
    out.write(("HTTP/1.1 " + status + " " + getReason() + "\r\n" + headers + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    if (!headersOnly)
      out.write(body.getContent());
    out.flush();
  }

  public String toString() {
    return status + " " + getReason() + " " + headers.getContentType();
  }
}
