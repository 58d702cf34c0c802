// Stand-in for the SMS client library (not available): a request to cancel a submitted SMS.
package com.caltarex.proxylet.sms.client;

public interface CancelMessage {
  void setChannel(String channel);
  void setMessageId(String id);
  void setDestinationAddress(String address);
  void setServiceType(String serviceType);
}
