// Stand-in for the SMS client library (not available): the SMSC's answer to a part sent to several destinations.
package com.caltarex.proxylet.sms.client;

import java.util.List;

public class SubmitMultiResp extends SubmitResp {

  private final List unsuccessSme;

  /** The message id, and the com.logica.smpp.pdu.UnsuccessSME of the refused destinations. */
  public SubmitMultiResp(String messageId, List unsuccessSme) {
    super(messageId);
    this.unsuccessSme = unsuccessSme;
  }

  public int getNoUnsuccess() {
    return unsuccessSme.size();
  }

  public List getUnsuccessSme() {
    return unsuccessSme;
  }
}
