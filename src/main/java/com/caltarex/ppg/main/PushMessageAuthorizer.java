package com.caltarex.ppg.main;

import com.caltarex.ppg.dtd.Initiator;
import com.caltarex.ppg.dtd.PushMessage;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;

/**
 * Authorization plugin for push messages handled by the PushGateway: validate() checks a whole push message,
 * auth() checks a single MIME part of it.
 */
public interface PushMessageAuthorizer
{
  public void setPushHandler(PushHandler handler);

  public void init(ProxyletConfig config) throws ProxyletException;

  /**
   * Checks the push message as a whole.
   */
  public boolean validate(Initiator recipient, PushMessage push);

  /**
   * Checks only the MIME part at index part.
   */
  public boolean auth(Initiator recipient, PushMessage push, int part);
}
