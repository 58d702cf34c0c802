/*
 * Keeps eleven in-memory push statistics as atomic integers addressed by the INDEX_ constants, and
 * forwards some events to the shared PmCounters as well. Push-lifecycle callbacks bump the slots:
 * an HTTP request counts one push and its body size, parsing raises the push total to one per
 * recipient, and cancel, ccq and status requests move from the total to the accepted count. SMS
 * submits add their delay into an accumulator, which getCounters turns into an average over push
 * successes since the previous read, so reading changes state.
 */
package com.caltarex.ppg.main;

import cn.com.norverio.wapgw.utils.pm.PmCounters;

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

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

/**
 * Performance management counters for push processing.
 */
public class DefaultPushCounter implements PushCounter {

    public static final String ATTR_DELAY = "DELAY";

    public static final int INDEX_PERFORMANCE = 0;

    public static final int INDEX_ACCEPTED = 1;

    public static final int INDEX_REJECTED = 2;

    public static final int INDEX_PUSH_MESSAGE_TOTAL = 3;

    public static final int INDEX_PUSH_MESSAGE_SUCC = 4;

    public static final int INDEX_PUSH_MESSAGE_FLOW = 5;

    public static final int INDEX_SMS_SUBMIT_TOTAL = 6;

    public static final int INDEX_SMS_SUBMIT_SUCC = 7;

    public static final int INDEX_SMS_DR_TOTAL = 8;

    public static final int INDEX_SMS_DR_SUCC = 9;

    public static final int INDEX_AVG_DELAY = 10;

    public static final int INDEX_SIZE = INDEX_AVG_DELAY + 1;

    /**
     * All slots are created in the constructor, so every index from 0 to INDEX_SIZE - 1 holds a
     * usable counter.
     */
    private AtomicInteger[] counters = new AtomicInteger[INDEX_SIZE];

    /**
     * Push-success count seen by the previous getCounters call; its difference to the current
     * count is the divisor for the average delay.
     */
    private int lastPushMessageSucc = 0;

    public DefaultPushCounter() {
        for (int i = 0; i < counters.length; ++i) {
            counters[i] = new AtomicInteger(0);
        }
    }

    /**
     * Reading consumes the delay sum: it is swapped to zero and divided by the successes since the
     * last read. Example: sum 3000 ms and successes rising from 10 to 13 report 3000 / 3 = 1000.
     * With no new successes the raw sum is returned undivided, and an immediate second call
     * reports 0.
     */
    public int[] getCounters() {
        int[] snapshot = new int[counters.length];
        for (int i = 0; i < snapshot.length; ++i) {
            snapshot[i] = counters[i].get();
        }
        // Replaces the plain read above with getAndSet so the accumulator restarts for the next
        // period.
        snapshot[INDEX_AVG_DELAY] = counters[INDEX_AVG_DELAY].getAndSet(0);
        int newSuccesses = snapshot[INDEX_PUSH_MESSAGE_SUCC] - lastPushMessageSucc;
        if (0 != newSuccesses) {
            snapshot[INDEX_AVG_DELAY] /= newSuccesses;
        }
        lastPushMessageSucc = snapshot[INDEX_PUSH_MESSAGE_SUCC];
        return snapshot;
    }

    public void reset() {
        for (int i = 0; i < counters.length; ++i) {
            counters[i].set(0);
        }
        lastPushMessageSucc = 0;
    }

    /**
     * The snapshot is taken before zeroing, so it already carries the delay average and baseline
     * update done by getCounters.
     */
    public int[] getCountersAndReset() {
        int[] snapshot = getCounters();
        reset();
        return snapshot;
    }

    /**
     * Slot 0 is set from outside rather than counted by any callback here.
     */
    public void setEntirePerformance(int value) {
        counters[INDEX_PERFORMANCE].set(value);
    }

    public void init(ProxyletConfig config) throws ProxyletException {
    }

    /**
     * Counts each HTTP request as one push before its recipients are known;
     * handlePushMessageParsed adds the rest.
     */
    public void handleHttpRequestReceived(HttpRequest request) {
        counters[INDEX_PUSH_MESSAGE_TOTAL].incrementAndGet();
        counters[INDEX_PUSH_MESSAGE_FLOW].addAndGet(request.getBody().getSize());
    }

    public void handlePushRequestHttpFailed(HttpRequest request, int httpErrorCode, int statisticCode) {
        PmCounters.incrementConstantsCountersFailed("PPGNotifReqs");
    }

