/*
 * Receives callbacks, registered through PushPersistence.setListener, for an added user, an
 * expired push message and an updated SMS status.
 */
package com.caltarex.ppg.main;

import com.caltarex.mgmt.bos.SysUser;
import com.caltarex.ppg.dtd.PushMessage;

public interface PushPersistenceListener
{
  public void handleSysUserAdded(SysUser sysUser);
  
  public void handlePushMessageExpired(PushMessage pushMessage);
  
  public void handleSmsStatusUpdated(SmsStatus smsStatus);
}
