// Stand-in for the WAP gateway's WSP codec (not available): encodes a content type and headers in
// WAP-230-WSP binary form (section 8.4) for the WSP version asked for; the body is kept as it is.
package com.caltarex.wspcodec;

import alcatel.tess.hometop.gateways.utils.Bytes;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * reset replaces the encoding and all three buffers, so a builder holds one message at a time, and
 * getResult wraps what setContentType, addHeader and setBody left there. code() lets a name use
 * its assigned number only when its table's version is no later than the encoding given to reset.
 * With encoding 0, for example, encoding-version (0x43) is not a WSP 1.1 number, so it is written
 * as text. setContentType wraps the media type in a Value-length only when parameters follow it.
 * addHeader drops Content-Type and Content-Length and splits a comma list of Cache-control
 * directives into one header each. It writes a header as name and value text when its typed value
 * cannot be encoded, such as a Date that is not RFC 1123.
 */
public class WSPBuilder {

  // Cache-directive values 128.. (WSP section 8.4.2.15)
  private static final List<String> CACHE = Arrays.asList("no-cache", "no-store", "max-age", "max-stale",
      "min-fresh", "only-if-cached", "public", "private", "no-transform", "must-revalidate", "proxy-revalidate");
  // SEC parameter values (OMA provisioning content)
  private static final List<String> SEC = Arrays.asList("netwpin", "userpin", "usernetwpin", "userpinmac");

  private int encoding = 1;
  private Bytes contentType = new Bytes();
  private ByteArrayOutputStream headers = new ByteArrayOutputStream();
  private Bytes body = new Bytes();

  WSPBuilder() {
  }

  /** Starts a new message; wspEncoding 0..4 = WSP 1.1..1.5 bounds the assigned numbers used. */
  public void reset(Object unused, int wspEncoding) {
    encoding = wspEncoding;
    contentType = new Bytes();
    headers = new ByteArrayOutputStream();
    body = new Bytes();
  }

  public WSPMessage getResult() {
    return new WSPMessage(contentType, new Bytes(headers.toByteArray()), body);
  }

  void setBody(byte[] content) {
    body = new Bytes(content);
  }

  private int code(int table, String name) {
    int c = WSPUtils.code(table, name);
    return c >= 0 && WSPUtils.version(table, c) <= encoding ? c : -1;
  }

  /** Content-type-value: Constrained-media, or Value-length Media-type *(Parameter). */
  void setContentType(String value) {
    ArrayList<String> parts = WSPUtils.parseContentType(value);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int c = code(WSPUtils.CT, parts.get(0));
    if (c >= 0)
      out.write(0x80 | c);
    else
      text(out, parts.get(0));
    for (int i = 1; i < parts.size(); i += 2)
      parameter(out, parts.get(i), parts.get(i + 1));
    if (parts.size() > 1) {
      ByteArrayOutputStream general = new ByteArrayOutputStream();
      valueLength(general, out.size());
      general.writeBytes(out.toByteArray());
      out = general;
    }
    contentType = new Bytes(out.toByteArray());
  }

  private void parameter(ByteArrayOutputStream out, String name, String value) {
    String v = value.replace("\"", "");
    String lower = v.toLowerCase(Locale.ROOT);
    int c = code(WSPUtils.PARAM, name);
    Integer n = c == 0x01 ? WSPUtils.CHARSETS.get(lower) : SEC.contains(lower) ? (Integer) SEC.indexOf(lower) : number(v);
    if (c == 0x01 && n != null || c == 0x11 && n != null && n < 128) {
      out.write(0x80 | c);
      integer(out, n);
    } else if (c == 0x09) {
      out.write(0x80 | c);
      int t = code(WSPUtils.CT, v);
      if (t >= 0)
        out.write(0x80 | t);
      else
        text(out, v);
    } else if (c == 0x0A || c == 0x12) {
      out.write(0x80 | c);
      textValue(out, v);
    } else {
      text(out, name);
      textValue(out, v);
    }
  }

