/*
 * Callback contract for push gateway events. They cover an HTTP request arriving, authorization,
 * parsing of PAP push, cancel, status and ccq messages, and the PAP response sent. They also cover
 * SMS submission and delivery reports, the end of a push for one recipient, and notification
 * request and response exchanges. PushEventManager can create implementations by class name,
 * calling init once with the proxylet configuration before registering them. It forwards each
 * event to every registered listener and catches whatever a listener throws.
 */
package com.caltarex.ppg.main;

import com.caltarex.ppg.dtd.ClientAddress;
import com.caltarex.ppg.dtd.PushMessage;
import com.caltarex.ppg.pap.beans.PAPBean;
import com.caltarex.ppg.pap.beans.PAPNotificationMsg;
import com.caltarex.ppg.pap.beans.PAPNotificationResp;
import com.caltarex.ppg.pap.beans.PAPPushResp;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpResponse;

public interface PushEventListener
{
  // Special event for optional initialization from a ProxyletConfig object.
  public void init(ProxyletConfig config) throws ProxyletException;

  // General push gateway events
  public void handleHttpRequestReceived(HttpRequest request);

  public void handlePushRequestHttpFailed(HttpRequest request, int httpErrorCode, int statisticCode);

  public void handlePushRequestAuthorized(HttpRequest request, PushRequest pushRequest, PAPBean pap);

  /**
   * Carries the raw pdu with its version, an error code, a text reason and a statistic code for a
   * push message that could not be handled.
   */
  public void handleBadPushMessage(HttpResponse response, PushRequest pushRequest, byte[] pdu, int version, int errorCode,
      String reason, int statisticCode);

  // PAP specific events
  public void handlePushMessageParsed(HttpRequest request, PushRequest pushRequest, PAPBean pap, PushMessage pushMessage);

  public void handleCancelMessageParsed(HttpRequest request, PushRequest pushRequest, PAPBean pap);

  public void handleStatusMessageParsed(HttpRequest request, PushRequest pushRequest, PAPBean pap);
  
  public void handleCcqMessageParsed(HttpRequest request, PushRequest pushRequest, PAPBean pap);

  /**
   * Reports the PAP response sent back with the gateway code, its description and a sub-error
   * code.
   */
  public void handlePapResponseSent(HttpResponse response, PushMessage pushMessage, PAPPushResp pap, int gwCode, String gwDesc, int subErrorCode);

  // SMS specific events

  public void handleSmsSubmitSent(PushMessage pushMessage, int addressIndex, boolean success);

  public void handleSmsDeliveryReportReceived();

  public void handleSmsDeliveryReportProcessed(SmsStatus smsStatus, int index);

  // Universal global finishing event

  public void handlePushFinished(PushMessage pushMessage, int addressIndex, String protocol, int status,
      int subErrorCode);

  // For notifiers / subscriptions
  public void handleNotificationRequestSent(PushMessage pushMessage, ClientAddress address, PAPNotificationMsg pap, HttpRequest request);

  public void handleNotificationResponseReceived(PushMessage pushMessage, ClientAddress address, HttpResponse response, PAPNotificationResp pap);

}
