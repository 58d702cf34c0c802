package com.caltarex.ppg.main;

import alcatel.tess.hometop.gateways.utils.Bytes;
import alcatel.tess.hometop.gateways.utils.Multipart;
import alcatel.tess.hometop.gateways.utils.Utils;

import com.logica.smpp.pdu.UnsuccessSME;
import com.caltarex.ppg.dtd.ClientAddress;
import com.caltarex.ppg.dtd.DTDUtils;
import com.caltarex.ppg.dtd.PushMessage;
import com.caltarex.ppg.util.SmsTransmitter;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.proxylet.sms.client.SubmitMultiResp;
import com.caltarex.proxylet.sms.client.SubmitResp;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Control Sms sending
 * 
 */
class SmsSender
{

  // Configuration
  private SmsTransmitter smsTransmitter;
  // Admin
  private static final int SIA_VERSION = 1;
  // Members
  private PushHandler handler;
  private byte[] wapAddress;
  private byte[] webAddress;
  private int webPort;
  private boolean useSmsValidityPeriod = false;

  // Nx Push Header params
  private static Hashtable smsMethodMapping;
  private boolean smscDRSupported;

  /**
   * Default constructor
   */
  SmsSender(PushHandler handler) throws Exception
  {
    ProxyletConfig config = handler.getConfig();
    this.handler = handler;
    smscDRSupported = config.getBooleanParameter("Push.SmscDRSupported", false);
    String tclass = config.getStringParameter("Push.smsTransmitter");
    handler.debug("Loading sms transmitter class " + tclass + " ...");
    // The transmitter class is named by Push.smsTransmitter and must have a public constructor
    // taking a single ProxyletConfig; any lookup or instantiation failure propagates out of this
    // constructor.
    smsTransmitter = (SmsTransmitter) Class.forName(tclass).getConstructor(new Class[] { ProxyletConfig.class }).newInstance(
        new Object[] { config });
    handler.debug("SmsSender: will use transmitter " + tclass);
    useSmsValidityPeriod = config.getBooleanParameter("Push.useSmsValidityPeriod", false);
    // The table is static, so each new SmsSender replaces the header mapping seen by every
    // instance.
    smsMethodMapping = new Hashtable();
    String m = config.getStringParameter("Push.smsMethodMapping", "");
    BufferedReader r = new BufferedReader(new StringReader(m));
    String line;
    // One mapping per line as "header=method,type,type...". Blank lines, lines starting with '#'
    // and lines without '=' are skipped. Keys are lowercased to match the lookup in
    // handleNxHeaders, and a repeated key keeps its last value.
    while ((line = r.readLine()) != null)
    {
      line = line.trim();
      if (line.startsWith("#")) continue;
      int pos = line.indexOf("=");
      if (pos == -1) continue;
      String key = line.substring(0, pos).trim().toLowerCase();
      // Only the first '=' splits the line, so the value may itself contain '=' (needed for
      // "constant=" types).
      String value = line.substring(pos + 1).trim();
      smsMethodMapping.put(key, value);
    }
    // Init addresses
    wapAddress = InetAddress.getByName(handler.getStringParameter("Wap.GatewayAddress")).getAddress();
    webAddress = InetAddress.getByName(handler.getStringParameter("Web.GatewayAddress")).getAddress();
    webPort = handler.getIntParameter("Web.GatewayPort");
  }

  public String toString()
  {
    return smsTransmitter.toString();
  }

  // ========================================
  // public methods
  // ========================================

