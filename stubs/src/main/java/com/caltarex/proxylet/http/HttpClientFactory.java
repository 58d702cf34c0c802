// Stand-in for the proxylet engine API (not available): makes synchronous HTTP clients for a
// URL, over the engine stand-in's client.
package com.caltarex.proxylet.http;

import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;

import java.io.IOException;
import java.util.Hashtable;

public class HttpClientFactory {

  public static HttpClient newHttpClient(final String url) throws Exception {
    final HttpURL target = new HttpURL(url);
    return new HttpClient() {
      private final Hashtable<String, String> requestHeaders = new Hashtable<String, String>();
      private HttpRequestFacade last;

      public void setHeader(String name, String value) {
        if (value == null)
          requestHeaders.remove(name);
        else
          requestHeaders.put(name, value);
      }

      private void send(String method, String contentType, byte[] body) throws IOException {
        last = new HttpRequestFacade(null);
        last.setMethod(method);
        last.setURL(target);
        requestHeaders.forEach((k, v) -> last.getHeaders().setHeader(k, v));
        if (contentType != null)
          last.getHeaders().setContentType(contentType);
        if (body != null)
          last.getBody().setContent(body, false);
        alcatel.tess.hometop.gateways.proxylet.http.HttpClient.exchange(last);
      }

      public void doOPTIONS() throws IOException {
        send("OPTIONS", null, null);
      }

      public void doPOST(String contentType, byte[] body) throws IOException {
        send("POST", contentType, body);
      }

      public int getStatus() {
        return last == null ? -1 : last.getResponse().getStatus();
      }

      /** Names in their usual form ("X-Wap-Push-Status"), whatever case the server sent. */
      public Hashtable getHeaders() {
        Hashtable<String, String> h = new Hashtable<String, String>();
        if (last != null)
          for (String[] kv : last.getResponse().getHeaders().getAll()) {
            StringBuilder name = new StringBuilder(kv[0].toLowerCase());
            for (int i = 0; i < name.length(); i++)
              if (i == 0 || name.charAt(i - 1) == '-')
                name.setCharAt(i, Character.toUpperCase(name.charAt(i)));
            h.put(name.toString(), kv[1]);
          }
        return h;
      }
    };
  }
}
