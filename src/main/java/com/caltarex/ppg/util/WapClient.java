/*
 * Contract for sending a push as raw content-type, header and body bytes, and for handling
 * transmission-status command events.
 */
package com.caltarex.ppg.util;

import com.caltarex.proxylet.mgmt.CommandEvent;

import java.io.IOException;

public interface WapClient {
	
	void sendPush(String stackName, String pushId, int recipient,
			boolean askForConfirmation, int sessionId, byte[] contentType,
			byte[] headers, byte[] body) throws IOException;

    boolean transmissionStatusEvent(CommandEvent event);
}
