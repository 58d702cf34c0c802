/*
 * Screens incoming HTTP requests by Content-Type before the main push proxylet sees them. accept
 * looks for application/xml or multipart/related in the header value, stores the verdict as an
 * integer header, and returns 7 on a match or 0 otherwise, so PPGProxylet.accept can reuse the
 * verdict.
 */
package com.caltarex.ppg.main;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.BufferedHttpRequestProxylet;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpRequestProlog;

/**
 * First-Pass proxylet for the PPG application. 
 * Only accepts requests with the following content-types:
 * - application/xml
 * - multipart/related
 * and marks the result in an internal header.
 */
public class PPGFirstProxylet implements BufferedHttpRequestProxylet {
  
  /**
   * Value 1 marks a matching content type and 0 a non-matching one; PPGProxylet repeats the test
   * itself when the header is absent.
   */
  public static final String INTERNAL_HEADER_IS_PAP = "PPG_INTERNAL_HEADER_IS_PAP";
	
	private ProxyletContext ctx;

  public String getProxyletInfo() {
    return this.getClass().toString();
  }

  public void init(ProxyletConfig config) throws ProxyletException {
    ctx = config.getProxyletContext();
	}

	public void destroy() {
	}
	
	public int accept(HttpRequestProlog prolog, HttpHeaders headers) {
		if (ctx.isDebugEnabled())
		  ctx.debug("PPG: accept request? Content-Type : " + headers.getContentType());
		String value = headers.getContentType();
		// indexOf matches a substring, so a value such as "application/xml; charset=utf-8" also
		// passes.
		if (value != null && (value.indexOf("application/xml") != -1 || value.indexOf("multipart/related") != -1)) 
    {
      headers.setIntHeader(INTERNAL_HEADER_IS_PAP, 1);
      return 7;
    } else {
      if (ctx.isDebugEnabled())
        ctx.debug("Ignoring query, not a pap message");
      headers.setIntHeader(INTERNAL_HEADER_IS_PAP, 0);
      return 0;
    }
	}
	
	public int doRequest(HttpRequest request) throws ProxyletException {
		return 10001;
	}
}