  /**
   * Send a PushMessage for several recipients
   */
  void sendPushMessage(PushMessage pushMessage, int[] clientIndexes)
  {
    if (handler.doDebug())
    {
      String debug = "";
      for (int i = 0; i < clientIndexes.length; i++)
      {
        debug += "[" + clientIndexes[i] + "]";
      }
      handler.debug("SmsSender.sendPushMessage: sending push message to address indexes" + debug);
    }
    // loop on each address in the PushMessage
    // for each body part in the Push Message, group corresponding address in an arraylist

    HashMap bodyPartAddressIndex = new HashMap();
    for (int i = 0; i < clientIndexes.length; i++)
    {
      Multipart.Part bodyPart = pushMessage.getContent(clientIndexes[i]);
      if (bodyPartAddressIndex.containsKey(bodyPart))
      {
        // add the current index to get the address
        ArrayList addressIndexList = (ArrayList) bodyPartAddressIndex.get(bodyPart);
        addressIndexList.add(new Integer(clientIndexes[i]));
        bodyPartAddressIndex.put(bodyPart, addressIndexList);
      }
      else
      {
        ArrayList addressIndexList = new ArrayList();
        addressIndexList.add(new Integer(clientIndexes[i]));
        bodyPartAddressIndex.put(bodyPart, addressIndexList);
      }
    }
    // at this point, the map contains for each set of the same body part, a list of address indexes.
    if (!bodyPartAddressIndex.isEmpty())
    {
      Set bodyPartSet = bodyPartAddressIndex.keySet();
      Iterator i = bodyPartSet.iterator();
      // for each set of the same body part
      while (i.hasNext())
      {
        Multipart.Part bodyPart = (Multipart.Part) i.next();
        ArrayList addressIndexList = (ArrayList) bodyPartAddressIndex.get(bodyPart);
        int[] addressIndexes = new int[addressIndexList.size()];
        for (int j = 0; j < addressIndexList.size(); j++)
          addressIndexes[j] = ((Integer) addressIndexList.get(j)).intValue();
        if (handler.doDebug()) handler.debug("SmsSender.sendPushMessage: send \n" + bodyPart.toString() + " \n to address indexes "
            + addressIndexList.toString());
        // compile the push message whith the first element in the list
        PushCompiler.Data caData = handler.getCompiler().compile(pushMessage, ((Integer) addressIndexList.get(0)).intValue());
        // A failed compile ends delivery with TRANSFORM_FAILED for every recipient of this group only;
        // the remaining groups are still sent.
        if (caData == null)
        {
          handler.warn("SmsSender: Unable to compile push into wsp/wbxml");
          // inform peh the push delivery is done
          if (pushMessage != null)
          {
            for (int ii = 0; ii < addressIndexes.length; ii++)
            {
              PushSender pushSender = handler.getSender();
              pushSender.deliveryDone(pushMessage, addressIndexes[ii], DTDUtils.TRANSFORM_FAILED, "SMS");
            }
          }
          continue;
        }
        sendPushMessage(pushMessage, caData, addressIndexes);
      }
    }
  }

  /**
   * Send a compiled PushMessage to several recipients
   */
  void sendPushMessage(PushMessage pushMessage, PushCompiler.Data caData, int[] clientIndexes)
  {
    // An empty recipient list or missing compiled data returns without reporting any delivery
    // result.
    if (clientIndexes.length == 0)
    {
      handler.warn("SmsSender: Unable to send push message, recipients is empty!");
      return;
    }
    if (caData == null)
    {
      handler.warn("SmsSender: Unable to send push message, PushCompiler.Data is null!");
      return;
    }
    // Build the binary value of the WSP header
    Bytes udh = new Bytes();
    // IEI = Octet indicating that this UserDataHeader is a WAP Content-Type type
    udh.addByte((byte) 0x01);
    // IEDL = Information Elements Data Length
    udh.addByte((byte) 0x06);
    // IED = Information Elements Data
    // Before adding the Information Elements Data, we determine its length
    int udhrlength = caData.getContentType().getLength() + caData.getHeaders().getLength();
    // The length of content type plus headers uses a single byte below 0x80, else two bytes of 7
    // bits each, the first with its top bit set. Example: 200 gives 0x81 then 0x48. The two-byte
    // form holds lengths up to 16383.
    if (udhrlength < 0x80) udh.addByte((byte) udhrlength);
    else
    {
      udh.addByte((byte) (0x80 | (udhrlength >> 7)));
      udh.addByte((byte) (udhrlength & 0x7F));
    }
    udh.addByte(caData.getContentType());
    udh.addByte(caData.getHeaders());
    // Build the clientid strings
    PushSender sender = handler.getSender();
    String clientAddresses[] = new String[clientIndexes.length];
    for (int i = 0; i < clientIndexes.length; i++)
      clientAddresses[i] = pushMessage.getAddress(clientIndexes[i]).getSmsAddress();
    // Try to send it
    try
    {
      // The content type passed along is taken from the first recipient's part, matching the
      // grouping done by the caller.
      SmsTransmitter.Transmission transmissions[] = smsTransmitter.sendBinarySms(udh.getBytes(), udh.getLength(), caData.getBody().getBytes(),
          caData.getBody().getLength(), pushMessage.getSourceAddr(), clientAddresses,
          pushMessage.getContent(clientIndexes[0]).getContentType(), DTDUtils.getPriorityString(pushMessage.getPriority()));
      // A transmission may cover only some of the recipients, so each destination address is
      // mapped back to its index in the push message before ids are stored.
      for (int i = 0; i < transmissions.length; i++)
      {
        SmsTransmitter.Transmission transmission = transmissions[i];
        String[] submitIds = transmission.getDestinationAddresses();
        int[] addrIndexes = new int[submitIds.length];
        for (int j = 0; j < submitIds.length; j++)
        {
          addrIndexes[j] = pushMessage.getClientAddressIndex(submitIds[j]);
          if (handler.doDebug()) handler.debug("SmsSender: find " + submitIds[j] + ", original index = " + addrIndexes[j]);
          handler.getEventManager().fireSmsSubmitSent(pushMessage, addrIndexes[j], true);
        }
        storeSmsIds(pushMessage, addrIndexes, transmission);
      }
    }
    catch (Exception e)
    {
      handler.warn("SmsSender: Unable to submit SMS message for " + Arrays.asList(clientAddresses).toString(), e);
      // inform peh the push delivery is done
      for (int i = 0; i < clientIndexes.length; i++)
      {
        handler.getEventManager().fireSmsSubmitSent(pushMessage, clientIndexes[i], false);
        if (pushMessage != null) sender.deliveryDone(pushMessage, clientIndexes[i],
            DTDUtils.SERVICE_FAILURE, "SMS", PushAccessLogger.SUB_ERROR_CODE_SMS_CONNECT_FAILED);
      }
    }
  }

