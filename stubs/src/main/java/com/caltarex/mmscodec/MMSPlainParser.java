// Stand-in for the WAP gateway's MMS codec (not available): passes the response body through to
// the builder unchanged.
package com.caltarex.mmscodec;

import com.caltarex.proxylet.http.HttpResponse;

public class MMSPlainParser {

  public MMSPlainParser() {
  }

  public void parseMMS(MMSBuilder builder, HttpResponse response) throws Exception {
    builder.add(response.getBody().getContent());
  }
}
