// Stand-in for the gateway library's static helpers (not available): where the FastCache
// database server is (system properties fastcache.host, default 127.0.0.1, and fastcache.port,
// default 7070), the names of the headers the gateway adds to a request, and its HTTP client.
package alcatel.tess.hometop.gateways;

import alcatel.tess.hometop.gateways.proxylet.http.HttpClient;

public class GWUtils {

  public static String getDbaseAddress() {
    return System.getProperty("fastcache.host", "127.0.0.1");
  }

  public static int getDbasePort() {
    return Integer.getInteger("fastcache.port", 7070).intValue();
  }

  /** The header whose value "https" marks a request that came over TLS. */
  public static String getProtocolHeaderName() {
    return System.getProperty("gw.protocolHeader", "X-Forwarded-Proto");
  }

  /** The header giving the port a terminal takes pushes on. */
  public static String getClipPortHeaderName() {
    return System.getProperty("gw.clipPortHeader", "X-Wap-Clip-Port");
  }

  /** An HTTP client of the engine; the arguments (owner, connections) are not used. */
  public static HttpClient makeHttpClient(Object owner, int connections) {
    return new HttpClient();
  }

  public static void closeHttpClient(HttpClient client, boolean force) {
  }
}
