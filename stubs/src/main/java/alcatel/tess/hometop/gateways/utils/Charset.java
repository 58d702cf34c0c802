// Stand-in for the gateway library's byte/String conversions (not available): ISO-8859-1, one
// byte per character.
package alcatel.tess.hometop.gateways.utils;

import java.nio.charset.StandardCharsets;

public class Charset {

  public static String makeString(byte[] b, int off, int len) {
    return new String(b, off, len, StandardCharsets.ISO_8859_1);
  }

  public static byte[] makeBytes(String s) {
    return s.getBytes(StandardCharsets.ISO_8859_1);
  }
}