  /**
   * Sends a plain text PushMessage
   */
  void sendTextPushMessage(PushMessage pushMessage, int clientIndex)
  {
    String clientAddress = pushMessage.getAddress(clientIndex).getSmsAddress();
    PushSender sender = handler.getSender();
    // Try to send it
    try
    {
      SmsTransmitter.Transmission transmission = smsTransmitter.sendTextSms(pushMessage.getContent(clientIndex).getDataAsString(), pushMessage
          .getSourceAddr(), clientAddress, DTDUtils.getPriorityString(pushMessage.getPriority()));
      handler.getEventManager().fireSmsSubmitSent(pushMessage, clientIndex, true);
      storeSmsIds(pushMessage, new int[] { clientIndex }, transmission);
    }
    catch (Exception e)
    {
      handler.warn("SmsSender: Unable to submit SMS message for " + clientAddress, e);
      // inform peh the push delivery is done
      handler.getEventManager().fireSmsSubmitSent(pushMessage, clientIndex, false);
      if (pushMessage != null) sender.deliveryDone(pushMessage, clientIndex, DTDUtils.SERVICE_FAILURE, "SMS",
          PushAccessLogger.SUB_ERROR_CODE_SMS_CONNECT_FAILED);
    }
  }

  /**
   * Cancel SMS delivery for 1 address
   */
  boolean cancelDelivery(PushMessage pushMessage, int clientIndex)
  {
    try
    {
      if (handler.doDebug()) handler.debug("SmsSender.cancelDelivery: canceling pushid " + pushMessage.getPushId() + " for "
          + pushMessage.getAddress(clientIndex).getSmsAddress());
      // Every pending id of the recipient is cancelled in turn. The first refused cancel returns
      // false at once, leaving later ids pending while earlier ones are already cancelled and
      // their status rows removed.
      String[] ids = pushMessage.getAddress(clientIndex).getPendingSmsIds();
      for (int i = 0; i < ids.length; i++)
      {
        if (!(smsTransmitter.cancel(ids[i], pushMessage.getAddress(clientIndex).getSmsAddress(), pushMessage.getAddress(clientIndex)
            .getSmsChannel())))
        {
          if (handler.doDebug()) handler.debug("SmsSender.cancelDelivery: cancel failed for "
              + pushMessage.getAddress(clientIndex).getSmsAddress() + " (sms id=" + ids[i] + ")");
          return false;
        }
        else
        // if ok remove SmsStatus from database
        {
          // A failed status-row removal is only logged; the cancel still counts as successful.
          try
          {
            handler.getPersistence().removeSmsStatus(new SmsStatus(ids[i], pushMessage.getAddress(clientIndex).getSmsChannel()));
          }
          catch (Exception e)
          {
            handler.warn("SmsSender.cancelDelivery: failed to remove sms status entry from database (sms id=" + ids[i] + ")", e);
          }
        }
      }
      return true;
    }
    catch (Exception e)
    {
      handler.warn("SmsSender.cancelDelivery: failed to cancel push for "
          + pushMessage.getAddress(clientIndex).getSmsAddress(), e);
      return false;
    }
  }

