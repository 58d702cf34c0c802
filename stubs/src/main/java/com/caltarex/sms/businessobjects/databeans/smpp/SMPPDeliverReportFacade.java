// Stand-in for the SMS library (not available): an SMPP delivery receipt, its short message
// carrying "id:... sub:... dlvrd:... submit date:YYMMDDhhmm done date:YYMMDDhhmm stat:... err:...".
package com.caltarex.sms.businessobjects.databeans.smpp;

import com.caltarex.proxylet.sms.DeliverReport;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMPPDeliverReportFacade implements DeliverReport {

  /** SMPP message states, in the order of their values 1 to 8. */
  private static final String[] STATES = { "ENROUTE", "DELIVRD", "EXPIRED", "DELETED", "UNDELIV", "ACCEPTD", "UNKNOWN", "REJECTD" };

  private final String channel;
  private final String recipient;
  private final String body;
  private final ConcurrentHashMap<Object, Object> attributes = new ConcurrentHashMap<Object, Object>();

  public SMPPDeliverReportFacade(String channel, String recipient, String body) {
    this.channel = channel;
    this.recipient = recipient;
    this.body = body;
  }

  /** Text of a receipt field, such as "stat" or "submit date". */
  private String field(String name) {
    Matcher m = Pattern.compile("(?:^| )" + name + ":(\\S*)").matcher(body);
    return m.find() ? m.group(1) : null;
  }

  public String getSubmitMessageId() {
    return field("id");
  }

  public String getRecipientAddress() {
    return recipient;
  }

  /** The SMPP message state of the receipt (2 delivered), 7 when it names none. */
  public int getStatus() {
    String stat = field("stat");
    for (int i = 0; i < STATES.length; i++)
      if (STATES[i].equals(stat))
        return i + 1;
    return 7;
  }

  public String getChannel() {
    return channel;
  }

  public Object getAttribute(Object name) {
    return attributes.get(name);
  }

  public void setAttribute(Object name, Object value) {
    attributes.put(name, value);
  }

  public String getSMSCSubTimeFormBody() {
    return field("submit date");
  }

  public String getSMSCDrTimeFormBody() {
    return field("done date");
  }

  public String getMsgErrFromBody() {
    return field("err");
  }

  public String toString() {
    return "deliver report from " + recipient + " on " + channel + ": " + body;
  }
}
