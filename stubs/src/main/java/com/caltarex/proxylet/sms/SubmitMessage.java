// Stand-in for the SMS client library (not available): an SMS to submit (user data as text, or as hex when a UDH or binary data coding is set).
package com.caltarex.proxylet.sms;

import java.util.Hashtable;

public interface SubmitMessage {
  void setUserData(String userData);
  void setAppliName(String name);
  void setAppliRef(String ref);
  void setMessageRefNumber(short ref);
  void setDestinationAddress(String address);
  void setDestinationAddresses(String[] addresses);
  void setSourceAddress(String address);
  void setStatusReportRequest(boolean request);
  void setMaxPartsToSend(int max);
  void setOptionalParameters(Hashtable params);
  void setChannel(String channel);
  String getChannel();
  void setConcatenationMethod(int method);
  void setDCS(short dcs);
  void setType(int type);
  void setUserDataHeaderIndicator(boolean udhi);
  void setAttribute(String name, Object value);
  void setRejectDuplicates(boolean reject);
  /** An SMPP absolute time, "YYMMDDhhmmsstnnp". */
  void setValidityPeriod(String validity);
}
