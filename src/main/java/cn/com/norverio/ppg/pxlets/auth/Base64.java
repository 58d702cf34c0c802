package cn.com.norverio.ppg.pxlets.auth;

/**
 * Base64 decoding of HTTP Basic credentials. Characters outside the Base64 alphabet are skipped;
 * a wrong ending (a lone last character as in "Q", or bad padding as in "QUJD=") throws
 * IllegalArgumentException.
 */
public class Base64 {

  public static byte[] decodeBase64(byte[] base64) {
    return java.util.Base64.getMimeDecoder().decode(base64);
  }
}
