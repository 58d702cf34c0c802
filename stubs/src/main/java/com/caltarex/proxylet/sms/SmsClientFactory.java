// Stand-in for the SMS client library (not available): gives the engine's SMS client, over the SMSC stand-in (Smsc).
package com.caltarex.proxylet.sms;

public class SmsClientFactory {

  public static SmsClient newSmsClient() {
    return Smsc.client();
  }
}
