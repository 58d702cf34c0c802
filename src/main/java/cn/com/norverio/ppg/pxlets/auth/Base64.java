package cn.com.norverio.ppg.pxlets.auth;

/**
 * Base64 decoding of HTTP Basic credentials. Characters outside the Base64 alphabet are skipped,
 * so a malformed header decodes to whatever its valid characters give.
 */
public class Base64 {

  public static byte[] decodeBase64(byte[] base64) {
    return java.util.Base64.getMimeDecoder().decode(base64);
  }
}