  /**
   * Sends a SIR (Server Initiated Request) to a 1 recipient to give instruction on WAP push setup
   */
  void sendSir(PushMessage pushMessage, int clientIndex)
  {
    String clientAddress = pushMessage.getAddress(clientIndex).getSmsAddress();
    // Trace
    if (handler.doDebug()) handler.debug("sendSir: Sending SIR to " + clientAddress);
    // Build the binary value of the WSP header
    Bytes udh = new Bytes();
    // IEI = Octet indicating that this UserDataHeader is a WAP Content-Type type
    udh.addByte((byte) 0x01);
    // IEDL = Information Elements Data Length
    udh.addByte((byte) 0x06);
    // IED = Information Elements Data
    // length of the content type and headers
    udh.addByte((byte) 0x03);
    // Content-type = SIR
    udh.addByte((byte) 0xB4);
    // header field and its value
    udh.addByte((byte) 0xAF);
    udh.addByte((byte) 0x81);
    // Build the SIA message
    // SIA version
    Bytes sia = new Bytes();
    sia.addByte((byte) SIA_VERSION);
    // SIA Length = all except this length
    sia.addByte((byte) 2);
    // Address-Len param
    sia.addByte((byte) 178);
    // WDP address len
    sia.addByte((byte) 128);
    sia.addByte((byte) 8);
    // UDP IPV4 address
    sia.addByte((byte) 196);
    // UDP Port
    sia.addByte((byte) 0);
    sia.addByte((byte) 35);
    // IP
    sia.addByte((byte) 241);
    sia.addByte(wapAddress[0]);
    sia.addByte(wapAddress[1]);
    sia.addByte(wapAddress[2]);
    sia.addByte(wapAddress[3]);
    // WDP address len
    sia.addByte((byte) 8);
    // UDP IPV4 address
    sia.addByte((byte) 196);
    // UDP Port
    sia.addByte((byte) 0);
    // The port is written high byte first. Example: 8080 gives 0x1F then 0x90.
    sia.addByte((byte) (webPort >> 8));
    sia.addByte((byte) (webPort));
    // IP
    sia.addByte(webAddress[0]);
    sia.addByte(webAddress[1]);
    sia.addByte(webAddress[2]);
    sia.addByte(webAddress[3]);
    // Add NULL params
    sia.addByte((byte) 0x00);
    sia.addByte((byte) 0x00);
    sia.addByte((byte) 0x00);
    try
    {
      String[] clientAddresses = new String[1];
      clientAddresses[0] = pushMessage.getAddress(clientIndex).getSmsAddress();
      // The SIR result is not stored, so no pending ids are kept and no status rows are written
      // for it.
      smsTransmitter.sendBinarySms(udh.getBytes(), udh.getLength(), sia.getBytes(), sia.getLength(), pushMessage.getSourceAddr(),
          clientAddresses, null, DTDUtils.getPriorityString(pushMessage.getPriority()));
      handler.getEventManager().fireSmsSubmitSent(pushMessage, clientIndex, true);
    }
    catch (Exception e)
    {
      handler.warn("SmsSender: Unable to submit SIR message for " + clientAddress, e);
      // inform peh the push delivery is done
      handler.getEventManager().fireSmsSubmitSent(pushMessage, clientIndex, false);
      handler.getSender().deliveryDone(pushMessage, clientIndex, DTDUtils.SERVICE_FAILURE, "SMS",
          PushAccessLogger.SUB_ERROR_CODE_SMS_CONNECT_FAILED);
    }
  }

