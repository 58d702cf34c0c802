/*
 * Defines a push event listener that records push accesses. Its constants are sub-error codes for
 * write, grouped into PAP request validation, notification and codec, SMS, and WSP delivery
 * failures, with -1 for none and 0 for other.
 */
package com.caltarex.ppg.main;

public interface PushAccessLogger extends PushEventListener
{
  
  final static int SUB_ERROR_CODE_NONE = -1;
  final static int SUB_ERROR_CODE_OTHER = 0;
  
  final static int SUB_ERROR_CODE_PAP_WRONG = 1;
  final static int SUB_ERROR_CODE_PAP_INCOMPLETE = 2;
  final static int SUB_ERROR_CODE_PAP_UNSUPPORTED = 3;
  final static int SUB_ERROR_CODE_PI_FORBIDDEN = 4;
  final static int SUB_ERROR_CODE_INVALID_TIME = 5;
  final static int SUB_ERROR_CODE_INVALID_BEAR = 6;
  
  final static int SUB_ERROR_CODE_NOTIFY_CONNECT_FAILED = 7;
  final static int SUB_ERROR_CODE_NOTIFY_NETWORK_ERROR = 8;
  final static int SUB_ERROR_CODE_NOTIFY_MESSAGE_WRONG = 9;
  final static int SUB_ERROR_CODE_USER_UNKNOWN = 10;
  final static int SUB_ERROR_CODE_CODEC_ERROR = 11;
  
  final static int SUB_ERROR_CODE_SMS_CONNECT_FAILED = 12;
  final static int SUB_ERROR_CODE_SMS_RESPONSE_ERROR = 13;
  final static int SUB_ERROR_CODE_SMS_TIMEOUT = 14;
  final static int SUB_ERROR_CODE_SMS_WRONG_RESPONSE = 15;

  final static int SUB_ERROR_CODE_WSP_CONNECT_TIMEOUT = 16;
  final static int SUB_ERROR_CODE_WSP_PUSH_TIMEOUT = 17;
  final static int SUB_ERROR_CODE_WSP_PUSH_ABORT = 18;
  
  public void setPushHandler ( PushHandler handler );
  public void flush();
  public boolean doAccess();
  /**
   * Writes one access record per call; the constants above are the values defined here for
   * subError.
   */
  public void write(String status, String number, String piAddr, String mtAddr, long time, int result, int subError, int nwkId, String content);
  
}
