// Stand-in for the SMS client library (not available): a failure of the SMS client.
package com.caltarex.proxylet.sms;

public class SmsException extends Exception {

  public SmsException(String msg) {
    super(msg);
  }
}
