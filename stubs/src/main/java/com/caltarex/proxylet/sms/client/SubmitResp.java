// Stand-in for the SMS client library (not available): the SMSC's answer to one submitted part.
package com.caltarex.proxylet.sms.client;

public class SubmitResp {

  private final String messageId;

  /** The message id the SMSC gave, or null when it refused the part. */
  public SubmitResp(String messageId) {
    this.messageId = messageId;
  }

  public boolean isOK() {
    return messageId != null;
  }

  public String getMessageId() {
    return messageId;
  }
}
