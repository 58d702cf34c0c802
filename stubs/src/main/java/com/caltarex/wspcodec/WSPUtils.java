// Stand-in for the WAP gateway's WSP codec (not available): the WSP assigned numbers the encoder
// uses (WAP-230-WSP Appendix A, OMNA registries) and the WSP version a content type asks for.
package com.caltarex.wspcodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class WSPUtils {

  static final int CT = 0, HEADER = 1, PARAM = 2;

  // Content Type Assignments (WSP Table 40 / OMNA WSP Content Type Codes): the push types.
  private static final HashMap<String, Integer> TYPES = new HashMap<String, Integer>();
  // Header Field Name Assignments (Table 39): the fields whose values the builder encodes.
  private static final HashMap<String, Integer> HEADERS = new HashMap<String, Integer>();
  // Well-Known Parameter Assignments (Table 38): the parameters the builder encodes.
  private static final HashMap<String, Integer> PARAMS = new HashMap<String, Integer>();
  // Character Set Assignments (Table 42): IANA MIBenum.
  static final HashMap<String, Integer> CHARSETS = new HashMap<String, Integer>();
  // OMNA Push Application ID registry.
  static final HashMap<String, Integer> APP_IDS = new HashMap<String, Integer>();
  private static final ArrayList<HashMap<String, Integer>> TABLES = new ArrayList<HashMap<String, Integer>>();
  // Last number of each table brought by WSP 1.1, 1.2, 1.3, 1.4 (the "Encoding Version" column).
  private static final int[][] LAST = { { 0x2D, 0x34, 0x36, 0x3F }, { 0x2E, 0x37, 0x43 }, { 0x08, 0x0B, 0x10 } };

  private static void put(HashMap<String, Integer> map, Object... pairs) {
    for (int i = 0; i < pairs.length; i += 2)
      map.put((String) pairs[i], (Integer) pairs[i + 1]);
  }

  static {
    put(TYPES, "text/html", 0x02, "text/plain", 0x03, "text/x-vcalendar", 0x06, "text/x-vcard", 0x07,
        "text/vnd.wap.wml", 0x08, "text/vnd.wap.wmlscript", 0x09, "application/vnd.wap.wmlc", 0x14,
        "application/vnd.wap.wmlscriptc", 0x15, "image/gif", 0x1D, "image/jpeg", 0x1E, "image/png", 0x20,
        "image/vnd.wap.wbmp", 0x21, "application/vnd.wap.multipart.mixed", 0x23,
        "application/vnd.wap.multipart.alternative", 0x26, "application/xml", 0x27, "text/xml", 0x28,
        "application/vnd.wap.wbxml", 0x29, "text/vnd.wap.si", 0x2D, "application/vnd.wap.sic", 0x2E,
        "text/vnd.wap.sl", 0x2F, "application/vnd.wap.slc", 0x30, "text/vnd.wap.co", 0x31,
        "application/vnd.wap.coc", 0x32, "application/vnd.wap.multipart.related", 0x33,
        "application/vnd.wap.sia", 0x34, "text/vnd.wap.connectivity-xml", 0x35,
        "application/vnd.wap.connectivity-wbxml", 0x36, "application/vnd.wap.mms-message", 0x3E,
        "application/vnd.syncml.dm+wbxml", 0x42, "application/vnd.syncml.notification", 0x44,
        "application/vnd.oma.drm.message", 0x48, "application/vnd.oma.drm.content", 0x49,
        "application/vnd.oma.drm.rights+xml", 0x4A, "application/vnd.oma.drm.rights+wbxml", 0x4B);
    put(HEADERS, "cache-control", 0x08, "content-location", 0x0E, "date", 0x12, "expires", 0x14,
        "last-modified", 0x1D, "x-wap-application-id", 0x2F, "x-wap-content-uri", 0x30,
        "x-wap-initiator-uri", 0x31, "bearer-indication", 0x33, "push-flag", 0x34, "encoding-version", 0x43);
    put(PARAMS, "charset", 0x01, "type", 0x09, "start", 0x0A, "sec", 0x11, "mac", 0x12);
    put(CHARSETS, "us-ascii", 3, "iso-8859-1", 4, "shift_jis", 17, "utf-8", 106, "iso-10646-ucs-2", 1000,
        "utf-16", 1015, "gb2312", 2025, "big5", 2026);
    put(APP_IDS, "x-wap-application:*", 0x00, "x-wap-application:push.sia", 0x01, "x-wap-application:wml.ua", 0x02,
        "x-wap-application:wta.ua", 0x03, "x-wap-application:mms.ua", 0x04, "x-wap-application:push.syncml", 0x05,
        "x-wap-application:loc.ua", 0x06, "x-wap-application:syncml.dm", 0x07, "x-wap-application:drm.ua", 0x08);
    TABLES.add(TYPES);
    TABLES.add(HEADERS);
    TABLES.add(PARAMS);
  }

  /** The assigned number of a name in a table (CT, HEADER, PARAM), -1 if it has none. */
  static int code(int table, String name) {
    Integer c = TABLES.get(table).get(name.trim().toLowerCase(Locale.ROOT));
    return c == null ? -1 : c;
  }

  /** The WSP encoding (0 = 1.1 .. 4 = 1.5) that brought an assigned number. */
  static int version(int table, int code) {
    int v = 0;
    while (v < LAST[table].length && code > LAST[table][v])
      v++;
    return v;
  }

  /** Splits a content type into its media type, then each parameter's name and value. */
  static ArrayList<String> parseContentType(String contentType) {
    ArrayList<String> parts = new ArrayList<String>();
    boolean quoted = false;
    int start = 0;
    for (int i = 0; i <= contentType.length(); i++) {
      char c = i < contentType.length() ? contentType.charAt(i) : ';';
      if (c == '"')
        quoted = !quoted;
      else if (c == ';' && (!quoted || i == contentType.length())) {
        String part = contentType.substring(start, i).trim();
        int eq = part.indexOf('=');
        if (parts.isEmpty())
          parts.add(part);
        else if (part.length() > 0) {
          parts.add(eq < 0 ? part : part.substring(0, eq).trim());
          parts.add(eq < 0 ? "" : part.substring(eq + 1).trim());
        }
        start = i + 1;
      }
    }
    return parts;
  }

  /**
   * The WSP encoding (0 = 1.1 .. 4 = 1.5) that the content type's assigned number and well-known
   * parameters need, so that they are encoded as numbers; -1 if none of them has one.
   */
  public static int getWspVersionByCt(String contentType) {
    ArrayList<String> parts = parseContentType(contentType);
    int c = code(CT, parts.get(0));
    int v = c < 0 ? -1 : version(CT, c);
    for (int i = 1; i < parts.size(); i += 2) {
      c = code(PARAM, parts.get(i));
      if (c >= 0)
        v = Math.max(v, version(PARAM, c));
    }
    return v;
  }
}
