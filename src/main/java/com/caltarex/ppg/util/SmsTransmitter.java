package com.caltarex.ppg.util;

import alcatel.tess.hometop.gateways.utils.Bytes;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.sms.SmsClient;
import com.caltarex.proxylet.sms.SmsClientFactory;
import com.caltarex.proxylet.sms.SmsException;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.proxylet.sms.client.CancelMessage;
import com.caltarex.proxylet.sms.client.SubmitResp;

import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;

/**
 * Subclasses of this class sends SMS push messages through the NextSMS module (can be used by both GSM and CDMA
 * protocol adapters).
 */
public abstract class SmsTransmitter {
    /**
     * Read from Push.SmscDRSupported, default false; it sets the status report request on every
     * submit.
     */
    private boolean smscDRSupported;
    /**
     * Class Transmission
     * 
     */
    static public class Transmission {
        /**
         * One SMSC response per submitted part; the array, or single entries, may be null.
         */
        private SubmitResp[] ids;

        private String channel;

        private String[] destinationAddresses;

        /**
         * Constructor
         * 
         * @param ids
         *            the array of responses we got from the SMSC
         * @param channel
         *            the used SMS channel
         */
        public Transmission(SubmitResp[] ids, String channel) {
            this.ids = ids;
            this.channel = channel;
        }

        public SubmitResp[] getSubmitRespIds() {
            return this.ids;
        }

        public String getChannel() {
            return this.channel;
        }
        public String[] getDestinationAddresses() {
            return this.destinationAddresses;
        }
        
        public void setDestinationAddresses(String[] destAddrs) {
            this.destinationAddresses = destAddrs;
        }

    }

    /**
     * Constructor
     * 
     * @param cfg
     *            the configuration passed by the proxylet container
     * @throws Exception
     *            if the SMS transmission is not available
     */
    public SmsTransmitter(ProxyletConfig cfg) throws Exception {
        this.ctx = cfg.getProxyletContext();
        this.smscDRSupported = cfg.getBooleanParameter("Push.SmscDRSupported", false);
        // A JVM-wide property, set before the client is created; it affects the whole process, not
        // just this instance.
        System.setProperty("SMSCLIENT_MUX_CLID", "1");
        this.smsClient = SmsClientFactory.newSmsClient();
        if (this.smsClient == null)
            throw new Exception("SMS transmission not available");
        String tmp = cfg.getStringParameter("Push.SmsTransmitterChannel",
                this.smsClient.getDefaultChannel());
        // Splitting on commas with optional surrounding spaces turns "a , b,c" into [a, b, c].
        this.channels = tmp.split("\\s*,\\s*");
        ctx.log("selectable channels=" + Arrays.asList(channels));
        this.smppOptParams = new Hashtable();
        String serviceType = cfg.getStringParameter("Push.smsServiceType", "");
        this.smppOptParams.put("serviceType", serviceType);
        
        //	get the PPG configured dataEncoding
        this.dataEncoding = Short.decode(cfg.getStringParameter("Push.DataEncoding")).shortValue();

        String[] activeChannels = smsClient.getActiveSmppChannels();
        ctx.debug("CURRENT active smpp channels=" + (activeChannels != null ? activeChannels.length : 0));
        for (int i = 0; activeChannels != null && i < activeChannels.length; i++) {
            ctx.debug("CURRENT active smpp channels=" + activeChannels[i]);
        }
    }

    public SmsClient getSmsClient() {
        return smsClient;
    }

    /**
     * Send a text SMS
     * 
     * @param msg
     *            the sms content
     * @param sourceAddress
     *            the sms sender
     * @param destinationAddress
     *            the sms recipient
     * @param channel
     *            the SMS channel.
     * @throws Exception
     *             in case of error
     * @return the transmission details
     */
    public Transmission sendTextSms(String msg, String sourceAddress,
            String destinationAddress, String channel) throws Exception {
        if (this.ctx.isLogEnabled())
            this.ctx.log("sendSmsPush: Sending text SMS to " + destinationAddress);
        // Text messages carry no user data header or DCS setting, unlike the binary path.
        SubmitMessage message = this.smsClient.newSubmitMessage();
        message.setUserData(msg);
        message.setAppliName("PPG");
        message.setAppliRef("PPG");
        message.setMessageRefNumber(getRandomByte());
        message.setDestinationAddress(destinationAddress);
        message.setStatusReportRequest(smscDRSupported());
        message.setMaxPartsToSend(-1);
        message.setOptionalParameters(this.smppOptParams);
        if (sourceAddress != null)
            message.setSourceAddress(sourceAddress);
        return sendSubmit(message, channel, new String[] { destinationAddress });
    }

