// Stand-in for the SMS library's codecs (not available): bytes as an upper-case hex string, over java.util.HexFormat.
package com.caltarex.sms.toolkit;

import java.util.HexFormat;

public class Coder {

  public static String bytesToHexString(byte[] bytes) {
    return HexFormat.of().withUpperCase().formatHex(bytes);
  }
}
