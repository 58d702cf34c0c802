/*
 * Archives pushes for later lookup by push ID: only priority and client addresses are copied into
 * an OldPushMessage, whose bytes are stored with an expiry derived from the persistence archival
 * time. Reads decode the stored bytes back into an OldPushMessage; the update and expiry callbacks
 * do nothing.
 */
package com.caltarex.ppg.main;

import cn.com.norverio.wapgw.utils.JdbcDriver;
import cn.com.norverio.wapgw.utils.JdbcTable;

import com.caltarex.ppg.Constants;
import com.caltarex.ppg.dtd.ClientAddress;
import com.caltarex.ppg.dtd.OldPushMessage;
import com.caltarex.ppg.dtd.PushMessage;

public class JdbcOldPushRequestTable extends JdbcTable {

    private AbstractPushPersistence persistence;

    public JdbcOldPushRequestTable(JdbcDriver driver, AbstractPushPersistence persistence) {
	super(driver, Constants.DB_OLDPUSHREQ_ID, true, false);
	this.persistence = persistence;
    }

    public void handleUpdated(final byte[] key, final byte[] value, final long expiryTimestamp) {
    }

    public void handleExpired(final byte[] key, final byte[] value, final long expiryTimestamp) {
    }

    void createOldPushMessage(PushMessage msg) {
	OldPushMessage old = new OldPushMessage();
	old.setPriority(msg.getPriority());

	for (int i = 0; i < msg.getNumAddresses(); i++) {
	    ClientAddress ca = msg.getAddress(i);
	    old.addAddress(ca);
	}

	// Encoding and storage errors are only logged, so callers learn nothing of a failed archive.
	try {
	    // Archival time is taken as seconds and made absolute: 3600 gives now plus 3,600,000 ms.
	    long timeout = persistence.getArchivalTime() * 1000L + System.currentTimeMillis();
	    super.insert(msg.getPushId().getBytes(), old.toByteArray(), timeout);
	    if (persistence.isDebugEnabled())
		persistence.debug("JdbcOldPushRequestTable.createOldPushMessage : Push message archived PushId=" + msg.getPushId());
	} catch (Exception e) {
	    persistence.warn("JdbcOldPushRequestTable.createOldPushMessage : Unable to create old message ID=" + msg.getPushId());
	}
    }

    OldPushMessage getOldMessage(String pushId) throws Exception {
	try {
	    byte[] data = super.get(pushId.getBytes());
	    // An unknown push ID yields null; decode errors are logged and rethrown.
	    if (null == data)
		return null;

	    OldPushMessage old = new OldPushMessage();
	    old.loadFromByteArray(data);
	    if (persistence.isDebugEnabled())
		persistence.debug("JdbcOldPushRequestTable.getOldMessage : Old message retrieved, pushId=" + pushId);
	    return old;
	} catch (Exception e) {
	    persistence.warn("JdbcOldPushRequestTable.getOldMessage : Unable to decode message ID=" + pushId + " (" + e + ")");
	    throw e;
	}
    }
}
