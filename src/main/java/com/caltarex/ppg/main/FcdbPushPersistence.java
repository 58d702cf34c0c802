/*
 * Keeps push messages, their archived copies, delayed-recipient keys and SMS delivery status
 * entries in FastCache tables, and reacts to events from those tables. init creates the shared
 * FastCache handle and a daemon timer, then loads the parameters. start launches the FcListener
 * thread and schedules the periodic load check. The load check keeps a static load level that
 * storeMessage reads to refuse or thin out new pushes. Expiration and SMS status events are
 * handled only after the push id is locked in FastCache, so another instance holding the lock
 * skips them; handlers run through dispatchTask and unlock when done.
 */
package com.caltarex.ppg.main;

import alcatel.tess.hometop.gateways.utils.ByteInputStream;
import alcatel.tess.hometop.gateways.utils.Utils;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.mgmt.bos.SysUser;
import com.caltarex.ppg.Constants;
import com.caltarex.ppg.dtd.ClientAddress;
import com.caltarex.ppg.dtd.OldPushMessage;
import com.caltarex.ppg.dtd.PushMessage;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.mgmt.CommandEvent;
import com.caltarex.proxylet.mgmt.Monitorable;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class FcdbPushPersistence extends AbstractPushPersistence implements ProxyletConfigListener, Monitorable {
  /**
   * Table size read by the most recent load check; only fcdbLoadLevel writes it.
   */
  private int tableSize;
  /**
   * Results of lockMessage, mapped from the FastCache error codes -9 (already locked) and -7 (no
   * such entry).
   */
  public static final int LOCK_OK = 1;
  public static final int LOCK_AGAIN = 2;
  public static final int LOCK_NOT_FOUND = 3;

  /**
   * Handle used for all reads and writes outside the listener thread; FcListener opens its own
   * FastCache connection for events.
   */
  private FastCache fc;
  private FcListener fcListener;
  private Timer timer;

  private boolean autoLimitSwitchOn;
  private boolean onlinePushSwitchOn;
  /**
   * Threshold for each level is tableFullSize times the matching fraction, e.g. the default 36000
   * with a fraction of 0.5 gives 18000 entries.
   */
  private int tableFullSize;
  private int checkInterval;
  private float limitLevelOne;
  private float limitLevelTwo;

  private float limitLevelThree;
  /**
   * Static, so it is shared by every instance of this class; holds 0 to 3, written by the timer
   * task and read by storeMessage.
   */
  private static int currentTableLoadLevel;
  /**
   * Counts stores attempted while at level 2; each load check that finds the table above
   * limitLevelTwo resets it to 0.
   */
  private static AtomicInteger pushCountInInterval = new AtomicInteger();
  /**
   * Share of stores refused at level 2; shouldBlock only acts on the exact values 0.1 to 0.9.
   */
  private float blockRate;
  /**
   * Alarm codes passed to sendAlarm: the start code while the load is high, the stop code on
   * recovery.
   */
  private int alarmStartCode = 221;
  private int alarmStopCode = 222;

  /**
   * Registers this object for config changes and monitoring, creates the FastCache handle and the
   * timer, and resets the shared load level before reading the parameters; a FastCacheException is
   * wrapped in a ProxyletException.
   */
  public void init(ProxyletConfig config, String type, String id) throws ProxyletException {
    try {
      super.init(config);
      config.registerProxyletConfigListener(this);
      super.getCtx().getMonitor().registerMonitorable(this);
      fc = new FastCache();
      // Daemon timer, so the load check thread does not keep the JVM alive.
      timer = new Timer(true);
      currentTableLoadLevel = 0;
      loadParameters(config);
    } catch (FastCacheException e) {
      throw new ProxyletException("FcdbPushPersistence.init - Failed to initial FastCache.", e);
    }
  }

  /**
   * The listener thread is started and the load check is scheduled before the properties are known
   * to be loaded; the caller then blocks, polling once a second.
   */
  public void start() throws Exception {
    super.warn("FcdbPushPersistence - starting.......");

    fcListener = new FcListener();
    fcListener.start();

    // periodically check the load level and send alarms
    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        fcdbLoadLevel();
      }
    };
    // The period is checkInterval seconds in milliseconds (default 10 gives 10000 ms), fixed when
    // scheduled, so a later configEvent does not change it; Timer rejects a period that is not
    // positive.
    timer.schedule(task, 0, checkInterval * 1000);

    // Wait until the properties are loaded
    while (!super.isPropertiesLoaded()) {
      debug("FcdbPushPersistence.init - waiting for initialization...");
      Thread.sleep(1000);
    }
  }

  /**
   * Does nothing while the auto limit switch is off, so the level keeps its last value. The checks
   * run in ascending order and each later match overwrites the one before, so the result is the
   * highest threshold passed when the fractions ascend. Example: 36000 entries at most, fractions
   * 0.5, 0.7 and 0.9, 30000 entries: above 18000 gives 1, above 25200 gives 2, not above 32400, so
   * the level is 2 and the counter is reset.
   */
  private void fcdbLoadLevel() {
    if (!autoLimitSwitchOn) {
      return;
    }
    try {
      // Previous level kept so that recovery to 0 can be told apart from staying at 0.
      int preTableLoadLevel = currentTableLoadLevel;
      tableSize = fc.getTableSize(Constants.DB_PUSHREQ_ID);
      if (super.isDebugEnabled())
        super.debug("FcdbPushPersistence - getTableSize(Constants.DB_PUSHREQ_ID) =  " + tableSize);

      if (tableSize <= tableFullSize * limitLevelOne) {
        currentTableLoadLevel = 0;
      }
      if (tableSize > tableFullSize * limitLevelOne) {
        currentTableLoadLevel = 1;
      }
      if (tableSize > tableFullSize * limitLevelTwo) {
        currentTableLoadLevel = 2;
        pushCountInInterval.set(0);
      }
      if (tableSize > tableFullSize * limitLevelThree) {
        currentTableLoadLevel = 3;
      }

      // send alarm
      if (currentTableLoadLevel > 0) {
        try {
          String alarmInfo = "The FCDB load is heavy, load level is " + currentTableLoadLevel;
          super.warn(" Send Alarm: " + alarmInfo);
          super.getCtx().getMonitor().sendAlarm(this, alarmStartCode, 1, "PPG Auto Limit : " + alarmInfo);
        } catch (Exception e) {
          e.printStackTrace();
        }

      }
      // The stop alarm is sent only on a move from a level above 0 down to 0; a drop from 2 to 1
      // sends another start alarm.
      if (preTableLoadLevel > 0 && currentTableLoadLevel == 0) {
        try {
          String alarmInfo = "The FCDB load has recovered";
          super.warn(" Send Alarm: " + alarmInfo);
          super.getCtx().getMonitor().sendAlarm(this, alarmStopCode, 1, "PPG Auto Limit : " + alarmInfo);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

    } catch (FastCacheException e) {
      e.printStackTrace();
    }

  }

  /**
   * Gets a system user by login.
   * 
   * @param clid The user login
   */
  public SysUser getUser(String clid) {
    // Of all users with this login, returns the one with the latest date; on a tie the earlier
    // array entry is kept. Returns null for a null login, no matches or any exception.
    if (clid == null)
      return null;
    SysUser ret = null;
    SysUser[] user = null;
    try {
      user = SysUser.getAllUsersByClid(clid);
      for (int i = 0; (user != null) && (i < user.length); i++) {
        if (ret == null)
          ret = user[i];
        else if (user[i].getDate().getTime() > ret.getDate().getTime())
          ret = user[i];
      }
    } catch (Exception jbe) {
      warn("FcdbPushPersistence.getUser - unexpected exception in getUser(" + clid + ") method", jbe);
      return null;
    }
    return ret;
  }

  /**
   * Gets the last user information from the persistence system.
   * 
   * @param ipAddr The user IP address
   */
  public SysUser getUserByIpAddr(String ipAddr) {
    // Same selection as getUser, by IP address: latest date wins and any exception gives null.
    if (ipAddr == null)
      return null;
    SysUser ret = null;
    SysUser[] user = null;
    try {
      user = SysUser.getAllUsersByIp(ipAddr);
      for (int i = 0; (user != null) && (i < user.length); i++) {
        if (ret == null)
          ret = user[i];
        else if (user[i].getDate().getTime() > ret.getDate().getTime())
          ret = user[i];
      }
    } catch (Exception jbe) {
      warn("FcdbPushPersistence.getUserByIpAddr - unexpected exception in getUser(" + ipAddr + ") method", jbe);
      return null;
    }
    return ret;
  }

  /**
   * This method adds a delayed recipient to the persistent list of delayed recipients
   */
  public boolean addDelayedRecipient(PushMessage message, int index) {
    // Builds a delayed-table key from the address plus '/', a length of the address length plus 5,
    // the push id bytes and the deliver-before time divided by 1000 (90000 gives 90). The trailing
    // '/' matches the clid + '/' prefix that getOutstandingPushes lists by.
    ClientAddress addr = message.getAddress(index);
    String sesAddress = addr.getSesAddress();

    if (super.isDebugEnabled()) {
      super.debug("FcdbPushPersistence.addDelayedRecipient - Adding recipient " + sesAddress + " for later delivery");
    }

    try {
      byte[] key = fc.getKey(Constants.DB_PUSHDELAY_ID, sesAddress + '/', sesAddress.length() + 5, message.getPushId()
          .getBytes(), (int) (message.getDeliverBeforeTimestamp() / 1000));
      // Keys are kept on the address so that removeDelayedRecipient can delete the same entries
      // later.
      addr.setDelayedWspKey(new String(key));
      sesAddress = addr.getSmsAddress();
      // A second key is made only when the SMS address differs from the SES address; otherwise the
      // delayed SMS key is left as it was.
      if (!sesAddress.equals(addr.getSesAddress())) {
        byte[] key2 = fc.getKey(Constants.DB_PUSHDELAY_ID, sesAddress + '/', sesAddress.length() + 5, message.getPushId()
            .getBytes(), (int) (message.getDeliverBeforeTimestamp() / 1000));
        addr.setDelayedSmsKey(new String(key2));
      }
      return true;
    } catch (Exception fce) {
      super.warn("FcdbPushPersistence.addDelayedRecipient - Unable to add delayed recipient " + sesAddress, fce);
    }
    return false;
  }

  /**
   * This method remove a local delayed recipient from the persistent list of delayed recipients
   */
  public void removeDelayedRecipient(ClientAddress addr) {
    // An empty key means the recipient is not in the delayed list. The SMS key is checked only
    // after the WSP key has been removed, so with an empty WSP key the SMS key is left alone.
    String key = addr.getDelayedWspKey();
    if (!key.equals("")) {
      try {
        fc.remove(Constants.DB_PUSHDELAY_ID, key.getBytes());
        // WSP key is cleared before the SMS removal, so if that removal fails the address keeps
        // only its SMS key.
        addr.setDelayedWspKey("");
        key = addr.getDelayedSmsKey();
        if (!key.equals("")) {
          fc.remove(Constants.DB_PUSHDELAY_ID, key.getBytes());
          addr.setDelayedSmsKey("");
        }
        if (super.isDebugEnabled())
          super.debug("FcdbPushPersistence.removeDelayedRecipient - Recipient " + addr.getClientAddress()
              + " removed from delayed list");
      } catch (FastCacheException fce) {
        super.warn("FcdbPushPersistence.removeDelayedRecipient - Unable to remove delayed delivery request for "
            + addr.getClientAddress(), fce);
      }
    } else if (super.isDebugEnabled())
      super.debug("FcdbPushPersistence.removeDelayedRecipient - Recipient " + addr.getClientAddress() + " is not in delayed list");
  }

  /**
   * Gets the list of outstanding pushes for a given session user.
   * 
   * @param user the system user description
   */
  public synchronized Vector getOutstandingPushes(SysUser user) {
    // Lists delayed-table entries whose key starts with the user's clid plus '/'. Each value is
    // read as a push id and loaded with getMessage; ids with no stored message give null and are
    // skipped. An exception stops the scan and returns what was collected so far.
    int count = 0;
    Vector list = new Vector();

    try {
      // listSetup and listEntries are two calls on the shared handle, so holding its monitor keeps
      // other code that also locks fc from running a listing between them.
      synchronized (fc) {
        count = fc.listSetup(Constants.DB_PUSHDELAY_ID, (user.getClid() + '/').getBytes(), true);
        if (count != 0) {
          Vector v = fc.listEntries(0);
          for (int i = 0; i < v.size(); i++) {
            FastCache.Entry e = (FastCache.Entry) v.elementAt(i);
            PushMessage msg = getMessage(new String(e.getValue()));
            if (msg != null) {
              list.add(msg);
            }
          }
        }
      }
    } catch (Exception e) {
      super.warn("FcdbPushPersistence.removeDelayedRecipient - Unable to list outstanding pushes for " + user.getClid(), e);
    }
    return list;
  }

  /*
   * AbstractPersistence
   */

  boolean storeMessage(PushMessage msg) {
    return storeMessage(msg, msg.getDeliverBeforeTimestamp());
  }

  /**
   * While the auto limit switch is on, level 3 refuses every store and level 2 refuses the share
   * picked by shouldBlock; levels 0 and 1 store everything. False means nothing was written.
   */
  boolean storeMessage(PushMessage msg, long deliverBeforeTimestamp) {
    if (autoLimitSwitchOn) {
      if (currentTableLoadLevel == 3) {
        return false;
      }
      if (currentTableLoadLevel == 2) {
        // Counter is raised before the check, so the first store after a reset is checked with
        // count 1.
        pushCountInInterval.getAndIncrement();
        if (shouldBlock(pushCountInInterval.get())) {
          if (super.isDebugEnabled())
            super.debug("FcdbPushPersistence - blocking Push Count InInterval  " + pushCountInInterval);
          return false;
        }
      }
    }
    byte[] msgbuf = null;
    try {
      msgbuf = msg.toByteArray();
    } catch (Exception e) {
      super.warn("FcdbPushPersistence.storeMessage - Unable to encode message ID=" + msg.getPushId(), e);
      return false;
    }

    try {

      // Deliver-before time in whole seconds, cut to int; anything under 1000 gives 1 instead of
      // 0. Example: 5000000 gives 5000, written as 5000 | 0x80000000.
      int timer = (int) (deliverBeforeTimestamp / 1000);
      if (timer == 0)
        timer = 1;
      // high bit marks the timer as an absolute expiration time
      fc.update(Constants.DB_PUSHREQ_ID, msg.getPushId().getBytes(), msgbuf, timer | 0x80000000, true);
      return true;
    } catch (FastCacheException fce) {
      super.warn("FcdbPushPersistence.storeMessage - Unable to store message ID=" + msg.getPushId(), fce);
    }
    return false;
  }

  /**
   * Compares blockRate to the float literals exactly and picks a pattern over the running count.
   * For 0.4, counts 5, 6, 10, 11 and so on (remainder 0 or 1 mod 5) are refused; for 0.1, only
   * counts 1, 11, 21 and so on. Any other rate, such as 0.0 or 1.0, refuses nothing.
   */
  private boolean shouldBlock(int currentCount) {
    if (blockRate == 0.1f) {
      return currentCount % 10 == 1;
    } else if (blockRate == 0.2f) {
      return currentCount % 5 == 1;
    } else if (blockRate == 0.3f) {
      return currentCount % 10 < 3;
    } else if (blockRate == 0.4f) {
      return currentCount % 5 < 2;
    } else if (blockRate == 0.5f) {
      return currentCount % 2 == 1;
    } else if (blockRate == 0.6f) {
      return currentCount % 5 < 3;
    } else if (blockRate == 0.7f) {
      return currentCount % 10 < 7;
    } else if (blockRate == 0.8f) {
      return currentCount % 5 < 4;
    } else if (blockRate == 0.9f) {
      return currentCount % 10 < 9;
    }
    return false;
  }

  /**
   * Insert and update both go through storeMessage, so both write the push table with the same
   * call.
   */
  public boolean insertMessage(PushMessage msg, long deliverBefore) {
    return storeMessage(msg, deliverBefore);
  }

  public boolean insertMessage(PushMessage msg) {
    return storeMessage(msg);
  }

  public boolean updateMessage(PushMessage msg, long deliverBefore) {
    return storeMessage(msg, deliverBefore);
  }

  public boolean updateMessage(PushMessage msg) {
    return storeMessage(msg);
  }

  /**
   * Archived copy holds only the priority and the addresses. It is written to the old-push table
   * under the same push id, with the base class archival time as the timer. Failures are logged
   * and not passed on.
   */
  public void createOldPushMessage(PushMessage msg) {
    OldPushMessage oldMsg = new OldPushMessage();
    oldMsg.setPriority(msg.getPriority());
    for (int i = 0; i < msg.getNumAddresses(); i++) {
      oldMsg.addAddress(msg.getAddress(i));
    }
    try {
      byte[] msgbuf = oldMsg.toByteArray();
      fc.update(Constants.DB_OLDPUSHREQ_ID, msg.getPushId().getBytes(), msgbuf, super.getArchivalTime(), true);
      if (super.isDebugEnabled())
        super.debug("FcdbPushPersistence.createOldPushMessage - Push message archived PushId=" + msg.getPushId());
    } catch (Exception fce) {
      super.warn("FcdbPushPersistence.createOldPushMessage - Unable to create old message ID=" + msg.getPushId(), fce);
    }
  }

  /**
   * A missing entry (-7) gives null; other FastCache errors are logged and rethrown. A decode
   * failure logs the raw bytes, then rethrows.
   */
  public PushMessage getMessage(String id) throws Exception {
    PushMessage ret = null;
    byte[] msgbuf = null;
    try {
      msgbuf = fc.get(Constants.DB_PUSHREQ_ID, id.getBytes());
      ret = new PushMessage();
      ret.loadFromByteArray(msgbuf);
    } catch (FastCacheException fce) {
      // -7: no such entry
      if (fce.getCode() == -7)
        return null;
      else
        super.warn("FcdbPushPersistence.getMessage - Unable to retrieve message ID=" + id, fce);
      throw fce;
    } catch (Exception e) {
      super.warn("FcdbPushPersistence.getMessage - Unable to decode message ID=" + id, e);
      super.warn("FcdbPushPersistence.getMessage - value=\n" + Utils.toString(msgbuf, 0, msgbuf.length));
      throw e;
    }
    return ret;
  }

  /**
   * Same as getMessage for the archive table: a missing entry gives null, other failures are
   * logged and rethrown.
   */
  public OldPushMessage getOldMessage(String id) throws Exception {
    OldPushMessage ret = null;
    try {
      byte[] msgbuf = fc.get(Constants.DB_OLDPUSHREQ_ID, id.getBytes());

      ret = new OldPushMessage();
      ret.loadFromByteArray(msgbuf);
      if (super.isDebugEnabled())
        super.debug("FcdbPushPersistence.getOldMessage - Old message retrieved, pushId=" + id);
    } catch (FastCacheException fce) {
      if (fce.getCode() == -7)
        return null;
      else
        super.warn("FcdbPushPersistence.getOldMessage - Unable to retrieve message ID=" + id, fce);
      throw fce;
    } catch (Exception e) {
      super.warn("FcdbPushPersistence.getOldMessage - Unable to decode message ID=" + id, e);
      throw e;
    }
    return ret;
  }

  /**
   * Any FastCache error, including a missing entry, gives false.
   */
  public boolean removeMessage(PushMessage msg) {
    try {
      fc.remove(Constants.DB_PUSHREQ_ID, msg.getPushId().getBytes());
      return true;
    } catch (FastCacheException e) {
      super.warn("FcdbPushPersistence.removeMessage - Unable to destroy message ID=" + msg.getPushId(), e);
      return false;
    }
  }

  /*
   * AbstractPushPersistence Interface
   */
  public boolean insertSmsStatus(SmsStatus smsStatus, long timeout) throws Exception {
    // Only FastCacheException is turned into false; other exceptions, such as one from serializing
    // the status, reach the caller.
    try {
      storeSmsStatus(smsStatus, timeout);
      return true;
    } catch (FastCacheException fce) {
      super.warn("FcdbPushPersistence.insertSmsStatus - Failed to insert SmsStatus. key = " + smsStatus.getKeyString(), fce);
    }
    return false;
  }

  /**
   * A missing entry (-7) is logged at log level rather than as a warning; either way the result is
   * false.
   */
  public boolean updateSmsStatus(SmsStatus smsStatus, long timeout) throws Exception {
    try {
      storeSmsStatus(smsStatus, timeout);
      return true;
    } catch (FastCacheException fce) {
      if (-7 == fce.getCode()) {
        if (super.isLogEnabled())
          super.log("FcdbPushPersistence.updateSmsStatus - Failed to update SmsStatus. key = " + smsStatus.getKeyString(), fce);
      } else {
        super.warn("FcdbPushPersistence.updateSmsStatus - Failed to update SmsStatus. key = " + smsStatus.getKeyString(), fce);
      }
    }
    return false;
  }

  /**
   * Returns the raw stored bytes, or null after any FastCache error.
   */
  public byte[] getSmsStatus(byte[] key) {
    try {
      return fc.get(Constants.DB_SMSDELIVERY_ID, key);
    } catch (FastCacheException fce) {
      if (-7 == fce.getCode()) {
        if (super.isLogEnabled())
          super.log("FcdbPushPersistence.getSmsStatus - Failed to get SmsStatus. key = " + new String(key), fce);
      } else {
        super.warn("FcdbPushPersistence.getSmsStatus - Failed to get SmsStatus. key = " + new String(key), fce);
      }
    }
    return null;
  }

  /**
   * Status is written out through writeTo and stored under its own key in the SMS delivery table.
   */
  private void storeSmsStatus(SmsStatus smsStatus, long timeout) throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    smsStatus.writeTo(dos);
    // The timeout is cast to int and used as the entry timer, so any bits above 32 are dropped.
    fc.update(Constants.DB_SMSDELIVERY_ID, smsStatus.getKey(), bos.toByteArray(), (int) timeout, true);
  }

  /**
   * A missing entry counts as success, so removing the same status twice returns true both times.
   */
  public boolean removeSmsStatus(SmsStatus smsStatus) {
    try {
      if (isDebugEnabled())
        debug("FcdbPushPersistence.removeSmsStatus - removing sms status entry: " + smsStatus.getSmsId());

      fc.remove(Constants.DB_SMSDELIVERY_ID, smsStatus.getKey());
      return true;
    } catch (FastCacheException e) {
      if (e.getCode() == -7) {
        return true;
      } else {
        warn("FcdbPushPersistence.removeSmsStatus - failed to remove sms status entry from fastcache (sms id="
            + smsStatus.getSmsId() + ")", e);
      }
    }
    return false;
  }

  /*
   * LOCKING
   */
  int lockMessage(String pushId) throws FastCacheException {
    // Lock is held in FastCache on the push table entry, so it is shared with other instances
    // using the same table. Codes other than -9 and -7 are rethrown.
    try {
      if (super.isDebugEnabled())
        super.debug("FcdbPushPersistence.lockMessage - Locking push id " + pushId);

      fc.lock(Constants.DB_PUSHREQ_ID, pushId.getBytes(), true);

      return LOCK_OK;
    } catch (FastCacheException fce) {
      switch (fce.getCode()) {
      case -9: // already locked
        return LOCK_AGAIN;
      case -7: // no such entry
        return LOCK_NOT_FOUND;
      default:
        throw fce;
      }
    }
  }

  /**
   * 
   * @param pushId id of msg to unlock
   * @return true if unlock is successful, false otherwise
   */
  boolean unlockMessage(String pushId) {
    // An entry that is not locked (-10) or missing (-7) counts as unlocked; only other errors give
    // false.
    try {
      if (super.isDebugEnabled())
        super.debug("FcdbPushPersistence.unlockMessage - Unlocking push id " + pushId);
      fc.lock(Constants.DB_PUSHREQ_ID, pushId.getBytes(), false);
    } catch (FastCacheException e) {
      switch (e.getCode()) {
      case -10: // not locked
      case -7: // no such entry
        break;
      default:
        super.warn("FcdbPushPersistence.unlockMessage - Could not unlock push id " + pushId, e);
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the FastCache check result for the push id; failures are logged and rethrown.
   */
  public boolean checkMessage(PushMessage pm) throws Exception {
    try {
      return fc.check(Constants.DB_PUSHREQ_ID, pm.getPushId().getBytes());
    } catch (FastCacheException fce) {
      super.warn("FcdbPushPersistence.checkMessage - Check command failure for message ID=" + pm.getPushId(), fce);
      throw fce;
    }
  }

  /**
   * Runs on a dispatch thread. If locking throws, the status is left alone and nothing else
   * happens. allReceived is true only when no status element is 0; an empty array also gives true.
   */
  private void handleSmsStatus(final SmsStatus ss) {
    int lock = 0;
    try {
      lock = lockMessage(ss.getPushId());
    } catch (FastCacheException fce) {
      warn("FcdbPushPersistence.handleSmsStatus - Unable to lock message ID=" + ss.getPushId(), fce);
      return;
    }
    boolean allReceived = true;
    for (int i = 0; i < ss.getStatus().length; i++) {
      if (ss.getStatus()[i] == 0) {
        allReceived = false;
      }
    }
    debug("FcdbPushPersistence: handleSmsStatus, sms id " + ss.getSmsId() + ", allDrReceived = " + allReceived);

    try {

      // Only the instance holding the lock fires the delivery event; LOCK_AGAIN and LOCK_NOT_FOUND
      // fire nothing.
      switch (lock) {
      case LOCK_OK:
        // Fire sms delivery event
        fireSmsStatusUpdated(ss);
        break;
      case LOCK_AGAIN:
        break;
      case LOCK_NOT_FOUND:
      default:
        // do nothing;
      }

    } catch (Exception e) {
      warn("FcdbPushPersistence.handleSmsStatus - failed to handle sms delivery event (pushid=" + ss.getPushId() + ", sms id="
          + ss.getSmsId() + ")", e);
    } finally {
      // The clean-up runs even if the event handler threw. With the lock, a complete status is
      // removed and the push id is unlocked. With LOCK_AGAIN the status is kept for the lock
      // holder. With no push message left, a complete status is removed.
      switch (lock) {
      case LOCK_OK:
        if (allReceived) {
          debug("all deliver report had been received, remove sms status, sms id = " + ss.getSmsId());
          removeSmsStatus(ss);
        }
        // After the delivery event is processed message should be unlocked
        unlockMessage(ss.getPushId());
        break;
      case LOCK_AGAIN:
        if (isDebugEnabled())
          debug("FcdbPushPersistence.handleSmsStatus - discarding delivery report locked by another PPG. SmsStatus = "
              + ss.toString());
        break;
      case LOCK_NOT_FOUND:
        // the push message no longer exists
        if (allReceived) {
          debug("all deliver report had been received, remove sms status, sms id = " + ss.getSmsId());
          removeSmsStatus(ss);
        }
        break;
      default:
        // do nothing;
        break;
      }
    }
  }

  /**
   * FcListener dispatches here only for event 16 after it has taken the lock, so the unlock in
   * finally releases that lock even if firing the expiry event fails.
   */
  private void handleExpiredOrDelayedPushes(final PushMessage msg, FastCache.Entry e) {
    // 16: expiration event
    if (16 == e.getEvent()) {
      try {
        super.firePushMessageExpired(msg);
      } catch (Exception ex) {
        warn("FcdbPushPersistence.handleExpiredOrDelayedPushes - failed to handle message expired event (pushid="
            + msg.getPushId() + ")", ex);
      } finally {
        unlockMessage(msg.getPushId());
      }
    }
  }

  /**
   * Event loop on its own FastCache connection. bin and din are reused for every SMS status, which
   * holds because each status is fully read on this thread before it is dispatched.
   */
  class FcListener extends Thread {
    private FastCache listener;
    private ByteInputStream bin = new ByteInputStream();
    private DataInputStream din = new DataInputStream(bin);

    FcListener() throws Exception {
      setPriority(Thread.MAX_PRIORITY);
    }

    @Override
    public void run() {
      while (true) {
        try {
          PushMessage msg = null;
          // A new connection is made on each pass of the outer loop; after an exception the old
          // one is disconnected, and after a 2 second pause the listen criteria are registered
          // again.
          listener = new FastCache();

          // System updates
          if (onlinePushSwitchOn) {
            // The online push switch is read only when the connection is set up, so turning it on
            // takes effect after the next reconnect; case 27 below also checks it per event.
            listener.setListenCriteria(27, 33, null);
          }
          // DbPushMsg notifications
          listener.setListenCriteria(Constants.DB_PUSHREQ_ID, 16, null);
          // SMS notifications
          listener.setListenCriteria(Constants.DB_SMSDELIVERY_ID, 2, null);

          listener.activateListener();
          while (true) {
            final FastCache.Entry e = listener.getEvent();
            switch (e.getTableId()) {
            case Constants.DB_PUSHREQ_ID:
              // Value is decoded before the event type is checked; a decode failure leaves the
              // inner loop, and the outer catch reconnects.
              msg = new PushMessage();
              msg.loadFromByteArray(e.getValue());
              int lock = 0;
              // Only event 16 tries the lock. If locking throws, lock stays 0 and nothing is
              // dispatched.
              if (16 == e.getEvent()) {
                try {
                  lock = lockMessage(msg.getPushId());

                } catch (FastCacheException fce) {
                  warn("FcdbPushPersistence.handleExpiredOrDelayedPushes - Unable to lock message ID=" + msg.getPushId(), fce);
                }
                switch (lock) {
                case LOCK_OK:
                  if (isDebugEnabled())
                    debug("FcdbPushPersistence.handleExpiredOrDelayedPushes - handling timer expiration (pi="
                        + msg.getPushId() + ")");
                  break;
                case LOCK_AGAIN:
                  // other PPG instance is carrying handleExpiredOrDelayedPushes, so
                  // discard it.
                  if (isDebugEnabled())
                    debug("FcdbPushPersistence.handleExpiredOrDelayedPushes - Discarding timer expiration: another PPG instance should handle it (pid="
                        + msg.getPushId() + ")");
                  break;
                // Falls through into default, which does nothing.
                case LOCK_NOT_FOUND:
                  if (isDebugEnabled())
                    debug("FcdbPushPersistence.handleExpiredOrDelayedPushes - Discarding timer expiration: push id no more exists: "
                        + msg.getPushId());
                default:
                  // do nothing;
                  break;
                }
              }

              // dispatch the event process (on expiry or delayed launch) if the
              // FC lock has succeeded
              if (LOCK_OK == lock) {
                final PushMessage fmsg = msg;
                // Dispatch operation based on push message id
                dispatchTask(msg.getPushId(), new Runnable() {
                  @Override
                  public void run() {
                    handleExpiredOrDelayedPushes(fmsg, e);
                  }
                });
              }
              break;

            case 27:
              if (onlinePushSwitchOn) {
                // Entries with a null value are skipped; others become a SysUser built from the
                // key and value and fire an added event.
                if (e.getValue() != null) {
                  SysUser user = new SysUser(e.getKey(), e.getValue());
                  fireSysUserAdded(user);
                }
              }
              break;

            case Constants.DB_SMSDELIVERY_ID:
              // Shared stream is pointed at this entry's bytes before the status is read from it.
              bin.init(e.getValue(), 0, e.getValue().length);
              final SmsStatus ss = new SmsStatus(e.getKey());
              debug("SMS_STATUS_TABLE Entry received: \n" + Utils.dumpByteArray("\nSms Status Key\n", e.getKey())
                  + Utils.dumpByteArray("\nSms Status Value\n", e.getValue()));
              try {
                ss.readFrom(din);
              } catch (Exception ex) {
                // An unreadable status is deleted through the listener connection, together with
                // its push message when the key gave a non-empty push id; nothing is dispatched
                // for it.
                warn("FcListener.run - got key codec exception(will remove soon): key=" + ss.getKeyString() + ", value=\n"
                    + Utils.dumpByteArray("\nInvalid Value of TABLE 39\n", e.getValue()), ex);
                listener.remove(Constants.DB_SMSDELIVERY_ID, e.getKey());
                if ((null != ss.getPushId()) && (!"".equalsIgnoreCase(ss.getPushId()))) {
                  listener.remove(Constants.DB_PUSHREQ_ID, ss.getPushId().getBytes());
                }
                break;
              }
              // Dispatch operation based on push id
              dispatchTask(ss.getPushId(), new Runnable() {
                @Override
                public void run() {
                  handleSmsStatus(ss);
                }
              });
              break;

            default:
              break;

            } // end-switch (e.getTableId())
          }
        } // end-try
        catch (Exception e) {
          // Any failure, including a decode error, ends up here: the connection is dropped, and
          // the outer loop reconnects after a 2 second pause. An interrupt during the pause is
          // ignored.
          warn("FcListener.run - got exception: ", e);
          if (listener != null) {
            listener.disconnect();
          }
          try {
            // Wait a bit before retrying to avoid to much CPU consumption
            Thread.sleep(2000);
          } // try
          catch (InterruptedException _e) {
          }
        }
      } // end-while(true) [loop after exception]
    } // end-run()
  } // end-nested-class FcListener

  /** implements ProxyletConfigListener **/

  public void configEvent(ProxyletConfigEvent event) throws ProxyletException {
    // Rereads the parameters at runtime; the timer period set in start is not changed.
    loadParameters(event.getProxyletConfig());
  }

  /**
   * Only the table size (36000) and the check interval (10) have defaults; the other values are
   * parsed as given. Fields are set one by one, so a parse failure leaves the ones before it
   * already updated.
   */
  private void loadParameters(ProxyletConfig config) throws ProxyletException {
    this.tableFullSize = config.getIntParameter("push.autoLimit.tableSize", 36000);
    this.checkInterval = config.getIntParameter("push.autoLimit.checkInInterval", 10);
    this.limitLevelOne = Float.parseFloat(config.getStringParameter("push.autoLimit.LevelOne"));
    this.limitLevelTwo = Float.parseFloat(config.getStringParameter("push.autoLimit.LevelTwo"));
    this.limitLevelThree = Float.parseFloat(config.getStringParameter("push.autoLimit.LevelThree"));
    // Only the first three characters are parsed, so "0.25" becomes 0.2; a value shorter than
    // three characters throws.
    this.blockRate = Float.parseFloat(config.getStringParameter("push.autoLimit.BlockRate").substring(0, 3));
    // Switches are on only for "On" in any letter case; any other value turns them off.
    this.autoLimitSwitchOn = "On".equalsIgnoreCase(config.getStringParameter("push.autoLimit.switch"));
    this.onlinePushSwitchOn = "On".equalsIgnoreCase(config.getStringParameter("push.onlinePush.switch"));
  }

  /** implements Monitorable **/

  public int[] getCounters() {
    // Reports no counters, ignores commands and gives version 0.0.
    return new int[0];
  }

  public void commandEvent(CommandEvent event) {
  }

  public int getMajorVersion() {
    return 0;
  }

  public int getMinorVersion() {
    return 0;
  }

}
