// Stand-in for the proxylet engine (not available): reads a raw HTTP request or response from a
// stream into the engine's objects.
package alcatel.tess.hometop.gateways.proxylet.http;

import com.caltarex.proxylet.http.HttpURL;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class HttpInputStream {

  private final InputStream in;

  public HttpInputStream(InputStream in) {
    this.in = in;
  }

  /** Reads a request; 0 when it is complete, -1 otherwise. */
  public int readRequest(HttpRequestFacade request) throws IOException {
    String[] line = readLine().split(" ", 3);
    if (line.length < 2)
      return -1;
    request.setMethod(line[0]);
    try {
      request.setURL(new HttpURL(line[1]));
    } catch (java.net.URISyntaxException e) {
      return -1;
    }
    if (line.length > 2)
      request.setProtocol(line[2]);
    return readMessage(request.getHeaders(), request.getBody(), true);
  }

  /** Reads a response; 0 when it is complete, -1 otherwise. */
  public int readResponse(HttpResponseFacade response) throws IOException {
    String[] line = readLine().split(" ", 3);
    if (line.length < 2 || !line[0].startsWith("HTTP/"))
      return -1;
    try {
      response.setStatus(Integer.parseInt(line[1]));
    } catch (NumberFormatException e) {
      return -1;
    }
    if (line.length > 2)
      response.setReason(line[2]);
    return readMessage(response.getHeaders(), response.getBody(), false);
  }

  private int readMessage(HttpHeadersFacade headers, HttpBodyFacade body, boolean request) throws IOException {
    String line;
    while ((line = readLine()).length() > 0) {
      int colon = line.indexOf(':');
      if (colon <= 0)
        return -1;
      headers.addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
    }
    int length = headers.getContentLength();
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    if (length >= 0) {
      byte[] b = in.readNBytes(length);
      if (b.length < length)
        return -1;
      data.write(b);
    } else if (!request) {
      // a response without a length ends with the stream
      data.write(in.readAllBytes());
    }
    body.setContent(data.toByteArray(), false);
    return 0;
  }

  private String readLine() throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) != -1 && c != '\n')
      if (c != '\r')
        line.write(c);
    return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
  }
}
