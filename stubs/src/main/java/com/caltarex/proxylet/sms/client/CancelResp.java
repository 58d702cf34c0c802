// Stand-in for the SMS client library (not available): the SMSC's answer to a cancel.
package com.caltarex.proxylet.sms.client;

public class CancelResp {

  private final boolean ok;

  public CancelResp(boolean ok) {
    this.ok = ok;
  }

  public boolean isOK() {
    return ok;
  }
}
