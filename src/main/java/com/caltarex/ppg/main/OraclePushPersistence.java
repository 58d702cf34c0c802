package com.caltarex.ppg.main;

import cn.com.norverio.wapgw.utils.JdbcDriver;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.bos.SysUser;
import com.caltarex.ppg.dtd.ClientAddress;
import com.caltarex.ppg.dtd.OldPushMessage;
import com.caltarex.ppg.dtd.PushMessage;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;

import java.util.Vector;

/**
 * This class implements PushPersistence using JDBC, delegating
 * to low-level table objects.
 */
public class OraclePushPersistence extends AbstractPushPersistence {
	
  /* connection handling. */
  private JdbcDriver jdbcDriver;

  /* low-level table objects. */
  private JdbcPushRequestTable pushRequestTable;
  private JdbcOldPushRequestTable oldPushRequestTable;
  private JdbcPushDelayTable pushDelayTable;
  private JdbcSmsDeliveryTable smsDeliveryTable;

    /**
     * statistics counter.
     */
  private int drIgnored = 0;
  private int drHandled = 0;


    /**
     * Initializes the persistence - creates a {@link JdbcDriver} and the
     * table objects which will be used to access the database.
     * 
     * @param config
     *            the proxylet configuration
     * @param username
     *            the user name
     * @param password
     *            the password
     * @throws ProxyletException
     *             in case of error
     */
    public void init(ProxyletConfig config, String username, String password)
        throws ProxyletException {
      super.init(config);
      
      jdbcDriver = new JdbcDriver(username, password);
      jdbcDriver.init(config);
      
      pushRequestTable = new JdbcPushRequestTable(jdbcDriver, this);
      oldPushRequestTable = new JdbcOldPushRequestTable(jdbcDriver, this);
      pushDelayTable = new JdbcPushDelayTable(jdbcDriver, this);
      smsDeliveryTable = new JdbcSmsDeliveryTable(jdbcDriver, this);
    }


  /**
   * makes readable statistics string.
   */
  @Override
  public String toString() {
    int handled=0, ignored=0;
    synchronized(this) {
      handled = drHandled;
      drHandled = 0;
    }
    synchronized(this) {
      ignored = drIgnored;
      drIgnored = 0;
    }
    StringBuffer buf = new StringBuffer("dr handled:");
    buf.append(handled);
    buf.append(", dr ignored:");
    buf.append(ignored);

    return buf.toString();
  }
    

  /**
   * add a recipient to the delayed recipients table.
   */
  @Override
  public boolean addDelayedRecipient(PushMessage msg, int addressIndex) {
    return pushDelayTable.addDelayedRecipient(msg, addressIndex);
  }

  /**
   * suppress a delayed push from the delayed push delays table.
   */
  public void removeDelayedRecipient(ClientAddress delayedRecipient) {
    pushDelayTable.removeDelayedRecipient(delayedRecipient);
  }

  /**
   * get all outstanding pushes for the user designated by the input
   * SysUser.
   */
  public synchronized Vector getOutstandingPushes(SysUser user) {
    return pushDelayTable.getOutstandingPushes(user);
  }

  /**
   * Insert a push message in the database, using the message's
   * deliver-before timestamp.
   * @return true if the message was correctly inserted in the persistence.
   */
  @Override
  public boolean insertMessage(PushMessage msg) {
    long deliverBefore = msg.getDeliverBeforeTimestamp();
    return insertMessage(msg, deliverBefore);
  }

  /**
   * same as insertMessage, but forces the DELIVER_BEFORE to a given value.
   * @return true if the message was correctly inserted in the persistence.
   */
  @Override
  public boolean insertMessage(PushMessage msg, long deliverBeforeTimestamp) {
    return pushRequestTable.insertMessage(msg, deliverBeforeTimestamp);    
  }

  /**
   * Save updated push message in the database.
   * @return true if the message was correctly updated in the persistence.
   */
  @Override
  public boolean updateMessage(PushMessage msg) {
    long deliverBefore = msg.getDeliverBeforeTimestamp();
    return updateMessage(msg, deliverBefore);
  }

  /**
   * update with an explicitely given deliverBeforeTimestamp
   */
  @Override
  public boolean updateMessage(PushMessage msg, long deliverBeforeTimestamp) {
    return pushRequestTable.updateMessage(msg, deliverBeforeTimestamp);
  }


  public void createOldPushMessage(PushMessage msg) {
    oldPushRequestTable.createOldPushMessage(msg);
  }



  /**
   * Recreate a {@link PushMessage} from the database.
   * @param msgId the message Id
   * @return a {@link PushMessage} bean
   * @throws Exception in case of error
   */
  @Override
  public PushMessage getMessage(String msgId) throws Exception {
    return pushRequestTable.getMessage(msgId);
  }

