package com.caltarex.ppg.main;

import com.caltarex.mgmt.bos.SysUser;
import com.caltarex.ppg.dtd.ClientAddress;
import com.caltarex.ppg.dtd.OldPushMessage;
import com.caltarex.ppg.dtd.PushMessage;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;

import java.util.Vector;

/**
 * Persistence module for push messages, SMS statuses and users.
 */
public interface PushPersistence
{
  /**
   * Initializes the persistence module.
   */
  public void init(ProxyletConfig config, String privKeyFile, String pubKeyFile) throws ProxyletException;

  public void setProxyletContext(ProxyletContext ctx);

  /**
   * Receives the added-user, expired-push and SMS-status callbacks of PushPersistenceListener.
   */
  public void setListener(PushPersistenceListener listener);

  /**
   * Starts the persistence module.
   */
  public void start() throws Exception;

  /**
   * Retrieves a SysUser.
   */
  public SysUser getUser(String msisdn);

  /**
   * Retrieves a SysUser by Ip Address.
   */
  public SysUser getUserByIpAddr(String ipAddress);

  /**
   * Adds a delayed recipient.
   */
  public boolean addDelayedRecipient(PushMessage pushMessage, int addressIndex);

  /**
   * Removes a delayed recipient.
   */
  public void removeDelayedRecipient(ClientAddress addr);

  /**
   * Retrieves outstanding pushes for a user.
   */
  public Vector getOutstandingPushes(SysUser sysUser);

  /**
   * Inserts a push message in persistence storage.
   */
  public boolean insertMessage(PushMessage pm);

  /**
   * Inserts a push message in persistence storage with a timeout.
   */
  public boolean insertMessage(PushMessage pm, long timeoutMilliSec);

  /**
   * Updates a push message in persistence storage.
   */
  public boolean updateMessage(PushMessage pm);

  /**
   * Updates a push message in persistence storage with a timeout.
   */
  public boolean updateMessage(PushMessage pm, long timeoutMilliSec);

  /**
   * Creates an old push message from a push message.
   */
  public void createOldPushMessage(PushMessage pm);

  /**
   * Retrieves a push message stored in persistence table.
   */
  public PushMessage getMessage(String id) throws Exception;

  /**
   * Retrieves an old push message stored in persistence table.
   */
  public OldPushMessage getOldMessage(String id) throws Exception;

  /**
   * Removes a push message stored in persistence table.
   */
  public boolean removeMessage(PushMessage pm);

  /**
   * Checks a push message against persistence storage.
   */
  public boolean checkMessage(PushMessage pm) throws Exception;

  /**
   * Inserts sms status in persistence table, with a timeout.
   */
  public boolean insertSmsStatus(SmsStatus sms, long timeoutSec) throws Exception;

  /**
   * Updates sms status stored in persistence table.
   */
  public boolean updateSmsStatus(SmsStatus sms, long timeoutSec) throws Exception;

  /**
   * Removes a sms status stored in persistence table.
   */
  public boolean removeSmsStatus(SmsStatus sms);

  /**
   * Retrieves a sms status stored in persistence table.
   */
  public byte[] getSmsStatus(byte[] key);
}
