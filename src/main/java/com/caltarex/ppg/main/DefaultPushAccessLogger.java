/*
 * Turns push gateway events into access records: one tab-separated line of Key=value fields per
 * record, written at notice level to the shared Traces.connect tracer. Of the listener callbacks,
 * only HTTP failure, bad push message, PAP response sent, push finished and notification response
 * write anything; the others are empty. Records for a whole message go through the private
 * per-address writer, which emits one line per address and derives the statistic code with
 * calculateCmccStatisticCode. The other callbacks use the public field-by-field writer and log the
 * statistic code as given. setPushHandler must be called before any record is written, since every
 * line carries the PPG name taken from the push handler.
 */
package com.caltarex.ppg.main;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.ppg.dtd.ClientAddress;
import com.caltarex.ppg.dtd.DTDUtils;
import com.caltarex.ppg.dtd.PushMessage;
import com.caltarex.ppg.pap.beans.PAPBean;
import com.caltarex.ppg.pap.beans.PAPNotificationMsg;
import com.caltarex.ppg.pap.beans.PAPNotificationResp;
import com.caltarex.ppg.pap.beans.PAPPushResp;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpResponse;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DefaultPushAccessLogger implements PushAccessLogger {

    /**
     * Placed after every field, including the last, so each record ends with a tab.
     */
    public static final String SPLITTER = "\t";
    // Push handler.
    private PushHandler pushHandler;
    // One tracer (static).
    private Tracer tracer = Traces.connect;

    /**
     * Default constructor.
     */
    public DefaultPushAccessLogger() {
        // Auto-flush is switched off here, and flush() is the method in this class that flushes
        // the tracer.
        tracer.setAutoFlush(false);
        tracer.insertHeader(false);
    }

    public void setPushHandler(PushHandler pushHandler) {
        this.pushHandler = pushHandler;
    }

    public void flush() {
        tracer.flush();
    }

    /**
     * Reports whether tracer level 5 is enabled; the write methods do not check it themselves.
     */
    public boolean doAccess() {
        return tracer.isEnabled(5);
    }

    public void init(ProxyletConfig config) throws ProxyletException {
    }

    public void handleHttpRequestReceived(HttpRequest httpRequest) {

    }

    public void handlePushRequestHttpFailed(HttpRequest httpRequest,
            int httpErrorCode, int statisticCode) {
        // Only the HTTP error code, the incoming status BAD_REQUEST and the statistic code are
        // known here, so no push fields are written.
        write(null, null, null, null, System.currentTimeMillis(), httpErrorCode,
                DTDUtils.BAD_REQUEST, statisticCode, null);
    }

    public void handleBadPushMessage(HttpResponse httpResponse,
            PushRequest pushRequest, byte[] content, int version,
            int errorCode, String errorMessage, int statisticCode) {
        // pushRequest must be non-null. The outgoing code is logged as 200 and the error code as
        // incoming status; version and errorMessage are not logged.
        write(null, null, pushRequest.getInitiatorAddress(), pushRequest
                .getInitiatorName(), System.currentTimeMillis(), 200,
                errorCode, statisticCode, null);
    }

    public void handlePushRequestAuthorized(HttpRequest httpRequest,
            PushRequest pushRequest, PAPBean outMessage) {

    }

    public void handlePushMessageParsed(HttpRequest httpRequest,
            PushRequest pushRequest, PAPBean outMessage,
            PushMessage pushMessage) {

    }

    public void handleCancelMessageParsed(HttpRequest httpRequest,
            PushRequest pushRequest, PAPBean outMessage) {

    }

    public void handleCcqMessageParsed(HttpRequest httpRequest,
            PushRequest pushRequest, PAPBean outMessage) {
    }

    public void handleStatusMessageParsed(HttpRequest httpRequest,
            PushRequest pushRequest, PAPBean outMessage) {
    }

    public void handlePapResponseSent(HttpResponse httpResponse,
            PushMessage message, PAPPushResp response, int statusCode,
            String errorMessage, int statisticCode) {

        int httpCode = 200;
        // statusCode is the incoming status, and statisticCode reaches the per-address writer as
        // its sub error code. SUCCESS logs without details, ACCEPTED with details. Other statuses
        // log with details, or as one bare line when there is no message.
        switch (statusCode) {
        case DTDUtils.SUCCESS:
            // Example: with statisticCode SUB_ERROR_CODE_NONE, each address gets
            // Statistic_Code=200, because status 200 with incoming SUCCESS maps to 200. message
            // must be non-null here, because the per-address loop reads its address count.
            write(message, httpCode, statusCode, statisticCode, false);
            break;

        case DTDUtils.ACCEPTED:
            write(message, httpCode, statusCode, statisticCode, true);
            break;

        default:
            if (message == null) // it may be null for example with wrong host
            // name
            {
                // The bare line has no push id, receiver or initiator, uses the current time as
                // push time, and logs statisticCode unconverted.
                write(null, null, null, null, System.currentTimeMillis(),
                        httpCode, statusCode, statisticCode, null);
            } else {
                write(message, httpCode, statusCode, statisticCode, true);
            }
            break;
        }
    }

    public void handleSmsSubmitSent(PushMessage message, int addressIndex,
            boolean success) {

    }

    public void handleSmsDeliveryReportProcessed(SmsStatus status,
            int index) {
    }

    public void handleSmsDeliveryReportReceived() {
    }

    public void handlePushFinished(PushMessage message, int addressIndex,
            String protocol, int incomingStatusCode, int statisticCode) {

        // message must be non-null, addressIndex a valid index, and the content replacer present.
        String pushId = message.getPushId();
        // addressIndex selects which address becomes PUSH_Reciever; statisticCode is logged as
        // given and the outgoing code is passed as -1, so Outgoing_Status_Code is left out.
        String clientAddress = message.getAddress(addressIndex).getClientAddress();
        String piAddress = message.getInitiatorAddress();
        String piId = message.getInitiatorName();
        long pushTime = message.getReceivedTime();
        String contentType = message.getPushContentReplacer().getContentType();
        String msgErr = message.getAttribute("Msg_Err");
        String submitTime = message.getAttribute("Submit_Time");
        String doneTime = message.getAttribute("Delivery_Time");
        // Submit and done times are passed only when both attributes exist, and write prints them
        // only when the incoming status is SUCCESS.
        if (submitTime != null && doneTime != null) {
            write(pushId, clientAddress, piAddress, piId, pushTime, -1,
                    incomingStatusCode, statisticCode, contentType, submitTime,
                    doneTime, msgErr);
        } else {
            write(pushId, clientAddress, piAddress, piId, pushTime, -1,
                    incomingStatusCode, statisticCode, contentType, msgErr);
        }
    }

    public void handleNotificationRequestSent(PushMessage message,
            ClientAddress address, PAPNotificationMsg papRequest,
            HttpRequest httpRequest) {

    }

    /**
     * Logs a record only on failure, with both status codes -1, so only the statistic code marks
     * the outcome. No HTTP response gives connect failed, and an HTTP status other than 200 gives
     * network error. A missing PAP response, or a code other than the SUCCESS string (case
     * ignored, null code included), gives message wrong. A successful notification writes nothing.
     * message and clientAddress must be non-null.
     */
    public void handleNotificationResponseReceived(PushMessage message,
            ClientAddress clientAddress, HttpResponse httpResponse,
            PAPNotificationResp response) {

        // Push notification failure
        if (null == httpResponse) {
            write(message.getPushId(), clientAddress.getClientAddress(),
                    message.getInitiatorAddress(), message.getInitiatorName(),
                    message.getReceivedTime(), -1, -1,
                    SUB_ERROR_CODE_NOTIFY_CONNECT_FAILED, null);
        } else if (200 != httpResponse.getProlog().getStatus()) {
            write(message.getPushId(), clientAddress.getClientAddress(),
                    message.getInitiatorAddress(), message.getInitiatorName(),
                    message.getReceivedTime(), -1, -1,
                    SUB_ERROR_CODE_NOTIFY_NETWORK_ERROR, null);
        } else if (null == response) {
            write(message.getPushId(), clientAddress.getClientAddress(),
                    message.getInitiatorAddress(), message.getInitiatorName(),
                    message.getReceivedTime(), -1, -1,
                    SUB_ERROR_CODE_NOTIFY_MESSAGE_WRONG, null);
        } else {
            String code = response.getString("code");
            if (!DTDUtils.getErrorString(DTDUtils.SUCCESS).equalsIgnoreCase(code)) {
                write(message.getPushId(), clientAddress.getClientAddress(),
                        message.getInitiatorAddress(), message
                                .getInitiatorName(), message.getReceivedTime(),
                        -1, -1, SUB_ERROR_CODE_NOTIFY_MESSAGE_WRONG, null);
            }
        }
    }

    // Used to log a BAD PUSH REQUEST
    public void write(String pushId, String clientAddress, String piAddress,
            String piId, long pushTime, int outgoingStatusCode,
            int incomingStatusCode, int statisticCode, String contentType) {
        // Delegates with no submit time, done time or error text, so Msg_Err is written empty
        // whenever an incoming status is given.
        write(pushId, clientAddress, piAddress, piId, pushTime,
                outgoingStatusCode, incomingStatusCode, statisticCode,
                contentType, null, null, null);
    }

    // Used to write MESSAGE ERROR for a REQUEST PUSH bad formated
    public void write(String pushId, String clientAddress, String piAddress,
            String piId, long pushTime, int outgoingStatusCode,
            int incomingStatusCode, int statisticCode, String contentType,
            String msgError) {
        // Same as the nine-argument form, but passes msgError through as Msg_Err.
        write(pushId, clientAddress, piAddress, piId, pushTime,
                outgoingStatusCode, incomingStatusCode, statisticCode,
                contentType, null, null, msgError);
    }

    /**
     * Builds one record: Operation_Type and PPG_ID always, and each other field only when it
     * carries a value (not null, not -1, and for the PI fields and times not empty). Example:
     * handlePushRequestHttpFailed with HTTP 400 and statistic 5 gives Operation_Type=4, PPG_ID,
     * Outgoing_Status_Code=400, Incoming_Status_Code with the BAD_REQUEST string, an empty
     * Msg_Err, Statistic_Code=5, PUSH_Time set to now, and Host_Name, each followed by a tab.
     */
    public void write(String pushId, String clientAddress, String piAddress,
            String piId, long pushTime, int outgoingStatusCode,
            int incomingStatusCode, int statisticCode, String contentType,
            String submitTime, String doneTime, String msgErr) {
        StringBuffer buf = new StringBuffer();
        buf.append("Operation_Type=4").append(SPLITTER);
        // getPpgName dereferences the push handler, so a record written before setPushHandler
        // throws NullPointerException.
        buf.append("PPG_ID=").append(getPpgName()).append(SPLITTER);
        if (null != pushId)
            buf.append("PUSH_ID=").append(pushId).append(SPLITTER);
        if (null != clientAddress)
            buf.append("PUSH_Reciever=").append(clientAddress).append(SPLITTER);
        if (-1 != outgoingStatusCode)
            buf.append("Outgoing_Status_Code=").append(outgoingStatusCode)
                    .append(SPLITTER);
        // Msg_Err is tied to the incoming status: it appears, empty if there is no text, exactly
        // when Incoming_Status_Code does. The times follow only for SUCCESS.
        if (-1 != incomingStatusCode) {
            buf.append("Incoming_Status_Code=").append(
                    DTDUtils.getErrorString(incomingStatusCode)).append(
                    SPLITTER);
            if (null != msgErr && msgErr.length() != 0)
                buf.append("Msg_Err=").append(msgErr).append(SPLITTER);
            else
                buf.append("Msg_Err=").append(SPLITTER);

            // Delivered
            if (incomingStatusCode == DTDUtils.SUCCESS) {
                if (null != submitTime && submitTime.length() != 0)
                    buf.append("Submit_Time=").append(submitTime).append(
                            SPLITTER);
                if (null != doneTime && doneTime.length() != 0)
                    buf.append("Done_Time=").append(doneTime).append(SPLITTER);
            }
        }
        if (-1 != statisticCode)
            buf.append("Statistic_Code=").append(statisticCode).append(SPLITTER);
        if (null != piAddress && piAddress.length() != 0)
            buf.append("PI_Address=").append(piAddress).append(SPLITTER);
        if (null != piId && piId.length() != 0)
            buf.append("PI_ID=").append(piId).append(SPLITTER);
        if (-1 != pushTime)
            buf.append("PUSH_Time=").append(pushTime).append(SPLITTER);
        if (contentType != null)
            buf.append("Content_Type=").append(contentType).append(SPLITTER);
        try {
            // The local host name is looked up for every record. If it cannot be resolved, the
            // field is left out and the record is still logged.
            String hostName = InetAddress.getLocalHost().getHostName();
            if (null != hostName)
                buf.append("Host_Name=").append(hostName).append(SPLITTER);
        } catch (UnknownHostException uhe) {
        }
        log(buf.toString());
    }

    /**
     * Writes one record for one address. statusCode is the outgoing code and errorCode the
     * incoming status, each left out when -1. The statistic comes from calculateCmccStatisticCode
     * rather than being logged as passed.
     */
    private void write(PushMessage message, int address, int statusCode,
            int errorCode, int subErrorCode, boolean details) {
        // Example: no sub error code, a status of 200 and BAD_REQUEST give 740.
        int cmccCode = calculateCmccStatisticCode(statusCode, errorCode,
                subErrorCode);
        StringBuffer buf = new StringBuffer();
        // address must be a valid index. The push id and receiver are appended unconditionally, so
        // a null value prints as null.
        String clientAddress = message.getAddress(address).getClientAddress();
        buf.append("Operation_Type=4").append(SPLITTER);
        buf.append("PPG_ID=").append(getPpgName()).append(SPLITTER);
        buf.append("PUSH_ID=").append(message.getPushId()).append(SPLITTER);
        buf.append("PUSH_Reciever=").append(clientAddress).append(SPLITTER);
        if (-1 != statusCode)
            buf.append("Outgoing_Status_Code=").append(statusCode).append(
                    SPLITTER);
        if (-1 != errorCode)
            buf.append("Incoming_Status_Code=").append(
                    DTDUtils.getErrorString(errorCode)).append(SPLITTER);
        if (-1 != cmccCode)
            buf.append("Statistic_Code=").append(cmccCode).append(SPLITTER);
        // Details add the initiator address, push time, this address's content type and the
        // bearer, then each optional attribute only when the message has it.
        if (details) {
            buf.append("PI_Address=").append(message.getInitiatorAddress())
                    .append(SPLITTER);
            buf.append("PUSH_Time=").append(message.getReceivedTime()).append(
                    SPLITTER);
            String contentType = message.getContent(address).getContentType();
            buf.append("Content_Type=").append(contentType).append(SPLITTER);
            int bearer = message.getAddress(address).getBearer();
            // A bearer of zero or less on the address falls back to the message bearer. For
            // example, address bearer 0 and message bearer 2 give BEARER_TYPE=2.
            if (0 >= bearer)
                bearer = message.getBearer();
            buf.append("BEARER_TYPE=").append(bearer).append(SPLITTER);
            String serviceId = message.getAttribute("ServiceID");
            if (null != serviceId) {
                buf.append("ServiceID=").append(serviceId).append(SPLITTER);
            }
            String pushApp = message.getAttribute("source-reference");
            if (null != pushApp) {
                buf.append("source-reference=").append(pushApp)
                        .append(SPLITTER);
            }

            String pushRequestor = message
                    .getAttribute("PushRequestor");
            String pushRequestorType = message
                    .getAttribute("PushRequestorType");
            String addressValue = message.getAttribute("address-value");
            String chargeParty = message.getAttribute("ChargeParty");

            if (null != pushRequestor) {
                buf.append("PushRequestor=").append(pushRequestor).append(
                        SPLITTER);
            }

            if (null != pushRequestorType) {
                buf.append("PushRequestorType=").append(pushRequestorType)
                        .append(SPLITTER);
            }

            if (null != addressValue) {
                buf.append("address-value=").append(addressValue)
                        .append(SPLITTER);
            }

            if (null != chargeParty) {
                buf.append("ChargeParty=").append(chargeParty).append(SPLITTER);
            }

            String ChargeParty = message.getAttribute("ChargeParty");
            if (null != ChargeParty) {
                buf.append("ChargeParty=").append(ChargeParty).append(SPLITTER);
            }
            String spID = message.getAttribute("SP_ID");
            if (null != spID) {
                buf.append("SP_ID=").append(spID).append(SPLITTER);
            }
            String userChargeType = message
                    .getAttribute("USER_CHARGE_TYPE");
            if (null != userChargeType) {
                buf.append("USER_CHARGE_TYPE=").append(userChargeType).append(SPLITTER);
            }
            String infofee = message.getAttribute("INFO_FEE");
            if (null != infofee) {
                buf.append("INFO_FEE=").append(infofee).append(SPLITTER);
            }
            String monthfee = message.getAttribute("MONTH_FEE");
            if (null != monthfee) {
                buf.append("MONTH_FEE=").append(monthfee).append(SPLITTER);
            }

            String pi_id = message.getInitiatorName();
            if (null != pi_id) {
                buf.append("PI_ID=").append(pi_id).append(SPLITTER);
            }
            try {
                // pi_id is reused here to hold the local host name; an unresolvable host just
                // omits Host_Name.
                pi_id = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                pi_id = null;
            }
            if (null != pi_id) {
                buf.append("Host_Name=").append(pi_id).append(SPLITTER);
            }
        }
        log(buf.toString());
    }

    /**
     * Write an access notice for each address of the message.
     * 
     * @param message
     *            The message to access
     */
    private void write(PushMessage message, int statusCode, int incomingStatus,
            int subErrorCode, boolean detailedErrorCode) {
        // A message with no addresses writes nothing.
        for (int address = 0; address < message.getNumAddresses(); address++) {
            write(message, address, statusCode, incomingStatus, subErrorCode,
                    detailedErrorCode);
        }
    }

    /**
     * Precedence: a sub error code other than SUB_ERROR_CODE_NONE wins outright. Next, a status
     * other than 200 is returned as it is, except that status -1 with incoming code 0 gives 200.
     * Only status 200 looks at the incoming code. Example: status 404 gives 404, and status 200
     * with FORBIDDEN gives SUB_ERROR_CODE_PI_FORBIDDEN plus 739.
     */
    private int calculateCmccStatisticCode(int statusCode, int errorCode,
            int detailedErrorCode) {
        if (detailedErrorCode != SUB_ERROR_CODE_NONE) {
            return convertSubErrorCodeToCmccStatisticCode(detailedErrorCode);
        }
        if (statusCode != 200) {
            if (statusCode == -1 && errorCode == 0)
                return 200;
            return statusCode;
        }
        // Map the incoming status code to a sub error code.
        switch (errorCode) {
        case DTDUtils.SUCCESS:
        case DTDUtils.ACCEPTED:
            return 200;
        case DTDUtils.BAD_REQUEST:
            detailedErrorCode = SUB_ERROR_CODE_PAP_WRONG;
            break;
        case DTDUtils.FORBIDDEN:
            detailedErrorCode = SUB_ERROR_CODE_PI_FORBIDDEN;
            break;
        case DTDUtils.CAPA_UNSUP:
        case DTDUtils.VERSION_UNSUP:
        case DTDUtils.CAPA_MATCH_UNSUP:
        case DTDUtils.MULT_ADDR_UNSUP:
        case DTDUtils.REPLACEMENT_NOT_SUPP:
            detailedErrorCode = SUB_ERROR_CODE_PAP_UNSUPPORTED;
            break;
        case DTDUtils.TRANSFORM_FAILED:
            detailedErrorCode = SUB_ERROR_CODE_CODEC_ERROR;
            break;
        // Incoming codes not listed keep SUB_ERROR_CODE_NONE and so end as 799.
        default:
            break;
        }
        return convertSubErrorCodeToCmccStatisticCode(detailedErrorCode);
    }

    /**
     * SUB_ERROR_CODE_NONE and SUB_ERROR_CODE_OTHER both give 799; any other sub error code is
     * shifted by 739, so 5 gives 744.
     */
    private int convertSubErrorCodeToCmccStatisticCode(int subErrorCode) {
        switch (subErrorCode) {
        case SUB_ERROR_CODE_NONE:
        case SUB_ERROR_CODE_OTHER:
            return 799;
        default:
            return subErrorCode + 739;
        }
    }

    private void log(String message) {
        tracer.logNotice(message);
    }

    private String getPpgName() {
        return this.pushHandler.getPpgName();
    }
}
