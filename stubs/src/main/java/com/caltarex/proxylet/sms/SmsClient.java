// Stand-in for the SMS client library (not available): the SMPP client of the engine.
package com.caltarex.proxylet.sms;

import com.caltarex.proxylet.sms.client.CancelMessage;
import com.caltarex.proxylet.sms.client.CancelResp;
import com.caltarex.proxylet.sms.client.SubmitResp;

import java.util.Map;

public interface SmsClient {
  String getDefaultChannel();
  String[] getActiveSmppChannels();
  SubmitMessage newSubmitMessage();
  CancelMessage newCancelMessage();
  SubmitResp[] sendSubmit(SubmitMessage msg) throws SmsException;
  SubmitResp[] sendSubmit(SubmitMessage msg, String channel) throws SmsException;
  CancelResp cancel(CancelMessage msg) throws SmsException;
  /** Spreads the destinations over the channels: channel name to a list of addresses. */
  Map selectChannel(String[] channels, int messageCount, String[] destinations) throws SmsException;
}
