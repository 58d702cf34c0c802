// Stand-in for the gateway library's static helpers (not available).
package alcatel.tess.hometop.gateways.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

public class Utils {

  /** The exception and its stack trace, as text. */
  public static String parse(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  /** Replaces every occurrence of from by to. */
  public static String replace(String text, String from, String to) {
    return text.replace(from, to);
  }

  public static String dumpByteArray(String title, byte[] data) {
    return dumpByteArray(title, data, data.length);
  }

  /** A hex dump, 16 bytes a line, with the printable characters beside. */
  public static String dumpByteArray(String title, byte[] data, int len) {
    StringBuilder sb = new StringBuilder(title).append('\n');
    for (int i = 0; i < len; i += 16) {
      StringBuilder chars = new StringBuilder();
      sb.append(String.format("%04x: ", i));
      for (int j = i; j < i + 16; j++) {
        if (j < len) {
          sb.append(String.format("%02x ", data[j] & 0xff));
          chars.append(data[j] >= 32 && data[j] < 127 ? (char) data[j] : '.');
        } else {
          sb.append("   ");
        }
      }
      sb.append(' ').append(chars).append('\n');
    }
    return sb.toString();
  }

  /** The bytes as ISO-8859-1 text. */
  public static String toString(byte[] data, int off, int len) {
    return new String(data, off, len, StandardCharsets.ISO_8859_1);
  }
}
