/*
 * Implements PushEventListener by writing one notice per callback to the shared default tracer.
 * The notice names the callback and does nothing else. Every handler first checks isEnabled(5), so
 * below that trace level each callback returns without building a string. No state is kept between
 * calls, and init does no setup, so the callbacks can arrive in any order.
 */
package com.caltarex.ppg.test;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.ppg.dtd.ClientAddress;
import com.caltarex.ppg.dtd.PushMessage;
import com.caltarex.ppg.main.PushEventListener;
import com.caltarex.ppg.main.PushRequest;
import com.caltarex.ppg.main.SmsStatus;
import com.caltarex.ppg.pap.beans.PAPBean;
import com.caltarex.ppg.pap.beans.PAPNotificationMsg;
import com.caltarex.ppg.pap.beans.PAPNotificationResp;
import com.caltarex.ppg.pap.beans.PAPPushResp;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpResponse;

public class DummyPushEventListener implements PushEventListener {
	/**
	 * Every instance shares the default Traces tracer, so these notices mix with the rest of that
	 * log and its level setting applies to them.
	 */
	private Tracer tracer = Traces.def;

	/**
	 * Reads nothing from cfg; the listener needs no configuration before callbacks arrive.
	 */
	public void init(ProxyletConfig cfg) throws ProxyletException {
	}

	/**
	 * The request is not read, so its headers and body never reach the log.
	 */
	public void handleHttpRequestReceived(HttpRequest msg) {
		if (tracer.isEnabled(5))
			tracer.logNotice("DummyPushEventListener - handleHttpRequestReceived");
	}

	public void handlePushRequestHttpFailed(HttpRequest msg, int status,
			int subErrorCode) {
		// Of all these callbacks, only this one logs argument values, status and subErrorCode, and
		// the level check keeps that concatenation from running when tracing is off.
		if (tracer.isEnabled(5))
			tracer.logNotice("DummyPushEventListener - handlePushRequestHttpFailed. httpStatusCode = "
					+ status + ", subErrorCode = " + subErrorCode);
	}

	/**
	 * session and pap are ignored; the notice only marks that authorization was reached.
	 */
	public void handlePushRequestAuthorized(HttpRequest msg, PushRequest session,
			PAPBean pap) {
		if (tracer.isEnabled(5))
			tracer.logNotice("DummyPushEventListener - handlePushRequestAuthorized");
	}

	public void handlePushMessageParsed(HttpRequest msg, PushRequest session,
			PAPBean pap, PushMessage pushMsg) {
		if (tracer.isEnabled(5))
			tracer.logNotice("DummyPushEventListener - handlePushMessageParsed");
	}

	public void handleCancelMessageParsed(HttpRequest msg,
			PushRequest pushRequest, PAPBean pap) {
		if (tracer.isEnabled(5))
			tracer.logNotice("DummyPushEventListener - handleCancelMessageParsed");
	}

	public void handleStatusMessageParsed(HttpRequest msg,
			PushRequest pushRequest, PAPBean pap) {
		if (tracer.isEnabled(5))
			tracer.logNotice("DummyPushEventListener - handleStatusMessageParsed");
	}

	/**
	 * Like the cancel and status callbacks above, it logs one fixed line whatever the PAP bean
	 * holds.
	 */
	public void handleCcqMessageParsed(HttpRequest msg, PushRequest pushRequest, PAPBean pap) {
		if (tracer.isEnabled(5))
			tracer.logNotice("DummyPushEventListener - handleCcqMessageParsed");
	}
	
	/**
	 * The HTTP status, status text, sub-error code and PAP result are not logged, so every sent
	 * response produces the same line.
	 */
	public void handlePapResponseSent(HttpResponse papResponse,	PushMessage pushMsg, PAPPushResp papStatus, int httpStatusCode,	String httpStatusText, int subErrorCode) {
		if (tracer.isEnabled(5))
			tracer.logNotice("DummyPushEventListener - handlePapResponseSent");
	}



	public void handleSmsDeliveryReportReceived() {
		if (tracer.isEnabled(5))
			tracer.logNotice("DummyPushEventListener - handleSmsDeliveryReportReceived");

	}

	/**
	 * status and index are not logged, so separate delivery reports cannot be told apart from this
	 * output.
	 */
	public void handleSmsDeliveryReportProcessed(SmsStatus status, int index) {
		if (tracer.isEnabled(5))
			tracer.logNotice("DummyPushEventListener - handleSmsDeliveryReportProcessed");

	}

	public void handleNotificationRequestSent(PushMessage pushMsg,	ClientAddress destAddr, PAPNotificationMsg papMsg, HttpRequest method) {
		if (tracer.isEnabled(5))
			tracer.logNotice("DummyPushEventListener - handleNotificationRequestSent");
	}

	public void handleNotificationResponseReceived(PushMessage pushMsg, ClientAddress destAddr, HttpResponse httpResponse, PAPNotificationResp papResp
	) {
		if (tracer.isEnabled(5))
			tracer.logNotice("DummyPushEventListener - handleNotificationResponseReceived");
	}

	/**
	 * The success flag is not logged, so a failed submit gives the same line as a successful one.
	 */
	public void handleSmsSubmitSent(PushMessage pushMsg, int addressIndex, boolean success) {
		if (tracer.isEnabled(5))
			tracer.logNotice("DummyPushEventListener - handleSmsSubmitSent");
	}

	/**
	 * addressIndex, protocol, status and subErrorCode are not logged, only the callback name.
	 */
	public void handlePushFinished(PushMessage pushMessage, int addressIndex, String protocol, int status, int subErrorCode) {
		// Runs once per call, so a push with several addresses may log this line more than once.
		if (tracer.isEnabled(5))
			tracer.logNotice("DummyPushEventListener - handlePushFinished");

	}

	/**
	 * pdu, version, errorCode, reason and statisticCode are not read, so nothing of the rejected
	 * body reaches the log.
	 */
	public void handleBadPushMessage(HttpResponse response, PushRequest pushRequest, byte[] pdu, int version, int errorCode, String reason, int statisticCode) {
		// Logs only after the level check, exactly like the other handlers.
		if (tracer.isEnabled(5))
			tracer.logNotice("DummyPushEventListener - handleBadPushMessage");

	}

}
