// Stand-in for the performance service's helpers (not available): ints in 4 big-endian bytes, the
// form of the keys of the service configuration table.
package cn.com.norverio.performance.config;

public class Util {

  public static int bytes2Int(byte[] b) {
    return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
  }
}
