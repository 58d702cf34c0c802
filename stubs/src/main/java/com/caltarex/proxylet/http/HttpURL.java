// Stand-in for the proxylet engine API (not available): a URL with its query parameters.
package com.caltarex.proxylet.http;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpURL {

  private final String url;
  private final URI uri;

  public HttpURL(String url) throws java.net.URISyntaxException {
    this.url = url;
    this.uri = new URI(url);
  }

  public String getPath() {
    return uri.getRawPath();
  }

  /** The query's parameters, in order, as given (not decoded); used by the engine stand-in. */
  public Map<String, String> getParameters() {
    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
    String query = uri.getRawQuery();
    if (query != null)
      for (String pair : query.split("&")) {
        int eq = pair.indexOf('=');
        if (pair.length() > 0)
          params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
      }
    return params;
  }

  /** A query parameter, URL-decoded when decode is set; null when absent. */
  public String getParameterValue(String name, boolean decode) {
    String value = getParameters().get(name);
    return value == null || !decode ? value : URLDecoder.decode(value, StandardCharsets.UTF_8);
  }

  public String toString() {
    return url;
  }
}