  /**
   * message recreation from the old push table.
   * @param id the uaprof push message id
   * @return the pushmessage from the old push table.
   * @throws Exception in case of error
   */
  @Override
  public OldPushMessage getOldMessage(String id) throws Exception {
    return oldPushRequestTable.getOldMessage(id);
  }

  /**
   * Destroy PushMessage.
   */
  @Override
  public boolean removeMessage(PushMessage msg) {
    return pushRequestTable.removeMessage(msg);    
  }

    /**
     * Insert SMS Status.
     * @param status sms status
     * @param timeout timeout for the sms status
     * @return the result of the insertion
     * @throws Exception in case of error
     */
    @Override
    public boolean insertSmsStatus(SmsStatus status, long timeout) throws Exception {
      return smsDeliveryTable.insertSmsStatus(status, timeout);    
    }

/**
     * Update SMS Status.
     * @param status sms status
     * @param timeout timeout for the sms status
     * @return the result of the update
     * @throws Exception in case of error
     */
    @Override
    public boolean updateSmsStatus(SmsStatus status, long timeout) throws Exception {
      return smsDeliveryTable.updateSmsStatus(status, timeout);    
    }

    /**
     * Delete SMS Status.
     * @param status sms status
     * @return the result of the removal
     */
    @Override
    public boolean removeSmsStatus(SmsStatus status) {
      return smsDeliveryTable.removeSmsStatus(status);    
    }
    
    /**
     * Read SMS Status.
     * @param key the lookup key
     * @return the stored sms status
     */
    @Override
    public byte[] getSmsStatus(byte[] key) {
      return smsDeliveryTable.getSmsStatus(key);
    }
    
    /**
     * make sure an equivalent Push is not already present.
     * @param msg the pushmessage
     * @return true if there is a duplicate message, false otherwise.
     * @throws Exception in case of error
     */
    @Override
    public boolean checkMessage(PushMessage msg) throws Exception {
      // check for duplicated message
      return pushRequestTable.checkMessage(msg);
    }

    @Override
    public SysUser getUser(String clid) {
        if(clid == null)
            return null;

        SysUser ret = null;
        SysUser[] users = null;
        try {
            // get the user entries from the db
            users = SysUser.getAllUsersByClid(clid);
        } catch(Exception e) {
            warn("getUser: unexpected exception in getUser(" + clid + ") method", e);
            return null;
        }

        // for each of the user entry in the array
        // we must extract the more recent one
        for(int i = 0; users != null && i < users.length; i++) {
            if(ret == null) {
                ret = users[i];

            } else {
                // set the return value to the most recent
                if(users[i].getDate().getTime() > ret.getDate().getTime()) {
                    ret = users[i];
                }
            }
        }
        return ret;
    }

    @Override
    public SysUser getUserByIpAddr(String ipaddr) {
        if(ipaddr == null)
            return null;

        SysUser ret = null;
        SysUser[] users = null;
        try {
            // get the user entries from the db
            users = SysUser.getAllUsersByIp(ipaddr);
        } catch(Exception e) {
            warn("getUser: unexpected exception in getUser(" + ipaddr + ") method", e);
            return null;
        }

        // for each of the user entry in the array
        // we must extract the more recent one
        for(int i = 0; users != null && i < users.length; i++) {
            if(ret == null) {
                ret = users[i];

            } else {
                // set the return value to the most recent
                if(users[i].getDate().getTime() > ret.getDate().getTime()) {
                    ret = users[i];
                }
            }
        }
        return ret;
    }

    /**
     * This class listens in FastCache for user entries and fires
     * a sysuser-added event for each of them.
     */
    class FcListener extends Thread {
        /**
         * construction of this thread.
         */
        FcListener() throws Exception {
            this.setPriority(Thread.MAX_PRIORITY);
        }

        private FastCache listener;

        @Override
        public void run() {
            while(true) {
              try {
                listener = new FastCache();
                listener.setListenCriteria(27, 33, null);
                listener.activateListener();

                // here the listener is activated.
                // wait for user entry events

                while(true) {
                  FastCache.Entry event = listener.getEvent();
                  switch (event.getTableId()) {
                  case 27:
                    if (event.getValue() != null) {
                      SysUser sysUser = new SysUser(event.getKey(), event.getValue());
                      fireSysUserAdded(sysUser);
                    }
                    break;
                  }
                }
              }
              catch (Exception e) {
                warn("FcListener: got exception: ", e);
                if (listener != null)
                  listener.disconnect();
                try {
                  sleep(2000);
                } catch(InterruptedException ie) {}
              }
            }
        }
    }

    /**
     * listens for user entries.
     */
    private FcListener fcListener;

    /**
     * starts the fcListener thread.
     */
    public void start() throws Exception {
        // start the user listener thread
        fcListener = new FcListener();
        fcListener.start();

        // wait for properties to be loaded
        while(!super.isPropertiesLoaded()) {
          debug("waiting for initialization...");
          Thread.sleep(1000);
        }
    }
}