  /**
   * Send a single nx push message as a text SMS
   */
  void sendNxPushMessage(PushMessage pushMessage, int clientIndex)
  {
    String clientAddress = pushMessage.getAddress(clientIndex).getSmsAddress();
    PushSender sender = handler.getSender();
    try
    {
      Multipart.Part bodyPart = pushMessage.getContent(clientIndex);
      pushMessage.getAddresses();
      String userData = null;
      try
      {
        userData = getUserData(bodyPart, clientAddress);
      }
      catch (UnsupportedEncodingException uex)
      {
        handler.warn("SmsSender.sendNxPushMessage: Can not decode string body part for clid " + clientAddress);
        sender.deliveryDone(pushMessage, clientIndex, DTDUtils.BAD_REQUEST, "SMS");
      }
      // Send the pushmessage via smpp using Sia SMS scheme
      ClientAddress clientAdd = pushMessage.getAddress(clientIndex);
      SubmitMessage outMsg_ = smsTransmitter.getSmsClient().newSubmitMessage();
      outMsg_.setStatusReportRequest(smscDRSupported);
      outMsg_.setAppliName("PPG");
      outMsg_.setAppliRef("PPG");
      outMsg_.setDestinationAddress(clientAdd.getSmsAddress());
      outMsg_.setUserData(userData);
      outMsg_.setMaxPartsToSend(-1);
      String from = pushMessage.getSourceAddr();
      if (from != null)
      {
        outMsg_.setSourceAddress(from);
      }
      // Only a case-insensitive "true" enables duplicate rejection; any other value leaves the
      // message default.
      String rejectDuplicates = bodyPart.getHeader("Nx-Replace");
      if (rejectDuplicates != null && rejectDuplicates.equalsIgnoreCase("true")) outMsg_.setRejectDuplicates(true);
      // use DeliverBefore if the option is set to true (default is false)
      if (useSmsValidityPeriod)
      {
        long deliverBefore = pushMessage.getDeliverBeforeTimestamp();
        if (handler.doDebug())
        {
          Date date = new Date(deliverBefore);
          handler.debug("DeliverBefore: " + date.toString());
        }
        // This builds the SMPP absolute time layout: twelve time digits, a tenths digit fixed at
        // 0, two digits of offset in quarter hours, then the sign.
        SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss0");
        df.setTimeZone(TimeZone.getDefault());
        StringBuffer deliverBeforeStr = new StringBuffer(df.format(new Date(deliverBefore)));
        // handle DST
        TimeZone tz = TimeZone.getDefault();
        // The time is local, so the offset is the zone's at that date, DST included when it is in
        // force. Example: +120 min is 8 quarters, appended as "08+". A negative offset is stored
        // unsigned, with '-' as the trailing sign.
        long offset_minutes = tz.getOffset(deliverBefore) / 1000 / 60;
        long offset_quarter_of_hours = offset_minutes / 15;
        int sign = (offset_quarter_of_hours < 0) ? '-' : '+';
        if (offset_quarter_of_hours < 0) offset_quarter_of_hours = -offset_quarter_of_hours;
        deliverBeforeStr.append(new DecimalFormat("00").format(offset_quarter_of_hours));
        deliverBeforeStr.append((char) sign);
        outMsg_.setValidityPeriod(deliverBeforeStr.toString());
        if (handler.doDebug()) handler.debug("SmsSender: smpp date=" + deliverBeforeStr.toString());
      }

      // set the headers of the sms message
      handleNxHeaders(bodyPart, outMsg_);

      if (handler.doDebug()) handler.debug("Sending nx text sms to " + clientAdd.getSmsAddress());
      int[] clientIndexes = { clientIndex };
      String[] clientAddresses = { clientAddress };

      SmsTransmitter.Transmission transmission = smsTransmitter.sendSubmit(outMsg_, DTDUtils.getPriorityString(pushMessage.getPriority()),
          clientAddresses);
      storeSmsIds(pushMessage, clientIndexes, transmission);
      handler.getEventManager().fireSmsSubmitSent(pushMessage, clientIndex, true);
    }
    catch (Exception e)
    {
      handler.warn("SmsSender: Unable to submit SMS message for " + clientAddress, e);
      handler.getEventManager().fireSmsSubmitSent(pushMessage, clientIndex, false);
      sender.deliveryDone(pushMessage, clientIndex, DTDUtils.SERVICE_FAILURE, "SMS", PushAccessLogger.SUB_ERROR_CODE_SMS_CONNECT_FAILED);
    }
  }

