// Stand-in for the proxylet engine (not available): its outgoing HTTP client, over the JDK's
// HttpURLConnection.
package alcatel.tess.hometop.gateways.proxylet.http;

import com.caltarex.proxylet.http.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpClient {

  private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "http-client");
    t.setDaemon(true);
    return t;
  });

  /** Milliseconds to wait for a connection or an answer (system property http.client.timeout). */
  private static final int TIMEOUT = Integer.getInteger("http.client.timeout", 30000).intValue();

  public HttpRequestFacade makeHttpRequest(int id) {
    return new HttpRequestFacade(null);
  }

  public void releaseHttpRequest(HttpRequest request) {
  }

  /** Sends the request and hands its response, or the failure, to the handler. */
  public void send(final HttpRequest request, final HttpClientHandler handler, boolean sync) {
    Runnable run = () -> {
      try {
        exchange((HttpRequestFacade) request);
      } catch (Throwable t) {
        handler.handleHttpError(request, t);
        return;
      }
      handler.handleHttpResponse(request.getResponse());
    };
    if (sync)
      run.run();
    else
      pool.execute(run);
  }

  /** Sends a request and fills its response. */
  public static void exchange(HttpRequestFacade request) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(request.getURL().toString()).openConnection();
    conn.setConnectTimeout(TIMEOUT);
    conn.setReadTimeout(TIMEOUT);
    conn.setRequestMethod(request.getMethod());
    for (String[] h : request.getHeaders().getAll())
      if (!h[0].equalsIgnoreCase("content-length") && !h[0].equalsIgnoreCase("host"))
        conn.addRequestProperty(h[0], h[1]);
    byte[] body = request.getContent();
    if (body.length > 0) {
      conn.setDoOutput(true);
      conn.setFixedLengthStreamingMode(body.length);
      try (OutputStream out = conn.getOutputStream()) {
        out.write(body);
      }
    }
    HttpResponseFacade response = request.getResponse();
    response.setStatus(conn.getResponseCode());
    response.setReason(conn.getResponseMessage());
    for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet())
      if (e.getKey() != null)
        for (String v : e.getValue())
          response.getHeaders().addHeader(e.getKey(), v);
    InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
    byte[] data = in == null ? new byte[0] : in.readAllBytes();
    response.getBody().setContent(data, false);
    conn.disconnect();
  }
}