  /** A header as a well-known field with its typed value, else as an application header. */
  void addHeader(String name, String value) {
    String n = name.toLowerCase(Locale.ROOT);
    if (n.equals("content-type") || n.equals("content-length"))
      return;
    value = value.trim();
    int c = code(WSPUtils.HEADER, n);
    if (c == 0x08 && value.indexOf(',') > 0) {
      for (String directive : value.split(","))
        addHeader(name, directive);
      return;
    }
    ByteArrayOutputStream v = new ByteArrayOutputStream();
    if (c >= 0 && headerValue(v, c, value)) {
      headers.write(0x80 | c);
      headers.writeBytes(v.toByteArray());
    } else {
      text(headers, name);
      text(headers, value);
    }
  }

  private boolean headerValue(ByteArrayOutputStream out, int c, String value) {
    Integer n = number(value);
    switch (c) {
      case 0x2F: // Application-id-value: App-assigned-code or Uri-value
        if (n == null)
          n = WSPUtils.APP_IDS.get(value.toLowerCase(Locale.ROOT));
        if (n != null)
          integer(out, n);
        else
          text(out, value);
        return true;
      case 0x0E: case 0x30: case 0x31: // Uri-value
        text(out, value);
        return true;
      case 0x33: // Integer-value
        if (n != null)
          integer(out, n);
        return n != null;
      case 0x34: // Short-integer
        if (n != null && n < 128)
          out.write(0x80 | n);
        return n != null && n < 128;
      case 0x12: case 0x14: case 0x1D: // Date-value: Long-integer seconds since 1970
        try {
          long seconds = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
          if (seconds >= 0)
            longInteger(out, seconds);
          return seconds >= 0;
        } catch (RuntimeException e) {
          return false;
        }
      case 0x43: // Version-value: Short-integer major/minor, else Text-string
        String[] mm = value.split("\\.");
        Integer major = number(mm[0]), minor = mm.length == 2 ? number(mm[1]) : null;
        if (mm.length == 2 && major != null && minor != null && major >= 1 && major <= 7 && minor < 15)
          out.write(0x80 | major << 4 | minor);
        else
          text(out, value);
        return true;
      default: // 0x08 Cache-control: a directive, or Value-length directive Delta-seconds
        String[] kv = value.toLowerCase(Locale.ROOT).split("=", 2);
        int d = CACHE.indexOf(kv[0].trim());
        if (d >= 0 && kv.length == 1)
          out.write(0x80 | d);
        else if (d >= 2 && d <= 4 && number(kv[1].trim()) != null) {
          ByteArrayOutputStream delta = new ByteArrayOutputStream();
          delta.write(0x80 | d);
          integer(delta, number(kv[1].trim()));
          valueLength(out, delta.size());
          out.writeBytes(delta.toByteArray());
        } else
          return false;
        return true;
    }
  }

  private static Integer number(String s) {
    return s.matches("\\d{1,9}") ? Integer.valueOf(s) : null;
  }

  /** Text-string: the text, quoted with 0x7F if it starts with an octet of 128 or more, then 0. */
  private static void text(ByteArrayOutputStream out, String s) {
    byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
    if (b.length > 0 && (b[0] & 0x80) != 0)
      out.write(0x7F);
    out.write(b, 0, b.length);
    out.write(0);
  }

  /** Text-value: No-value, Token-text when the value is a token, else Quoted-string. */
  private static void textValue(ByteArrayOutputStream out, String s) {
    if (s.isEmpty() || s.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")) {
      text(out, s);
      return;
    }
    byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
    out.write('"');
    out.write(b, 0, b.length);
    out.write(0);
  }

  /** Integer-value: Short-integer below 128, else Long-integer. */
  private static void integer(ByteArrayOutputStream out, long v) {
    if (v < 128)
      out.write((int) (0x80 | v));
    else
      longInteger(out, v);
  }

  private static void longInteger(ByteArrayOutputStream out, long v) {
    int n = 1;
    while (n < 8 && v >>> 8 * n != 0)
      n++;
    out.write(n);
    for (int i = n - 1; i >= 0; i--)
      out.write((int) (v >>> 8 * i));
  }

  /** Value-length: one octet below 31, else 31 and a uintvar. */
  private static void valueLength(ByteArrayOutputStream out, int len) {
    if (len < 31) {
      out.write(len);
      return;
    }
    out.write(31);
    int n = 1;
    while (len >>> 7 * n != 0)
      n++;
    for (int i = n - 1; i >= 0; i--)
      out.write(len >>> 7 * i & 0x7F | (i > 0 ? 0x80 : 0));
  }
}
