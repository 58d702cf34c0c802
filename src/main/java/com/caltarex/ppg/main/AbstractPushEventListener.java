/*
 * Gives a do-nothing implementation of every PushEventListener callback. The callbacks cover a
 * push from the HTTP request received, through authorization and parsing of push, cancel, status
 * and ccq messages, to the PAP response, SMS submission and delivery reports, the end of delivery
 * for an address, and the notification exchange with the initiator. Every method body is empty, so
 * an instance ignores all events and a subclass overrides only the callbacks it needs. No state is
 * kept, so no call order is required.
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

/**
 * Not declared abstract, so it can be instantiated directly as a listener that discards every
 * event.
 */
public class AbstractPushEventListener implements PushEventListener {

    /**
     * Ignores the configuration and never throws, so an overriding subclass loses nothing by not
     * calling it.
     */
    public void init(ProxyletConfig config) throws ProxyletException {
    }

    public void handleHttpRequestReceived(HttpRequest httpRequest) {
    }

    public void handlePushRequestHttpFailed(HttpRequest httpRequest,
            int httpErrorCode, int statisticCode) {
    }

    public void handlePushRequestAuthorized(HttpRequest httpRequest,
            PushRequest pushRequest, PAPBean outMessage) {
    }

    public void handleBadPushMessage(HttpResponse httpResponse,
            PushRequest pushRequest, byte[] content, int version,
            int errorCode, String errorMessage, int statisticCode) {
    }

    public void handlePushMessageParsed(HttpRequest httpRequest,
            PushRequest pushRequest, PAPBean outMessage, PushMessage pushMessage) {
    }

    public void handleCancelMessageParsed(HttpRequest httpRequest,
            PushRequest pushRequest, PAPBean outMessage) {
    }

    public void handleStatusMessageParsed(HttpRequest httpRequest,
            PushRequest pushRequest, PAPBean outMessage) {
    }

    public void handleCcqMessageParsed(HttpRequest httpRequest,
            PushRequest pushRequest, PAPBean outMessage) {
    }

    public void handlePapResponseSent(HttpResponse httpResponse,
            PushMessage message, PAPPushResp response, int statusCode,
            String errorMessage, int statisticCode) {
    }

    public void handleSmsSubmitSent(PushMessage message, int addressIndex,
            boolean success) {
    }

    public void handleSmsDeliveryReportReceived() {
    }

    public void handleSmsDeliveryReportProcessed(SmsStatus status, int index) {
    }

    public void handlePushFinished(PushMessage message, int addressIndex,
            String protocol, int statusCode, int statisticCode) {
    }

    public void handleNotificationRequestSent(PushMessage message,
            ClientAddress address, PAPNotificationMsg papRequest,
            HttpRequest httpRequest) {
    }

    public void handleNotificationResponseReceived(PushMessage message,
            ClientAddress clientAddress, HttpResponse httpResponse,
            PAPNotificationResp response) {
    }
}
