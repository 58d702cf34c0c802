package com.caltarex.ppg.util;

import alcatel.tess.hometop.gateways.utils.Bytes;
import alcatel.tess.hometop.gateways.utils.Utils;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.proxylet.sms.client.SubmitResp;
import com.caltarex.sms.toolkit.Coder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Sends WAP push content as concatenated GSM binary SMS parts, and counts every submitted part for
 * toString.
 */
public class GsmSmsTransmitter
        extends SmsTransmitter
{
    /**
     * Constructor
     * 
     * @param cfg
     *            proxylet config
     * @throws Exception if the SMS transmission is not available
     */
    public GsmSmsTransmitter(ProxyletConfig cfg) throws Exception {
        super(cfg);
    }

    /**
     * Send a sms
     * 
     * @param text
     *            sms content
     * @param sourceAddress
     *            sender
     * @param destinationAddress
     *            recipient
     * @param channel
     *            sms channel
     * @throws Exception in case of errors
     * @return the transmission details
     */
    public Transmission sendTextSms(String text, String sourceAddress,
            String destinationAddress, String channel) throws Exception {
        // The counter is bumped only after the send returns, so a send that throws is not counted.
        Transmission t = super.sendTextSms(text, sourceAddress,
                destinationAddress, channel);
        synchronized (this) {
            smsSent++;
        }
        return t;
    }

    /**
     * Send a sms containing binary wap content
     * 
     * @param prologue the bytes sent before the data
     * @param prologueLen the number of bytes to send from prologue
     * @param data the content bytes
     * @param dataLen the number of bytes to send from data
     * @param sourceAddress the sender, may be null
     * @param destAddresses the recipients
     * @param contentType the content type used to select the sms ports
     * @throws Exception in case of error
     * @return the transmission details
     */
    public Transmission[] sendBinarySms(
    		byte[] prologue,
            int prologueLen, 
            byte[] data,
            int dataLen, 
            String sourceAddress,
            String[] destAddresses, 
            String contentType, 
            String public_uri) throws Exception {
        ArrayList sms = new ArrayList();
        int i = -1;
        if (ctx.isDebugEnabled())
            ctx.debug("GsmSmsTransmitter: Sending SMS PushMessage to "
                    + Arrays.asList(destAddresses).toString());
        // One reference, between 1 and 249, is shared by all parts so the handset can reassemble
        // them; it must stay the same across the loop.
        short ref = getRandomByte();
        Bytes b = new Bytes();
        // Prologue and data are joined into one stream first, so a part boundary can fall
        // anywhere, even inside the prologue.
        b.addByte(prologue, 0, prologueLen);
        b.addByte(data, 0, dataLen);
        b.trim();
        byte[] bytes = b.getBytes();
        int offset = 0;
        int remainingLength = bytes.length;
        // A do-while always yields at least one part, so an empty stream still sends a single part
        // holding only the header.
        do {
            i++;
            // create an sms message
            b = new Bytes();
            // add the gsm udh
            // header length
            b.addByte((byte) 11);
            // udh element id
            b.addByte((byte) 5);
            // udh element length
            b.addByte((byte) 4);
            // udh element
            super.setSmsPorts(contentType, true, b);
            // iei for concat
            b.addByte((byte) 0);
            // iel for concat
            b.addByte((byte) 3);
            // reference
            b.addByte((byte) ref);
            // max parts
            b.addByte((byte) 0);
            // part
            b.addByte((byte) 0);
            // copy in that sms bytes
            int length = Math.min(remainingLength, 140 - b.getLength());
            // The header takes 12 bytes: the length byte, then 11 more. That leaves 128 payload
            // bytes per part, so 300 bytes split into 128, 128 and 44 across three parts.
            b.addByte(bytes, offset, length);
            sms.add(b);
            offset += length;
            remainingLength -= length;
        } while (remainingLength > 0);
        // The part total is known only after splitting. The zero placeholders at header offsets 10
        // (total parts) and 11 (part number, 1-based) are patched here; three parts give (3,1),
        // (3,2) and (3,3).
        for (int m = 0; m < sms.size(); m++) {
            Bytes b_sms = (Bytes) sms.get(m);
            // total number of parts
            b_sms.getBytes()[10] = (byte) sms.size();
            // part number
            b_sms.getBytes()[11] = (byte) (m + 1);
            if (ctx.isDebugEnabled())
                ctx.debug(Utils.dumpByteArray("\nGsmSmsTransmitter: sms part ("
                        + m + "): ", b_sms.getBytes(), b_sms.getLength()));
        }
        // determine the channel
        Map cmap = selectChannel(sms.size(), destAddresses);
        // Each channel key maps to its own address list, and one Transmission is filled per
        // channel, in the map's iteration order.
        Iterator channelIterator = cmap.keySet().iterator();
        Transmission transmission[] = new Transmission[cmap.size()];
        int k = 0;
        while (channelIterator.hasNext()) {
            String channel = (String) channelIterator.next();
            ArrayList addressList = (ArrayList) cmap.get(channel);
            String[] addressArray = new String[addressList.size()];
            for (int n = 0; n < addressList.size(); n++) {
                addressArray[n] = (String) addressList.get(n);
            }
            if (ctx.isDebugEnabled()) {
                ctx.debug("CdmaChinaUnicomSmsTransmitter: SMS message is sending to "
                        + addressList.toString()
                        + " using sms channel "
                        + channel);
            }
            // send to the smsc
            boolean isMultipartMessage = false;
            // Set when more than one address shares this channel; the whole array then goes on one
            // submit instead of a single destination.
            if (addressArray.length > 1)
                isMultipartMessage = true;
            SubmitResp[] resps = null;
            String usedChannel = channel;
            // Every part is submitted once per channel, and each submit counts toward smsSent.
            for (int l = 0; l < sms.size(); l++) {
                Bytes b_sms = (Bytes) sms.get(l);
                SubmitMessage message = this.smsClient.newSubmitMessage();
                // set SUBMIT details
                message.setStatusReportRequest(smscDRSupported());
                message.setDCS(super.getDataEncoding());
                message.setUserDataHeaderIndicator(true);
                message.setType(0);
                message.setAppliName("PPG");
                message.setMaxPartsToSend(-1);
                message.setAppliRef("PPG");
                message
                        .setMessageRefNumber(getRandomByte());
                if (sourceAddress != null)
                    message.setSourceAddress(sourceAddress);
                b_sms.trim();
                message.setUserData(Coder.bytesToHexString(b_sms.getBytes()));
                message
                        .setConcatenationMethod(1);
                if (!isMultipartMessage) {
                    message.setDestinationAddress(addressArray[0]);
                } else {
                    message.setDestinationAddresses(addressArray);
                }
                if (ctx.isDebugEnabled()) {
                    ctx.debug("GsmSmsTransmitter: adding optional smpp params: " + smppOptParams);
                }
                message.setOptionalParameters(smppOptParams);
                if (channel != null)
                    message.setChannel(channel);
                SubmitResp[] r = this.smsClient.sendSubmit(message);
                // Read back after the send, so the Transmission reports the channel the message
                // carries at that point; with several parts, the last part's value is kept.
                usedChannel = message.getChannel();
                synchronized (this) {
                    smsSent++;
                }
                // A null response leaves that part's slot null. If every response is null, the
                // Transmission holds a null array.
                if (r == null) 
                    continue;
                if (resps == null)
                    resps = new SubmitResp[sms.size()];
                resps[l] = r[0];
            }
            if (ctx.isDebugEnabled())
                ctx.debug("CdmaChinaUnicomSmsTransmitter: SMS message sented to "
                        + addressList.toString());
            transmission[k] = new Transmission(resps, usedChannel);
            transmission[k].setDestinationAddresses(addressArray);
            k++;
        }
		return transmission;
    }

    /**
     * Reading the count also resets it, so each call reports the parts sent since the previous
     * call.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("sms sent:");
        synchronized (this) {
            int sc = 0;
            synchronized (this) {
                sc = smsSent;
                smsSent = 0;
            }
            sb.append(sc);
            return sb.toString();
        }
    }

    private int smsSent;
}
