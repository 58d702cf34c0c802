// Stand-in for the proxylet engine (not available): the callback of an asynchronous request.
package alcatel.tess.hometop.gateways.proxylet.http;

import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpResponse;

public interface HttpClientHandler {
  void handleHttpError(HttpRequest request, Throwable t);
  void handleHttpResponse(HttpResponse response);
}
