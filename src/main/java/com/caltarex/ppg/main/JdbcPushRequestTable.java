/*
 * Stores each PushMessage serialized under its push ID bytes, with an absolute expiry timestamp
 * given by the caller. When a row is reported expired, its bytes are decoded and a task firing the
 * push-expired event is handed to the persistence's dispatchTask with the push ID. Lookups return
 * null for unknown IDs, and writes return false after logging encoding or storage errors.
 */
package com.caltarex.ppg.main;

import cn.com.norverio.wapgw.utils.JdbcDriver;
import cn.com.norverio.wapgw.utils.JdbcTable;

import com.caltarex.ppg.Constants;
import com.caltarex.ppg.dtd.PushMessage;

public class JdbcPushRequestTable extends JdbcTable {

    private AbstractPushPersistence persistence;

    public JdbcPushRequestTable(JdbcDriver driver, AbstractPushPersistence persistence) {
	super(driver, Constants.DB_PUSHREQ_ID, true, false);
	this.persistence = persistence;
    }

    public void handleUpdated(final byte[] key, final byte[] value, final long expiryTimestamp) {
    }

    public void handleExpired(final byte[] key, final byte[] value, final long expiryTimestamp) {

	try {
	    // This key-derived ID only feeds the debug line; the task uses the ID decoded from the
	    // message.
	    String pushId = new String(key);
	    final PushMessage msg = new PushMessage();
	    msg.loadFromByteArray(value);
	    if (persistence.isDebugEnabled())
		persistence.debug("JdbcPushRequestTable.handleExpired - message retrieved, pushId="
			+ pushId);
	    persistence.dispatchTask(msg.getPushId(), new Runnable() {
		public void run() {
		    persistence.firePushMessageExpired(msg);
		}
	    });
	} catch (Exception e) {
	    persistence.warn("JdbcPushRequestTable.handleExpired - ", e);
	}
    }

    public boolean insertMessage(PushMessage msg, long timeout) {
	byte[] data = null;
	try {
	    data = msg.toByteArray();
	} catch (Exception e) {
	    persistence.warn("storeMessage: Unable to encode message ID=" + msg.getPushId());
	    return false;
	}
	try {
	    // timeout is passed through as given, unlike the SMS status table, which converts seconds
	    // to an absolute time.
	    return super.insert(msg.getPushId().getBytes(), data, timeout);
	} catch (Exception e) {
	    persistence.warn("storeMessage: Unable to store message ID=" + msg.getPushId() + " ("
		    + e + ")");
	}
	return false;
    }

    public boolean updateMessage(PushMessage msg, long timeout) {
	byte[] data = null;
	try {
	    data = msg.toByteArray();
	} catch (Exception e) {
	    persistence.warn("storeMessage: Unable to encode message ID=" + msg.getPushId());
	    return false;
	}
	try {
	    return super.update(msg.getPushId().getBytes(), data, timeout);
	} catch (Exception e) {
	    persistence.warn("storeMessage: Unable to store message ID=" + msg.getPushId() + " ("
		    + e + ")");
	}
	return false;
    }

    public PushMessage getMessage(String pushId) throws Exception {
	// Read and decode errors propagate to the caller instead of being logged.
	byte[] data = super.get(pushId.getBytes());
	if (data == null)
	    return null;
	PushMessage msg = new PushMessage();
	msg.loadFromByteArray(data);
	if (persistence.isDebugEnabled())
	    persistence.debug("getMessage: message retrieved, pushId=" + pushId);
	return msg;
    }

    public boolean removeMessage(PushMessage msg) {
	return super.delete(msg.getPushId().getBytes());
    }

    public boolean checkMessage(PushMessage msg) throws Exception {
	// Presence of a row is enough; the stored bytes are not decoded.
	byte[] data = super.get(msg.getPushId().getBytes());
	if (data != null) {
	    return true;
	} else {
	    return false;
	}
    }
}
