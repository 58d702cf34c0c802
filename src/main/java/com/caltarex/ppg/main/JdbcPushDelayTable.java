/*
 * Records recipients whose push must wait for later delivery, as rows keyed by client address and
 * push ID that expire at the message's deliver-before timestamp. Each row's key is kept on the
 * ClientAddress as the string address||pushId, in the WSP key for the SES address and the SMS key
 * for the SMS address, so removal can split it and delete the row. A query by a user's clid yields
 * the waiting push IDs, which are loaded through the persistence.
 */
package com.caltarex.ppg.main;

import cn.com.norverio.wapgw.utils.JdbcDriver;
import cn.com.norverio.wapgw.utils.JdbcTable;

import com.caltarex.mgmt.bos.SysUser;
import com.caltarex.ppg.Constants;
import com.caltarex.ppg.dtd.ClientAddress;
import com.caltarex.ppg.dtd.PushMessage;

import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

public class JdbcPushDelayTable extends JdbcTable {

    /**
     * Splitting needs Pattern.quote, since | is regex alternation and an unquoted || would match
     * the empty string.
     */
    private static final String SPLITSTRING = "||";

    private AbstractPushPersistence persistence;

    public JdbcPushDelayTable(JdbcDriver driver, AbstractPushPersistence persistence) {
	super(driver, Constants.DB_PUSHDELAY_ID, true, false);
	this.persistence = persistence;
    }

    public void handleUpdated(final byte[] key, final byte[] value, final long expiryTimestamp) {
    }

    public void handleExpired(final byte[] key, final byte[] value, final long expiryTimestamp) {
    }

    /**
     * Adds one entry for the SES address and, if it differs, one for the SMS address. Each key is
     * kept on the recipient for later removal. Returns false when an exception is thrown or an entry
     * is not stored.
     */
    boolean addDelayedRecipient(final PushMessage pushMessage, final int addressIndex) {
	final ClientAddress recipient = pushMessage.getAddress(addressIndex);
	String clientAddress = recipient.getSesAddress();

	if (persistence.isDebugEnabled())
	    persistence.debug("JdbcPushDelayTable.addDelayedRecipient - Adding recipient "
		    + clientAddress + " for later delivery");

	try {
	    String key = insertPushDelayed(clientAddress, pushMessage.getPushId(), pushMessage
		    .getDeliverBeforeTimestamp());
	    if (key == null)
		return false;
	    recipient.setDelayedWspKey(key);
	    clientAddress = recipient.getSmsAddress();
	    // When both addresses are equal only one row is written and the SMS key is left as it was;
	    // if the second insert fails, the first row and WSP key stay while false is returned.
	    if (!clientAddress.equals(recipient.getSesAddress())) {
		key = insertPushDelayed(clientAddress, pushMessage.getPushId(), pushMessage
			.getDeliverBeforeTimestamp());
		if (key == null)
		    return false;
		recipient.setDelayedSmsKey(key);
	    }
	    return true;
	} catch (Exception e) {
	    // clientAddress is the SMS address here if the failure happened on the second step.
	    persistence.warn("JdbcPushDelayTable.addDelayedRecipient - Unable to add delayed recipient "
		    + clientAddress, e);
	    return false;
	}
    }

    void removeDelayedRecipient(final ClientAddress clientAddress) {
	String key = clientAddress.getDelayedWspKey();
	byte[] clientId = null;
	byte[] id = null;
	// An empty WSP key means the recipient is not delayed, and the SMS key is then not checked
	// either.
	if (!key.equals("")) {
	    try {
		// Example: key abc||p1 splits into abc and p1, the two parts passed to delete.
		String[] clidId = key.split(Pattern.quote(SPLITSTRING));
		if (clidId.length >= 2) {
		    clientId = clidId[0].getBytes();
		    id = clidId[1].getBytes();
		    if (!super.delete(clientId, id))
			persistence
				.warn("JdbcPushDelayTable.removeDelayedRecipient : deletePushDelayed return false. clid="
					+ clidId[0] + ", id=" + clidId[1]);
		} else {
		    persistence
			    .warn("JdbcPushDelayTable.removeDelayedRecipient : the key is bad. key=" + key);
		}
		// The key is cleared even when the delete failed or the key was malformed, so later calls
		// will not retry it.
		clientAddress.setDelayedWspKey("");

		key = clientAddress.getDelayedSmsKey();
		if (!key.equals("")) {
		    String[] smsClidId = key.split(Pattern.quote(SPLITSTRING));
		    if (smsClidId.length >= 2) {
			clientId = smsClidId[0].getBytes();
			id = smsClidId[1].getBytes();
			if (!super.delete(clientId, id))
			    persistence
				    .warn("JdbcPushDelayTable.removeDelayedRecipient : deletePushDelayed return false. clid="
					    + smsClidId[0] + ", id=" + smsClidId[1]);
		    } else {
			persistence
				.warn("JdbcPushDelayTable.removeDelayedRecipient : the key is bad. key="
					+ key);
		    }
		    clientAddress.setDelayedSmsKey("");
		}
		if (persistence.isDebugEnabled())
		    persistence.debug("JdbcPushDelayTable.removeDelayedRecipient : Recipient "
			    + clientAddress.getClientAddress() + " removed from delayed list");
	    } catch (Exception e) {
		// An exception leaves on the address whichever keys were not yet cleared.
		persistence
			.warn("JdbcPushDelayTable.removeDelayedRecipient : Unable to remove delayed delivery request for "
				+ clientAddress.getClientAddress());
	    }
	} else {
	    if (persistence.isDebugEnabled())
		persistence
			.debug("JdbcPushDelayTable.removeDelayedRecipient : removeDelayedRecipient: Recipient "
				+ clientAddress.getClientAddress() + " is not in delayed list");
	}
    }

    /**
     * Each matching row's value is a push ID; IDs whose message is no longer stored are skipped,
     * and an exception returns the pushes found so far.
     */
    synchronized Vector getOutstandingPushes(final SysUser user) {
	Vector pushes = new Vector();

	try {
	    List entries = super.query(user.getClid().getBytes());
	    for (int i = 0; i < entries.size(); i++) {
		JdbcDriver.Entry entry = (JdbcDriver.Entry) entries.get(i);
		String pushId = new String(entry.getValue());
		PushMessage msg = persistence.getMessage(pushId);
		if (msg != null)
		    pushes.add(msg);
	    }
	} catch (Exception e) {
	    persistence.warn("Unable to list outstanding pushes for " + user.getClid(), e);
	}

	return pushes;
    }

    private String insertPushDelayed(String clid, String id, long timeStamp) {
	// Null or empty parts give null, which addDelayedRecipient treats as a failed insert.
	if (clid == null || clid.length() == 0 || id == null || id.length() == 0) {
	    return null;
	}

	if (super.insert(clid.getBytes(), id.getBytes(), timeStamp))
	    return clid + SPLITSTRING + id;
	else
	    return null;
    }
}
