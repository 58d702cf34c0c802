// Stand-in for the proxylet engine (not available): makes request objects.
package alcatel.tess.hometop.gateways.proxylet.http;

public class HttpMessageManager {

  public static HttpRequestFacade makeRequest(HttpSessionFacade session, int id) {
    return new HttpRequestFacade(session);
  }
}
