// Stand-in for the gateway library's static helpers (not available): where the FastCache
// database server is, from the system properties fastcache.host (default 127.0.0.1) and
// fastcache.port (default 7070).
package alcatel.tess.hometop.gateways;

public class GWUtils {

  public static String getDbaseAddress() {
    return System.getProperty("fastcache.host", "127.0.0.1");
  }

  public static int getDbasePort() {
    return Integer.getInteger("fastcache.port", 7070).intValue();
  }
}