    /**
     * Send a SMS (single text)
     * 
     * @param message
     *            the message to submit
     * @param channel
     *            the requested SMS channel
     * @param destAddresses
     *            the recipients used to select the channel
     * @return the transmission details
     * @throws Exception
     *             in case of error
     */
    public Transmission sendSubmit(final SubmitMessage message,
            final String channel, String[] destAddresses) throws Exception {
        // The requested channel when it is a selectable one, else the one selectChannel gives for a
        // single message; it is null when selection fails or returns nothing.
        String pchannel = getChannel(channel, 1, destAddresses);
        if (this.ctx.isDebugEnabled())
            this.ctx.debug("SmsTransmitter: using sms channel " + pchannel);
        SubmitResp[] resps = this.smsClient.sendSubmit(message, pchannel);
        // Taken from the message after sending rather than from pchannel.
        String usedChannel = message.getChannel();
        // return the SMSC responses along with the channel actually used
        return new Transmission(resps, usedChannel);
    }

    /**
     * Cancel an SMS message
     * 
     * @param msgId
     *            the SMS id assigned by the SMSC
     * @param clid
     *            the client id
     * @param channel
     *            the SMS channel
     * @return true if the message has successfully been cancelled. false if
     *         not.
     */
    public boolean cancel(String msgId, String clid, String channel) {
        // Never throws; any failure is logged and reported as false, as is a null cancel message.
        try {
            if (this.ctx.isLogEnabled())
                this.ctx.log("SmsTransmitter.cancel: Cancel sms id " + msgId
                        + " for clid " + clid);
            CancelMessage cancelMsg = this.smsClient.newCancelMessage();
            if (cancelMsg == null)
                return false;
            if (channel != null)
                cancelMsg.setChannel(channel);
            cancelMsg.setMessageId(msgId);
            cancelMsg.setDestinationAddress(clid);
            // The service type must match the one sent on submit, so it is read from the same
            // optional parameters.
            cancelMsg.setServiceType((String)this.smppOptParams.get("serviceType"));
            return (smsClient.cancel(cancelMsg).isOK());
        } catch (Exception e) {
            this.ctx.warn("SmsTransmitter.cancel: cancel failed for sms id="
                    + msgId + ", clid=" + clid, e);
            return false;
        }
    }

    /**
     * Send a sms containing binary wap content
     * 
     * @param prologueBuf
     * @param prologueLen
     * @param contentBuf
     * @param contentLen
     * @param sourceAddress
     * @param destAddresses
     * @param contentType
     *            the content type used to select the sms ports
     * @param public_uri
     * @throws Exception
     *             in case of error
     * @return the transmission details
     */
    abstract public Transmission[] sendBinarySms(
    		byte[] prologueBuf,
            int prologueLen, 
            byte[] contentBuf,
            int contentLen, 
            String sourceAddress,
            String[] destAddresses, 
            String contentType, 
            String public_uri) throws Exception;

