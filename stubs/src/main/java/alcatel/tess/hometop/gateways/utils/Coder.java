// Stand-in for the gateway library's codecs (not available), over java.util.Base64.
package alcatel.tess.hometop.gateways.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Coder {

  /** The Base64 form of the text's ISO-8859-1 bytes, as HTTP Basic authentication needs. */
  public static String uuencode(String s) {
    return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.ISO_8859_1));
  }
}
