package com.caltarex.ppg.util;

import com.caltarex.proxylet.mgmt.CommandEvent;

import java.io.IOException;

/**
 * Implemented by WapClientImpl, the only type WapClientFactory creates.
 */
public interface WapClient {
	
	void sendPush(String pushId, String address, int port,
			boolean confirmDelivery, int destType, byte[] prologue,
			byte[] content, byte[] boundary) throws IOException;

    boolean transmissionStatusEvent(CommandEvent event);
}