  // ===============================
  // Private methods
  // ===============================

  /**
   * Add SmsId to the pushmessage object and store it in the database
   */
  private void storeSmsIds(PushMessage pushMessage, int[] clientIndexes, SmsTransmitter.Transmission transmission) throws Exception
  {
    SubmitResp submitResps[] = transmission.getSubmitRespIds();
    PushSender sender = handler.getSender();
    // With no submit responses the recipients are reported as delivered (SUCCESS) and nothing is
    // persisted.
    if (submitResps == null)
    {
      for (int i = 0; i < clientIndexes.length; i++)
      {
        sender.deliveryDone(pushMessage, clientIndexes[i], DTDUtils.SUCCESS, "SMS");
      }
      return;
    }
    // will contain array index of recipient which have been sent the sms successfully
    ArrayList okrecipient = new ArrayList();
    // create the array index for each successful recipient to insert in status entry in database
    for (int i = 0; i < clientIndexes.length; i++)
    {
      okrecipient.add(new Integer(clientIndexes[i]));
    }
    // for each sms id
    for (int i = 0; i < submitResps.length; i++)
    {
      // if the sms sending failed
      if (!submitResps[i].isOK())
      {
        // must cancel the accepted parts for each index
        for (int j = 0; j < submitResps.length; j++)
        {
          if (submitResps[j].isOK())
          {
            for (int k = 0; k < clientIndexes.length; k++)
            {
              // cancel the sms
              smsTransmitter.cancel(submitResps[j].getMessageId(), pushMessage.getAddress(clientIndexes[k]).getSmsAddress(),
                  transmission.getChannel());
            }
          }
        }
        // inform client
        handler.warn("SmsSender.storeSmsIds: smsc rejected sms (pushid=" + pushMessage.getPushId() + ", smsid="
            + submitResps[i].getMessageId());
        for (int k = 0; k < clientIndexes.length; k++)
        {
          sender.deliveryDone(pushMessage, clientIndexes[k], DTDUtils.SERVICE_FAILURE, "SMS",
              PushAccessLogger.SUB_ERROR_CODE_SMS_RESPONSE_ERROR);
        }
        okrecipient.clear();
        break;
      }
      // With several recipients every response is expected to be a SubmitMultiResp; the cast fails
      // otherwise.
      if (clientIndexes.length > 1)
      {
        SubmitMultiResp multiResp = (SubmitMultiResp) submitResps[i];
        // if the sms sending failed for at least one address
        if (multiResp.getNoUnsuccess() != 0)
        {
          // for each unsuccessful address, remove the corresponding recipient from the arraylist of good recipient
          Iterator it = multiResp.getUnsuccessSme().iterator();
          while (it.hasNext())
          {
            // get the address from the response from the smsc
            String address = ((UnsuccessSME) it.next()).getAddress();
            for (int j = 0; j < clientIndexes.length; j++)
            {
              // if it matches, remove it from arraylist
              if (SmsStatus.equalAddress(address, pushMessage.getAddress(clientIndexes[j]).getClientAddress()))
              {
                sender.deliveryDone(pushMessage, clientIndexes[j], DTDUtils.SERVICE_FAILURE, "SMS",
                    PushAccessLogger.SUB_ERROR_CODE_SMS_RESPONSE_ERROR);
                // Removes by value (the Integer object), not by list position, so the index order
                // in the list does not matter.
                okrecipient.remove(new Integer(clientIndexes[j]));
              }
            }
          }
        }
      }
    }
    // no address to send the push message to, so it's useless to continue
    if (okrecipient == null || okrecipient.size() == 0)
    {
      handler.warn("SmsSender.storeSmsIds: no success recipient found, return");
      return;
    }
    // otherwise, save the address index which are different from the array clientIndexes
    // which will be used for a cs response
    int newClientIndexes[] = new int[okrecipient.size()];
    for (int i = 0; i < okrecipient.size(); i++)
    {
      newClientIndexes[i] = ((Integer) okrecipient.get(i)).intValue();
    }
    if (pushMessage != null)
    {
      // the deliverDone must be done for all the address of the pushmessage
      for (int j = 0; j < newClientIndexes.length; j++)
      {
        // Every submit id is recorded as pending on each surviving recipient, so cancelDelivery
        // can later cancel all parts of a multi-part message.
        pushMessage.getAddress(newClientIndexes[j]).setSmsChannel(transmission.getChannel());
        for (int i = 0; i < submitResps.length; i++)
        {
          pushMessage.getAddress(newClientIndexes[j]).addPendingSmsId(submitResps[i].getMessageId());
        }
      }
    }
    // no smsc delivery reports: consider message as sent, send CS right now
    if (!smscDRSupported)
    {
      for (int i = 0; i < newClientIndexes.length; i++)
      {
        sender.deliveryDone(pushMessage, newClientIndexes[i], DTDUtils.SUCCESS, "SMS");
      }
      return;
    }
    // build an array of client addresses and status
    String[] clientAddresses = new String[newClientIndexes.length];
    int[] status = new int[newClientIndexes.length];
    for (int i = 0; i < newClientIndexes.length; i++)
    {
      clientAddresses[i] = pushMessage.getAddress(newClientIndexes[i]).getClientAddress();
      status[i] = SmsStatus.PENDING;
    }
    // write smsstatus content to database
    for (int i = 0; i < submitResps.length; i++)
    {
      // create an entry SmsStatus
      SmsStatus smsStatus = new SmsStatus(submitResps[i].getMessageId(), transmission.getChannel());
      smsStatus.setPushId(pushMessage.getPushId());
      smsStatus.setRecipientId(newClientIndexes);
      smsStatus.setAddresses(clientAddresses);
      smsStatus.setStatus(status);
      // Row lifetime is the delivery window in seconds. Example: a window of 3,600,000 ms gives
      // 3600.
      long expireDelaySec = (pushMessage.getDeliverBeforeTimestamp() - pushMessage.getDeliverAfterTimestamp()) / 1000;
      if (handler.doDebug()) handler.debug("SmsSender: storing SmsStatus = " + smsStatus.toString());
      if (handler.doDebug()) handler.debug("SmsSender: expireDelaySec = " + expireDelaySec);
      handler.getPersistence().insertSmsStatus(smsStatus, expireDelaySec);
    }
    handler.getPersistence().updateMessage(pushMessage);
  }

