// Stand-in for the proxylet engine API (not available): the checked exception of proxylet calls.
package com.caltarex.proxylet;

public class ProxyletException extends Exception {

  public ProxyletException(String msg) {
    super(msg);
  }

  public ProxyletException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
