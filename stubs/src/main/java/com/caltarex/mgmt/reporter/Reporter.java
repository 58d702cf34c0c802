// Stand-in for the gateway's management reporter (not available): the reporter of one
// application, and the application messages sent between the applications of this process
// ("Wap Stack/<instance>/", "/<application>/"), handed to the receiver that registered its name.
package com.caltarex.mgmt.reporter;

import com.caltarex.mgmt.bos.UserMessage;

import java.util.concurrent.ConcurrentHashMap;

public class Reporter {

  /** An application that takes messages. */
  public interface Receiver {
    void receive(int type, boolean reply, String replyTo, UserMessage msg) throws Exception;
  }

  private static final ConcurrentHashMap<String, Receiver> receivers = new ConcurrentHashMap<String, Receiver>();

  private final String applicationName;

  public Reporter(String applicationName) {
    this.applicationName = applicationName;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public static void register(String destination, Receiver receiver) {
    receivers.put(destination, receiver);
  }

  /** Hands a message to the destination; ReporterException 5 when nobody has that name. */
  public static void sendApplicationMessage(String destination, int type, boolean reply, String replyTo, UserMessage msg)
      throws ReporterException {
    Receiver r = receivers.get(destination);
    if (r == null)
      throw new ReporterException(5);
    try {
      r.receive(type, reply, replyTo, msg);
    } catch (Exception e) {
      throw new ReporterException(6);
    }
  }
}