  /**
   * Decodes the part body with its declared charset, or us-ascii when none is declared. An unknown
   * charset name is retried once as us-ascii; if us-ascii itself was in use, the original
   * exception is rethrown.
   */
  private String getUserData(Multipart.Part p, String targetClid) throws UnsupportedEncodingException
  {
    String charsetName = "us-ascii";
    String charsetFromHeader = p.getCharacterEncoding();
    if (charsetFromHeader != null) charsetName = charsetFromHeader;
    String ret = null;
    try
    {
      if (handler.doDebug()) handler.debug("SmsSender.getUserData: decoding nx push string using charset " + charsetName + " for clid " + targetClid);
      ret = new String(p.getData(), charsetName);
    }
    catch (UnsupportedEncodingException unex)
    {
      // Try to get the data "manually" in order to get exception detail
      byte[] bodyBuffer = p.getData();
      handler.warn("SmsSender.getUserData: can not decode string body using charset " + charsetName + " for clid " + targetClid
          + ". body=\n" + Utils.toString(bodyBuffer, 0, bodyBuffer.length));
      // Last resort: try with US ascii ...
      if (!charsetName.equalsIgnoreCase("us-ascii"))
      {
        handler.warn("SmsSender.getUserData: Trying to decode string using charset=us-ascii for clid " + targetClid);
        // Throws a new UnsupportedEncodingException if the charset fails
        return new String(bodyBuffer, "us-ascii");
      }
      else
      {
        throw unex;
      }
    }
    return ret;
  }

