/*
 * Backs push persistence with a JdbcDriver and four JdbcTable subclasses: push requests, archived
 * requests, delayed recipients and SMS delivery status. init must run first, since it opens the
 * driver and builds the tables, each given this object for logging, task dispatch and event
 * firing. The public storage methods then delegate to the matching table, and user lookups pick
 * the newest matching SysUser record.
 */
package com.caltarex.ppg.main;

import cn.com.norverio.wapgw.utils.JdbcDriver;

import com.caltarex.mgmt.bos.SysUser;
import com.caltarex.ppg.dtd.ClientAddress;
import com.caltarex.ppg.dtd.OldPushMessage;
import com.caltarex.ppg.dtd.PushMessage;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;

import java.util.Vector;

public class MysqlPushPersistence extends OraclePushPersistence {

    private JdbcDriver jdbcDriver;

    private JdbcPushRequestTable pushRequestTable;

    private JdbcOldPushRequestTable oldPushRequestTable;

    private JdbcPushDelayTable pushDelayTable;

    private JdbcSmsDeliveryTable smsDeliveryTable;

    private int drIgnored;

    private int drHandled;

    /**
     * Base-class init runs before the driver is opened; until this returns the table fields are
     * null and every delegating method fails.
     */
    public void init(ProxyletConfig config, String user, String pwd) throws ProxyletException {
	debug("MysqlPushPersistence.init()...");
	super.init(config);
	jdbcDriver = new JdbcDriver(user, pwd);
	jdbcDriver.init(config);

	this.pushRequestTable = new JdbcPushRequestTable(jdbcDriver, this);
	this.oldPushRequestTable = new JdbcOldPushRequestTable(jdbcDriver, this);
	this.pushDelayTable = new JdbcPushDelayTable(jdbcDriver, this);
	this.smsDeliveryTable = new JdbcSmsDeliveryTable(jdbcDriver, this);
    }

    public String toString() {
	// Each counter is read and zeroed in its own synchronized block, so every call reports only
	// what was counted since the previous call.
	int drHandled;
	synchronized (this) {
	    drHandled = this.drHandled;
	    this.drHandled = 0;
	}
	int drIgnored;
	synchronized (this) {
	    drIgnored = this.drIgnored;
	    this.drIgnored = 0;
	}
	StringBuffer buf = new StringBuffer();
	buf.append("dr handled:");
	buf.append(drHandled);
	buf.append(", dr ignored:");
	buf.append(drIgnored);
	return buf.toString();
    }

    public boolean addDelayedRecipient(final PushMessage msg, final int addressIndex) {
	return this.pushDelayTable.addDelayedRecipient(msg, addressIndex);
    }

    public void removeDelayedRecipient(final ClientAddress clientAddress) {
	this.pushDelayTable.removeDelayedRecipient(clientAddress);
    }

    public synchronized Vector getOutstandingPushes(final SysUser user) {
	return this.pushDelayTable.getOutstandingPushes(user);
    }

    /**
     * The deliver-before timestamp serves as the row's absolute expiry.
     */
    public boolean insertMessage(PushMessage msg) {
	return this.insertMessage(msg, msg.getDeliverBeforeTimestamp());
    }

    public boolean insertMessage(PushMessage msg, long expiry) {
	return this.pushRequestTable.insertMessage(msg, expiry);
    }

    public boolean updateMessage(PushMessage msg) {
	return this.updateMessage(msg, msg.getDeliverBeforeTimestamp());
    }

    public boolean updateMessage(PushMessage msg, long expiry) {
	return this.pushRequestTable.updateMessage(msg, expiry);
    }

    /**
     * Archive failures are only logged by the table, so nothing is reported back.
     */
    public void createOldPushMessage(PushMessage msg) {
	this.oldPushRequestTable.createOldPushMessage(msg);
    }

    public PushMessage getMessage(String pushId) throws Exception {
	return this.pushRequestTable.getMessage(pushId);
    }

    public OldPushMessage getOldMessage(String pushId) throws Exception {
	return this.oldPushRequestTable.getOldMessage(pushId);
    }

    public boolean removeMessage(PushMessage msg) {
	return this.pushRequestTable.removeMessage(msg);
    }

    /**
     * timeout is in seconds from now; the table converts positive values to an absolute time.
     */
    public boolean insertSmsStatus(SmsStatus smsStatus, long timeout) throws Exception {
	return this.smsDeliveryTable.insertSmsStatus(smsStatus, timeout);
    }

    public boolean updateSmsStatus(SmsStatus smsStatus, long timeout) throws Exception {
	return this.smsDeliveryTable.updateSmsStatus(smsStatus, timeout);
    }

    public boolean removeSmsStatus(SmsStatus smsStatus) {
	return this.smsDeliveryTable.removeSmsStatus(smsStatus);
    }

    public byte[] getSmsStatus(byte[] key) {
	return this.smsDeliveryTable.getSmsStatus(key);
    }

    public boolean checkMessage(PushMessage msg) throws Exception {
	return this.pushRequestTable.checkMessage(msg);
    }

    /**
     * A null clid, a lookup exception or no matches give null. Among matches the latest getDate
     * wins and ties keep the earlier entry: dates 100, 300, 300 select the second user.
     */
    public SysUser getUser(String clid) {
	if (clid == null)
	    return null;
	SysUser thisUser = null;
	SysUser[] users = null;
	try {
	    users = SysUser.getAllUsersByClid(clid);
	} catch (Exception e) {
	    warn("getUser: unexpected exception in getUser(" + clid + ") method", e);
	    return null;
	}
	for (int i = 0; users != null && i < users.length; i++) {
	    if (thisUser == null) {
		thisUser = users[i];
	    } else if (users[i].getDate().getTime() > (thisUser.getDate().getTime())) {
		thisUser = users[i];
	    }
	}
	return thisUser;
    }

    /**
     * Same selection as getUser, by IP address; its warning text names getUser.
     */
    public SysUser getUserByIpAddr(String ipAddr) {
	if (ipAddr == null)
	    return null;
	SysUser thisUser = null;
	SysUser[] users = null;
	try {
	    users = SysUser.getAllUsersByIp(ipAddr);
	} catch (Exception e) {
	    warn("getUser: unexpected exception in getUser(" + ipAddr + ") method", e);
	    return null;
	}
	for (int i = 0; users != null && i < users.length; i++) {
	    if (thisUser == null) {
		thisUser = users[i];
	    } else if (users[i].getDate().getTime() > (thisUser.getDate().getTime())) {
		thisUser = users[i];
	    }
	}
	return thisUser;
    }
}