    /**
     * Set the SMS ports to be used, depending on the MIME type of the
     * PushRequest's content. The implementation automatically adds the right
     * byte-code in the bytes list
     * 
     * @param mimeType
     *            the MimeType of the PushRequest's content
     * @param invert
     *            true to write the destination port before the origin port
     * @param b
     *            the bytes the ports are appended to
     */
    protected void setSmsPorts(String mimeType, boolean invert, Bytes b) {
        // The MIME check is a case-insensitive substring test, so parameters after the type do not
        // stop a match. Null falls through to the default WAP push ports.
        String mtLC = (mimeType != null) ? mimeType.toLowerCase() : null;
        if (mtLC != null
                && mtLC.indexOf("application/x-wap-prov.browser-settings") != -1) {
            if (this.ctx.isDebugEnabled())
                this.ctx.debug("setting destination port to 49999 for ericson ota config");
            // Each port is written as two big-endian bytes: 0xc34f is 49999 and 0xc002 is 49154.
            // "invert" only swaps the two pairs.
            if (invert) {
                // destination port 49999, origin port 49154
                b.addByte((byte) 0xc3);
                b.addByte((byte) 0x4f);
                b.addByte((byte) 0xc0);
                b.addByte((byte) 0x02);
            } else {
                b.addByte((byte) 0xc0);
                b.addByte((byte) 0x02);
                b.addByte((byte) 0xc3);
                b.addByte((byte) 0x4f);
            }
        } else if (mtLC != null
                && mtLC.indexOf("application/vnd.uplanet.alert") != -1) {
            if (this.ctx.isDebugEnabled())
                this.ctx.debug("setting destination port to 4445 for up alerts");
            if (invert) {
                // destination port 4445, origin port 9200
                b.addByte((byte) 0x11);
                b.addByte((byte) 0x5d);
                b.addByte((byte) 0x23);
                b.addByte((byte) 0xf0);
            } else {
                b.addByte((byte) 0x23);
                b.addByte((byte) 0xf0);
                b.addByte((byte) 0x11);
                b.addByte((byte) 0x5d);
            }
        } else {
            if (this.ctx.isDebugEnabled())
                this.ctx.debug("setting destination port to wap push");
            // default wap port
            if (invert) {
                // destination port 2948, origin port 9200
                b.addByte((byte) 0x0b);
                b.addByte((byte) 0x84);
                b.addByte((byte) 0x23);
                b.addByte((byte) 0xf0);
            } else {
                b.addByte((byte) 0x23);
                b.addByte((byte) 0xf0);
                b.addByte((byte) 0x0b);
                b.addByte((byte) 0x84);
            }
        }
    }

    protected final boolean smscDRSupported() {
        return this.smscDRSupported;
    }

    protected String getChannel(String ppgChannel, int msgCount,
            String[] destAddresses) {
        // A requested channel that is one of the selectable channels is used as it is.
        if (ppgChannel != null && Arrays.asList(this.channels).contains(ppgChannel))
            return ppgChannel;
        Map cmap = selectChannel(msgCount, destAddresses);
        if (cmap == null || cmap.size() == 0)
            return null;
        // Picks the first key in the map's iteration order.
        return (String) (cmap.keySet().toArray())[0];
    }

    public Map selectChannel(int msgCount, String[] destAddresses) {
        return selectChannel(this.channels, msgCount, destAddresses);
    }

    /**
     * An SmsException is logged and turned into a null return, so callers must handle null.
     */
    public Map selectChannel(String[] channels, int msgCount,
            String[] destAddresses) {
        Map cmap = null;
        try {
            cmap = this.smsClient.selectChannel(channels, msgCount,
                    destAddresses);
        } catch (SmsException e) {
            this.ctx.warn("SmsTransmitter: selectChannel, fail to selectChannel, selectableChannels = "
                    + Arrays.asList(channels).toString()
                    + ", msgCount = "
                    + msgCount
                    + ", destAddresses = "
                    + Arrays.asList(destAddresses).toString(), e);
        }
        return cmap;
    }

    /**
     * Returns 1 to 249 and never 0, so the value always fits one unsigned byte. It is used as both
     * the concatenation reference and the message reference number.
     */
    protected short getRandomByte() {
        int rnd = 0;
        do
            rnd = this.rnd.nextInt(250);
        while (rnd == 0);
        return (short) rnd;
    }

    protected final short getDataEncoding() {
        return this.dataEncoding;
    }
    
    /**
     * Seeded with the current time, so values differ between runs.
     */
    private Random rnd = new Random(new Date().getTime());
    private short dataEncoding;
    protected Hashtable smppOptParams;
    protected String[] channels;
    protected SmsClient smsClient;
    protected ProxyletContext ctx;
}