    public void handlePushRequestAuthorized(HttpRequest request, PushRequest pushRequest, PAPBean papMessage) {

    }

    public void handlePushMessageParsed(HttpRequest request, PushRequest pushRequest, PAPBean papMessage,
            PushMessage pushMessage) {
        // Brings the total to one per recipient: a request with 3 addresses was counted once on
        // receipt and gets 2 more here, while 0 or 1 address adds nothing.
        int recipients = pushMessage.getAddresses().size();
        if (recipients > 1) {
            counters[INDEX_PUSH_MESSAGE_TOTAL].addAndGet(recipients - 1);
        }
    }

    public void handleBadPushMessage(HttpResponse response, PushRequest request, byte[] content, int version,
            int errorCode, String errorMessage, int statisticCode) {
    }

    /**
     * These requests count as accepted at once and are taken back out of the push total added when
     * the HTTP request arrived.
     */
    public void handleCancelMessageParsed(HttpRequest request, PushRequest pushRequest, PAPBean papMessage) {
        counters[INDEX_ACCEPTED].incrementAndGet();
        counters[INDEX_PUSH_MESSAGE_TOTAL].decrementAndGet();
    }

    public void handleCcqMessageParsed(HttpRequest request, PushRequest pushRequest, PAPBean papMessage) {
        counters[INDEX_ACCEPTED].incrementAndGet();
        counters[INDEX_PUSH_MESSAGE_TOTAL].decrementAndGet();
    }

    public void handleStatusMessageParsed(HttpRequest request, PushRequest pushRequest, PAPBean papMessage) {
        counters[INDEX_ACCEPTED].incrementAndGet();
        counters[INDEX_PUSH_MESSAGE_TOTAL].decrementAndGet();
    }

    public void handlePapResponseSent(HttpResponse response, PushMessage pushMessage, PAPPushResp papResponse,
            int responseCode, String message, int statisticCode) {
        // Any code other than ACCEPTED counts as rejected.
        if (responseCode == DTDUtils.ACCEPTED) {
            counters[INDEX_ACCEPTED].incrementAndGet();
        } else {
            counters[INDEX_REJECTED].incrementAndGet();
        }
    }

    public void handleSmsSubmitSent(PushMessage message, int addressIndex, boolean isSentSucc) {
        counters[INDEX_SMS_SUBMIT_TOTAL].incrementAndGet();
        if (isSentSucc) {
            counters[INDEX_SMS_SUBMIT_SUCC].incrementAndGet();
            PmCounters.incrementConstantsCountersSucc("PPGNotifReqs");
            // Milliseconds from receipt to a successful submit; the value is summed into the
            // average slot, stored on the message as the DELAY attribute and fed to the delay
            // counters.
            int delay = (int) (System.currentTimeMillis() - message.getReceivedTime());
            counters[INDEX_AVG_DELAY].addAndGet(delay);
            message.setAttribute(ATTR_DELAY, Integer.toString(delay));
            PmCounters.incrementDelayCounters(delay, "SMSCSUBMIT");
        } else {
            PmCounters.incrementConstantsCountersFailed("PPGNotifReqs");
        }
        // The PmCounters total is raised for both outcomes, after the success or failure count.
        PmCounters.incrementConstantsCountersTotal("PPGNotifReqs");
    }

    public void handleSmsDeliveryReportReceived() {
        counters[INDEX_SMS_DR_TOTAL].incrementAndGet();
    }

    public void handleSmsDeliveryReportProcessed(SmsStatus status, int index) {
        // Only the status entry at index is checked; any value other than DELIVERED leaves the DR
        // success count unchanged.
        if (SmsStatus.DELIVERED == status.getStatus()[index]) {
            counters[INDEX_SMS_DR_SUCC].incrementAndGet();

        }
    }

    /**
     * Successes counted here form the divisor getCounters applies to the delay sum.
     */
    public void handlePushFinished(PushMessage pushMessage, int addressIndex, String protocol, int resultCode, int statisticCode) {
        if (DTDUtils.SUCCESS == resultCode) {
            counters[INDEX_PUSH_MESSAGE_SUCC].incrementAndGet();
        }
    }

    public void handleNotificationRequestSent(PushMessage pushMessage, ClientAddress address,
            PAPNotificationMsg notificationMsg, HttpRequest request) {
    }

    public void handleNotificationResponseReceived(PushMessage pushMessage, ClientAddress address,
            HttpResponse httpResponse, PAPNotificationResp papResponse) {
    }

}
