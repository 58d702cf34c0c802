// Stand-in for the proxylet engine (not available): the headers of a request or response, in
// order, looked up without regard to case.
package alcatel.tess.hometop.gateways.proxylet.http;

import com.caltarex.proxylet.http.HttpHeaders;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Vector;

public class HttpHeadersFacade implements HttpHeaders {

  private final ArrayList<String[]> headers = new ArrayList<String[]>();

  public synchronized String getHeader(String name) {
    for (String[] h : headers)
      if (h[0].equalsIgnoreCase(name))
        return h[1];
    return null;
  }

  public synchronized void setHeader(String name, String value) {
    removeHeader(name);
    if (value != null)
      headers.add(new String[] { name, value });
  }

  /** Adds a value; a header given several times keeps each. */
  public synchronized void addHeader(String name, String value) {
    headers.add(new String[] { name, value });
  }

  public synchronized String removeHeader(String name) {
    String old = getHeader(name);
    headers.removeIf(h -> h[0].equalsIgnoreCase(name));
    return old;
  }

  public synchronized Enumeration getHeaderNames() {
    LinkedHashSet<String> names = new LinkedHashSet<String>();
    for (String[] h : headers)
      names.add(h[0]);
    return new Vector<String>(names).elements();
  }

  /** Every name and value, in order. */
  public synchronized ArrayList<String[]> getAll() {
    return new ArrayList<String[]>(headers);
  }

  public int getIntHeader(String name, int def) {
    try {
      return Integer.parseInt(getHeader(name).trim());
    } catch (Exception e) {
      return def;
    }
  }

  public void setIntHeader(String name, int value) {
    setHeader(name, String.valueOf(value));
  }

  public String getContentType() {
    return getHeader("Content-Type");
  }

  public void setContentType(String contentType) {
    setHeader("Content-Type", contentType);
  }

  public int getContentLength() {
    return getIntHeader("Content-Length", -1);
  }

  public synchronized String toString() {
    StringBuilder sb = new StringBuilder();
    for (String[] h : headers)
      sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
    return sb.toString();
  }
}
