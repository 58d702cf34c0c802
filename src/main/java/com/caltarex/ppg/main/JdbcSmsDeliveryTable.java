/*
 * Persists SmsStatus records under their own key, with the value written by SmsStatus.writeTo.
 * When a row is reported updated, the value is read back into a new SmsStatus and a task firing
 * the status-updated event is passed to dispatchTask with its push ID. Insert and update take a
 * timeout in seconds relative to now.
 */
package com.caltarex.ppg.main;

import alcatel.tess.hometop.gateways.utils.ByteInputStream;

import cn.com.norverio.wapgw.utils.JdbcDriver;
import cn.com.norverio.wapgw.utils.JdbcTable;

import com.caltarex.ppg.Constants;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class JdbcSmsDeliveryTable extends JdbcTable {

    private AbstractPushPersistence persistence;

    /**
     * Reused by every handleUpdated call, which points it at the new value before reading.
     */
    private ByteInputStream bin = new ByteInputStream();

    private DataInputStream din = new DataInputStream(bin);

    public JdbcSmsDeliveryTable(JdbcDriver driver, AbstractPushPersistence persistence) {
	super(driver, Constants.DB_SMSDELIVERY_ID, true, true);
	this.persistence = persistence;
    }

    public void handleUpdated(final byte[] key, final byte[] value, final long expiryTimestamp) {
	try {
	    bin.init(value, 0, value.length);
	    final SmsStatus status = new SmsStatus(key);
	    status.readFrom(din);
	    persistence.dispatchTask(status.getPushId(), new Runnable() {
		public void run() {
		    persistence.fireSmsStatusUpdated(status);
		}
	    });
	} catch (Exception e) {
	    persistence.warn("JdbcSmsDeliveryTable.handleChanged : ", e);
	}
    }

    public void handleExpired(final byte[] key, final byte[] value, final long expiryTimestamp) {
    }

    public boolean insertSmsStatus(SmsStatus status, long timeout) throws Exception {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	DataOutputStream dos = new DataOutputStream(baos);
	status.writeTo(dos);
	// Positive timeouts become absolute: 60 gives now plus 60,000 ms; zero or negative values are
	// passed as they are.
	if (timeout > 0L)
	    timeout = timeout * 1000 + System.currentTimeMillis();
	return super.insert(status.getKey(), baos.toByteArray(), timeout);
    }

    public boolean updateSmsStatus(SmsStatus status, long timeout) throws Exception {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	DataOutputStream dos = new DataOutputStream(baos);
	status.writeTo(dos);
	if (timeout > 0L)
	    timeout = timeout * 1000 + System.currentTimeMillis();
	return super.update(status.getKey(), baos.toByteArray(), timeout);
    }

    /**
     * Returns the raw stored bytes; decoding is left to the caller.
     */
    public byte[] getSmsStatus(byte[] key) {
	return super.get(key);
    }

    public boolean removeSmsStatus(SmsStatus status) {
	if (persistence.isDebugEnabled())
	    persistence.debug("JdbcSmsDeliveryTable.removeSmsStatus : removing sms status entry: "
		    + status.getSmsId());
	return super.delete(status.getKey());
    }
}
