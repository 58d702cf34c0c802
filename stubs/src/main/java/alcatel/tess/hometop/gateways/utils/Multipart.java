// Stand-in for the gateway library's MIME multipart container (not available): parses a
// multipart body into parts (headers and data) and writes one out.
package alcatel.tess.hometop.gateways.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Vector;

public class Multipart {

  private final String mimeType;
  private final String boundary;
  private final ArrayList<Part> parts = new ArrayList<Part>();

  public Multipart() {
    this("multipart/related", "Nx" + Long.toHexString(new Random().nextLong()));
  }

  public Multipart(String mimeType, String boundary) {
    this.mimeType = mimeType;
    this.boundary = boundary;
  }

  /**
   * Parses a body whose Content-Type header names the boundary.
   */
  public Multipart(String contentType, byte[] body) throws Exception {
    String b = Part.getParameter(contentType, "boundary");
    if (b == null)
      throw new IOException("no boundary in content type " + contentType);
    mimeType = contentType.split(";")[0].trim();
    boundary = b;
    byte[] delimiter = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
    int pos = indexOf(body, delimiter, 0);
    while (pos != -1) {
      int start = pos + delimiter.length;
      if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
        break; // closing delimiter
      // skip the rest of the delimiter line
      while (start < body.length && body[start] != '\n')
        start++;
      start++;
      int next = indexOf(body, delimiter, start);
      if (next == -1)
        break;
      int end = next;
      // the line break before the next delimiter belongs to it
      if (end > start && body[end - 1] == '\n')
        end--;
      if (end > start && body[end - 1] == '\r')
        end--;
      parts.add(new Part(body, start, end - start));
      pos = next;
    }
  }

  static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = from; i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++)
        if (data[i + j] != pattern[j])
          continue outer;
      return i;
    }
    return -1;
  }

  public void addPart(Part part) {
    parts.add(part);
  }

  public Part getPart(int i) {
    return parts.get(i);
  }

  public int getPartsSize() {
    return parts.size();
  }

  public String getContentType() {
    return mimeType + "; boundary=" + boundary;
  }

  public byte[] getData() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      writeData(out);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return out.toByteArray();
  }

  public void writeData(OutputStream out) throws IOException {
    for (Part part : parts) {
      out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
      part.write(out);
      out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
    }
    out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
    out.flush();
  }

  /**
   * One MIME part: its headers, in order, and its data.
   */
  public static class Part implements Cloneable {

    private ArrayList<String[]> headers = new ArrayList<String[]>();
    private byte[] data = new byte[0];

    public Part() {
    }

    /**
     * Parses a raw part: header lines, an empty line, then the data.
     */
    public Part(byte[] buf, int off, int len) {
      int end = off + len;
      int pos = off;
      String last = null;
      while (pos < end) {
        int eol = pos;
        while (eol < end && buf[eol] != '\n')
          eol++;
        int lineEnd = eol > pos && buf[eol - 1] == '\r' ? eol - 1 : eol;
        String line = new String(buf, pos, lineEnd - pos, StandardCharsets.ISO_8859_1);
        pos = Math.min(eol + 1, end);
        if (line.length() == 0)
          break;
        if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && last != null) {
          String[] h = headers.get(headers.size() - 1);
          h[1] = h[1] + " " + line.trim();
          continue;
        }
        int colon = line.indexOf(':');
        if (colon > 0) {
          last = line.substring(0, colon).trim();
          headers.add(new String[] { last, line.substring(colon + 1).trim() });
        }
      }
      setData(buf, pos, end - pos, true);
    }

    public void setData(byte[] buf, int off, int len, boolean copy) {
      if (!copy && off == 0 && len == buf.length) {
        data = buf;
      } else {
        data = new byte[len];
        System.arraycopy(buf, off, data, 0, len);
      }
    }

    public byte[] getData() {
      return data;
    }

    public int getDataSize() {
      return data.length;
    }

    public String getContentType() {
      return getHeader("Content-Type");
    }

    public void setContentType(String contentType) {
      setHeader("Content-Type", contentType);
    }

    public String getCharacterEncoding() {
      return getParameter(getContentType(), "charset");
    }

    /** The data as text, in the part's charset (UTF-8 when it names none). */
    public String getDataAsString() {
      String charset = getCharacterEncoding();
      try {
        return new String(data, charset == null ? "UTF-8" : charset);
      } catch (java.io.UnsupportedEncodingException e) {
        return new String(data, StandardCharsets.UTF_8);
      }
    }

    public String getHeader(String name) {
      for (String[] h : headers)
        if (h[0].equalsIgnoreCase(name))
          return h[1];
      return null;
    }

    public Enumeration getHeaderNames() {
      LinkedHashSet<String> names = new LinkedHashSet<String>();
      for (String[] h : headers)
        names.add(h[0]);
      return new Vector<String>(names).elements();
    }

    public void setHeader(String name, String value) {
      for (int i = headers.size() - 1; i >= 0; i--)
        if (headers.get(i)[0].equalsIgnoreCase(name))
          headers.remove(i);
      if (value != null)
        headers.add(new String[] { name, value });
    }

    public void addHeader(String name, String value) {
      headers.add(new String[] { name, value });
    }

    public void write(OutputStream out) throws IOException {
      StringBuilder sb = new StringBuilder();
      for (String[] h : headers)
        sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
      sb.append("\r\n");
      out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
      out.write(data);
    }

    public Object clone() {
      Part p = new Part();
      for (String[] h : headers)
        p.headers.add(h.clone());
      p.data = data.clone();
      return p;
    }

    public String toString() {
      return "Part[" + getContentType() + ", " + data.length + " bytes]";
    }

    /** A parameter of a header value such as "text/plain; charset=utf-8", unquoted. */
    static String getParameter(String value, String name) {
      if (value == null)
        return null;
      String[] params = value.split(";");
      for (int i = 1; i < params.length; i++) {
        String p = params[i].trim();
        int eq = p.indexOf('=');
        if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
          String v = p.substring(eq + 1).trim();
          if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\""))
            v = v.substring(1, v.length() - 1);
          return v;
        }
      }
      return null;
    }
  }
}
