// Stand-in for the SMS client library (not available): gives the engine's SMS client.
package com.caltarex.proxylet.sms;

public class SmsClientFactory {

  /** The SMS client, or null when SMS is not available. */
  public static SmsClient newSmsClient() {
    return null;
  }
}
