// Stand-in for the WAP gateway's content compilers (not available): the WML, WMLScript and BMP
// handlers leave the content as it is and let the chain go on.
package com.caltarex.wspagent.main;

import com.caltarex.proxylet.http.HttpResponse;

public class ResponseHandler {

  public ResponseHandler() {
  }

  public boolean handleWmlScript(HttpResponse response) throws Exception {
    return true;
  }

  public boolean handleBmp(HttpResponse response) throws Exception {
    return true;
  }

  public boolean handleWml(HttpResponse response) throws Exception {
    return true;
  }
}