  /**
   * Maps the headers of the part to SubmitMessage method calls, as configured in Push.smsMethodMapping.
   */
  private void handleNxHeaders(Multipart.Part part, SubmitMessage msg) throws Exception
  {
    Enumeration nxHeaders = part.getHeaderNames();
    while (nxHeaders.hasMoreElements())
    {
      String nxh = ((String) nxHeaders.nextElement()).trim().toLowerCase();
      String mapping = (String) smsMethodMapping.get(nxh);
      // if no mapping, ignore the header
      if (mapping == null) continue;
      StringTokenizer st = new StringTokenizer(mapping, ",");
      String methodName = st.nextToken();
      Object objects[] = new Object[st.countTokens()];
      StringTokenizer stvalue = new StringTokenizer(part.getHeader(nxh), ",");
      String value = null;
      try
      {
        for (int i = 0; i < objects.length; i++)
        {
          String type = st.nextToken().trim();
          if (type.equals("boolean"))
          {
            value = stvalue.hasMoreTokens() ? stvalue.nextToken().trim() : "false";
            objects[i] = Boolean.valueOf(value);
          }
          else if (type.equals("char"))
          {
            // An empty char value fails at charAt(0), so that header is skipped.
            value = stvalue.hasMoreTokens() ? stvalue.nextToken().trim() : "";
            objects[i] = new Character(value.charAt(0));
          }
          else if (type.equals("byte"))
          {
            value = stvalue.hasMoreTokens() ? stvalue.nextToken().trim() : "0";
            objects[i] = Byte.valueOf(value);
          }
          else if (type.equals("short"))
          {
            value = stvalue.hasMoreTokens() ? stvalue.nextToken().trim() : "0";
            objects[i] = Short.valueOf(value);
          }
          else if (type.equals("int"))
          {
            value = stvalue.hasMoreTokens() ? stvalue.nextToken().trim() : "0";
            objects[i] = Integer.valueOf(value);
          }
          else if (type.equals("long"))
          {
            value = stvalue.hasMoreTokens() ? stvalue.nextToken().trim() : "0";
            objects[i] = Long.valueOf(value);
          }
          else if (type.equals("float"))
          {
            value = stvalue.hasMoreTokens() ? stvalue.nextToken().trim() : "0";
            objects[i] = Float.valueOf(value);
          }
          else if (type.equals("double"))
          {
            value = stvalue.hasMoreTokens() ? stvalue.nextToken().trim() : "0";
            objects[i] = Double.valueOf(value);
          }
          else if (type.equals("string"))
          {
            value = stvalue.hasMoreTokens() ? stvalue.nextToken().trim() : "";
            objects[i] = value;
          }
          else if (type.startsWith("constant="))
          {
            // "constant=Class.FIELD" reads the field by reflection and consumes no header value; a
            // name without a '.' is rejected.
            value = type.substring("constant=".length());
            int p = value.lastIndexOf(".");
            if (p == -1) throw new IllegalArgumentException(value);
            String className = value.substring(0, p);
            String fieldName = value.substring(p + 1);
            Class cl = Class.forName(className);
            objects[i] = cl.getDeclaredField(fieldName).get(msg);
          }
          else if (type.equals("hashtable"))
          {
            // A hashtable argument takes all remaining header tokens, each of which must be
            // "key=value".
            Hashtable h = new Hashtable();
            objects[i] = h;
            while (stvalue.hasMoreTokens())
            {
              value = stvalue.nextToken().trim();
              int idx = value.indexOf("=");
              if (idx != -1) h.put(value.substring(0, idx).trim(), value.substring(idx + 1).trim());
              else throw new IllegalArgumentException(value);
            }
          }
        }
      }
      catch (Exception e)
      {
        handler.warn("PushSender: nx header with wrong parameters: " + nxh + ":" + part.getHeader(nxh), e);
        continue;
      }
      // Now find & call the method
      Method methods[] = msg.getClass().getMethods();
      // Methods are matched by name only; the first public method with that name is invoked, and a
      // parameter mismatch surfaces as an exception from invoke.
      for (int i = 0; i < methods.length; i++)
      {
        if (methods[i].getName().equals(methodName))
        {
          if (handler.doDebug())
          {
            StringBuffer sb = new StringBuffer();
            sb.append("PushSender: calling nx sms method: " + methods[i].getName() + " for header " + nxh + ":"
                + part.getHeader(nxh) + " with params: ");
            for (int j = 0; j < objects.length; j++)
            {
              sb.append(objects[j]);
              if (j < objects.length - 1) sb.append(",");
            }
            handler.debug(sb.toString());
          }
          methods[i].invoke(msg, objects);
          break;
        }
      }
    }
  }

}
