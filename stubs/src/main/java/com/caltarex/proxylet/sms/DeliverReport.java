// Stand-in for the SMS client library (not available): a delivery report from the SMSC. Status: 1 enroute, 2 delivered, 6 accepted, others failed.
package com.caltarex.proxylet.sms;

public interface DeliverReport {
  String getSubmitMessageId();
  String getRecipientAddress();
  int getStatus();
  String getChannel();
  Object getAttribute(Object name);
  void setAttribute(Object name, Object value);
}
