package com.caltarex.ppg.util;

import com.caltarex.ppg.dtd.DTDUtils;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.proxylet.sms.client.SubmitResp;
import com.caltarex.sms.toolkit.Coder;

import java.util.Hashtable;

/**
 * SMPP transmitter for CDMA networks. Header and body go out as one submit, with CDMA optional
 * parameters attached as attributes.
 */
public class CdmaSmppSmsTransmitter
	extends SmsTransmitter
{

	public static final String OPTIONAL_PARAMS = "optionalParameters";
	public static final String IS_CDMA = "using_CDMA_Network";
	public static final String SERVICE_TYPE = "serviceType";
	public static final String SOURCE_PORT = "sourcePort";
	public static final String DESTINATION_PORT = "destinationPort";
	public static final String PAYLOAD_TYPE = "payloadType";

	public CdmaSmppSmsTransmitter(ProxyletConfig config)
		throws Exception
	{
		super(config);
	}

	/**
	 * Sends a binary SMS to the SMSC
	 * 
	 * @param header
	 *            the UDH header
	 * @param headerSize
	 *            the UDH header size in bytes
	 * @param body
	 *            the SMS body
	 * @param bodySize
	 *            the SMS body size in bytes
	 * @param msisdn
	 *            MSISDN of the SMS sender
	 * @param dAddress
	 *            Destination Address : where the SMS is to be sent
	 * @param applicationName
	 *            name of the PPG application
	 * @param channel
	 *            Channel to be used. Null if dynamic selection is required
	 * @return an array of Transmission objects
	 */
	@Override
	public Transmission[] sendBinarySms(byte[] header, int headerSize, byte[] body, int bodySize, String msisdn,
		String[] dAddress, String applicationName, String channel)
		throws Exception
	{
		channel = getChannel(channel, 1, dAddress);
		if (ctx.isDebugEnabled()) {
			ctx.debug("CdmaSmppSmsTransmitter: using sms channel " + channel);
		}
		// The UDH indicator stays false here, although the header bytes are still placed in front
		// of the user data.
		boolean udhIndicator = false;
		SubmitMessage sub = smsClient.newSubmitMessage();
		sub.setStatusReportRequest(smscDRSupported());
		// Specific SMPP/CDMA header
		sub.setAttribute(IS_CDMA, Boolean.TRUE);
		sub.setDCS(super.getDataEncoding());
		// User Data Header Indicator
		sub.setUserDataHeaderIndicator(udhIndicator);
		// -- Set optional parameters --
		Hashtable opt_params = new Hashtable();
		sub.setAttribute(OPTIONAL_PARAMS, opt_params);
		// Hashtable rejects null values, so a missing service type in smppOptParams makes this put
		// throw.
		opt_params.put(SERVICE_TYPE, smppOptParams.get(SERVICE_TYPE));
		// Source port
		opt_params.put(SOURCE_PORT, new Short((short) DTDUtils.WSL_PUSH_PORT)); // WDP
		// Destination port
		opt_params.put(DESTINATION_PORT, new Short((short) DTDUtils.CLIENT_PUSH_PORT)); // OTA
		// Payload Type
		opt_params.put(PAYLOAD_TYPE, new Byte((byte) 0x00));
		// Message only on port / message mode
		sub.setType(0);
		sub.setAppliName("PPG");
		sub.setMaxPartsToSend(-1);
		sub.setAppliRef("PPG");
		sub.setMessageRefNumber(getRandomByte());
		// Header first, then body. For example, a 7-byte header and a 100-byte body give 107
		// bytes. The sizes must not exceed the array lengths, or arraycopy throws.
		byte[] message = new byte[headerSize + bodySize];
		System.arraycopy(header, 0, message, 0, headerSize);
		System.arraycopy(body, 0, message, headerSize, bodySize);
		// Hex encoding uses two characters per byte, so 107 bytes become 214 characters.
		sub.setUserData(Coder.bytesToHexString(message));
		sub.setConcatenationMethod(1);
		sub.setDestinationAddresses(dAddress);
		if (channel != null) {
			sub.setChannel(channel);
		}
		SubmitResp[] responses = smsClient.sendSubmit(sub, channel);
		// Read back from the message after sending, so the result names the channel recorded there
		// even when null was passed in.
		channel = sub.getChannel();

		// A single Transmission always covers all destination addresses.
		Transmission[] tabOfTran = new Transmission[1];
		tabOfTran[0] = new Transmission(responses, channel);
		tabOfTran[0].setDestinationAddresses(dAddress);
		return tabOfTran;
	}
}
