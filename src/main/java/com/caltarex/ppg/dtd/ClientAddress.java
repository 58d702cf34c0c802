package com.caltarex.ppg.dtd;

import alcatel.tess.hometop.gateways.utils.Multipart;

import com.caltarex.utils.PhoneNumberFormat;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * A ClientAddress is the representation of a given client in a PAP request.
 */
public class ClientAddress
{

  /** The address is a generic user address (for pull requests) */
  public static final int     USER_ADDRESS  = 0;
  /** The address is a PLMN CLID (a CLID formatted according to the GSM specs) */
  public static final int     CLID_ADDRESS  = 1;
  /** The address is an IPv4 address */
  public static final int     IPV4_ADDRESS  = 2;
  /** The address is an IPv6 address; note that it is not supported yet. */
  public static final int     IPV6_ADDRESS  = 3;

  /**
   * Indexed by the type constants, so this order must match USER_ADDRESS through IPV6_ADDRESS (0
   * to 3).
   */
  private static final String typeStrings[] =
  { "User", "CLID", "IPV4", "IPV6" };

  /**
   * Shared by all instances and read only while a PLMN address is parsed, so changing it affects
   * only addresses parsed afterwards.
   */
  private static String       localCountryCode = "FR";

  private String              fullAddress;
  private int                 type;
  private String              clientAddress;
  private String              smsAddress;
  private String              sesAddress;
  private String              ipAddress;
  private String              ppgAddress;
  private long                timestamp      = System.currentTimeMillis();
  private int                 status         = DTDUtils.INITIAL;
  private int                 network;
  private int                 bearer;
  private int                 deliveryMethod;
  /**
   * Empty rather than null because encode writes these with writeUTF, which throws on null.
   */
  private String              delayedWspKey  = "";
  private String              delayedSmsKey  = "";
  private ArrayList           pendingSms     = new ArrayList();
  private Multipart.Part      content = null;
  private String		   smsChannel;

  /**
   * Parse a full push address to initialize this instance. The format of the encoded address should be:
   * <ul>
   *   <li>wappush=address[-ses_address]/type=PLMN@ppg_address</li>
   *   <li>wappush=ip_address[-ses_address]/type=IPV4@ppg_address</li>
   * </ul>
   * For PLMN addresses, <i>address</i> is the SMS address of the client.
   * @param fullAddress The PAP address to parse
   */
  public ClientAddress(String fullAddress) throws DtdException
  {
    // Holds the raw input so early errors report what was received; it is replaced by a normalized
    // form once the type is known.
    this.fullAddress = fullAddress;
    // "=" must sit at index 7, right after a case-insensitive "wappush" prefix; "wappush=" itself
    // is then dropped.
    if (fullAddress.indexOf("=") != 7)
      throw new DtdException(DtdException.ADDRESS_MARKER, this.fullAddress);
    if (!fullAddress.substring(0, 7).equalsIgnoreCase("wappush"))
      throw new DtdException(DtdException.ADDRESS_MARKER, this.fullAddress);
    fullAddress = fullAddress.substring(8);

    int pos;
    if ((pos = fullAddress.indexOf("/")) == -1)
      throw new DtdException(DtdException.ADDRESS_TYPE_MARKER, this.fullAddress);
    clientAddress = fullAddress.substring(0, pos);
    // Keeps the "/" so the next check expects "/type=", with "=" at index 5.
    fullAddress = fullAddress.substring(pos);

    if ((pos = fullAddress.indexOf("=")) != 5)
      throw new DtdException(DtdException.ADDRESS_TYPE_MARKER, this.fullAddress);
    if (!fullAddress.substring(0, pos).equalsIgnoreCase("/type"))
      throw new DtdException(DtdException.ADDRESS_TYPE_MARKER, this.fullAddress);
    fullAddress = fullAddress.substring(pos + 1);

    if ((pos = fullAddress.indexOf("@")) == -1)
      throw new DtdException(DtdException.ADDRESS_PPG_MARKER, this.fullAddress);
    // Searched only after "/type=", so an "@" can never come from the client part, which ends at
    // the first "/".
    ppgAddress = fullAddress.substring(pos + 1);
    fullAddress = fullAddress.substring(0, pos);
    // USER_ADDRESS is never produced here: a "user" type is always rejected.
    if (fullAddress.equalsIgnoreCase("user"))
      throw new DtdException(DtdException.USER_ADDRESS, this.fullAddress);
    if (fullAddress.equalsIgnoreCase("plmn"))
    {
      if ((pos = clientAddress.indexOf("-")) == -1)
      {
        // Without a dash, the SMS and SES addresses are both the international form of the number.
        String e164Address = PhoneNumberFormat.toInternational(localCountryCode, clientAddress);
        if (e164Address == null)
          throw new DtdException(DtdException.PHONE_NUMBER, this.fullAddress);
        smsAddress = sesAddress = clientAddress = e164Address;
      }
      else
      {
        smsAddress = clientAddress.substring(0, pos);
        sesAddress = clientAddress.substring(pos + 1);
        // Only the SMS part is normalized; the SES part is kept exactly as given.
        smsAddress = PhoneNumberFormat.toInternational(localCountryCode, smsAddress);
        if (smsAddress == null)
          throw new DtdException(DtdException.PHONE_NUMBER, this.fullAddress);
        clientAddress = smsAddress + "-" + sesAddress;
      }
      // Rebuilt with the normalized number and an uppercase type, for example "plmn" becomes
      // "PLMN". Encoders write this form, and decoding parses it again.
      this.fullAddress = "wappush=" + clientAddress + "/type=PLMN@" + ppgAddress;
      if (!smsAddress.startsWith("+"))
        throw new DtdException(DtdException.PHONE_NUMBER, this.fullAddress);
      try
      {
        // The digits after "+" must fit in a long, so more than 19 digits (above
        // 9223372036854775807) is rejected. A separate SES part must parse as a long too.
        Long.parseLong(smsAddress.substring(1));
        if (!smsAddress.equals(sesAddress))
          Long.parseLong(sesAddress);
      }
      catch (Exception e)
      {
        throw new DtdException(DtdException.PHONE_NUMBER, this.fullAddress);
      }
      type = CLID_ADDRESS;
    }
    else if (fullAddress.equalsIgnoreCase("ipv4"))
    {
      // With no dash, the whole client part is the IP and sesAddress stays null.
      ipAddress = clientAddress;
      if ((pos = clientAddress.indexOf("-")) != -1)
      {
        ipAddress = clientAddress.substring(0, pos);
        sesAddress = clientAddress.substring(pos + 1);
      }
      this.fullAddress = "wappush=" + clientAddress + "/type=IPV4@" + ppgAddress;
      try
      {
        // getByName also accepts a host name and resolves it, so this check may do a DNS lookup.
        InetAddress.getByName(ipAddress);
      }
      catch (Exception e)
      {
        throw new DtdException(DtdException.IP_ADDRESS, this.fullAddress);
      }
      type = IPV4_ADDRESS;
    }
    else if (fullAddress.equalsIgnoreCase("ipv6"))
      throw new DtdException(DtdException.IPV6_ADDRESS, this.fullAddress);
    else
      throw new DtdException(DtdException.ADDRESS_TYPE, this.fullAddress);
  }

  /**
   * Runs the parsing constructor on the stored address, so type and the derived addresses are
   * recomputed. Reads must follow the exact field order of encode(DataOutputStream).
   */
  ClientAddress(DataInputStream dis, int version) throws Exception
  {
    this(dis.readUTF());
    timestamp = dis.readLong();
    status = dis.readInt();
    network = dis.readInt();
    bearer = dis.readInt();
    deliveryMethod = dis.readInt();
    delayedWspKey = dis.readUTF();
    delayedSmsKey = dis.readUTF();
    int nb = dis.readInt();
    String pendingSmsId;
    for (int i = 0; i < nb; i++)
    {
      pendingSmsId = dis.readUTF();
      pendingSms.add(pendingSmsId);
    }
    // The flag and SMS address exist only in IPv4 records; a PLMN SMS address comes from parsing.
    if ((type == IPV4_ADDRESS) && dis.readBoolean())
      smsAddress = dis.readUTF();
    // read the content, if any
    int contentLen = dis.readInt();
    // A length of 0 means the record has no content.
    if (contentLen > 0)
    {
      byte[] contentBytes = new byte[contentLen];
      dis.readFully(contentBytes);
      content = new Multipart.Part(contentBytes, 0, contentBytes.length);
    }
    // Records with a version below INTERNAL_V2 hold no channel field; encode always writes one.
    if (version >= PushMessage.INTERNAL_V2)
     smsChannel = dis.readUTF();
  }

  void encode(DataOutputStream dos) throws Exception
  {
    dos.writeUTF(fullAddress);
    dos.writeLong(timestamp);
    dos.writeInt(status);
    dos.writeInt(network);
    dos.writeInt(bearer);
    dos.writeInt(deliveryMethod);
    dos.writeUTF(delayedWspKey);
    dos.writeUTF(delayedSmsKey);
    dos.writeInt(pendingSms.size());
    for (int i = 0; i < pendingSms.size(); i++)
      dos.writeUTF((String)pendingSms.get(i));
    if (type == IPV4_ADDRESS)
    {
      if (smsAddress == null)
        dos.writeBoolean(false);
      else
      {
        dos.writeBoolean(true);
        dos.writeUTF(smsAddress);
      }
    }
    // write the content, if any
    if (content != null)
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      content.write(baos);
      byte[] contentBytes = baos.toByteArray();
      dos.writeInt(contentBytes.length);
      dos.write(contentBytes);
    }
    else
      dos.writeInt(0);
    // A null channel is stored as "", so it decodes as "", not null.
    if (smsChannel == null)
     dos.writeUTF("");
    else
     dos.writeUTF(smsChannel);
  }

  /**
   * This form carries no content and no channel. Content follows separately and is read by
   * readContent after this constructor.
   */
  ClientAddress(ObjectInputStream ois) throws Exception
  {
    this(ois.readUTF());
    timestamp = ois.readLong();
    status = ois.readInt();
    network = ois.readInt();
    bearer = ois.readInt();
    deliveryMethod = ois.readInt();
    delayedWspKey = ois.readUTF();
    delayedSmsKey = ois.readUTF();
    int nb = ois.readInt();
    String pendingSmsId;
    for (int i = 0; i < nb; i++)
    {
      pendingSmsId = ois.readUTF();
      pendingSms.add(pendingSmsId);
    }
    if (type == IPV4_ADDRESS)
      smsAddress = (String)ois.readObject();
  }

  void readContent(ObjectInputStream ois) throws Exception
  {
    // If the length cannot be read, content stays null, so records written without encodeContent
    // still load.
    int contentLen = 0;
    try
    {
      contentLen = ois.readInt();
    }
    catch (Exception e)
    {
      // content length absent: nothing to read
      return;
    }
    if (contentLen > 0)
    {
      byte[] contentBytes = new byte[contentLen];
      ois.readFully(contentBytes);
      content = new Multipart.Part(contentBytes, 0, contentBytes.length);
    }
  }

  void encode(ObjectOutputStream oos) throws Exception
  {
    oos.writeUTF(fullAddress);
    oos.writeLong(timestamp);
    oos.writeInt(status);
    oos.writeInt(network);
    oos.writeInt(bearer);
    oos.writeInt(deliveryMethod);
    oos.writeUTF(delayedWspKey);
    oos.writeUTF(delayedSmsKey);
    oos.writeInt(pendingSms.size());
    for (int i = 0; i < pendingSms.size(); i++)
      oos.writeUTF((String)pendingSms.get(i));
    oos.flush();
    if (type == IPV4_ADDRESS)
      oos.writeObject(smsAddress);
  }

  /**
   * Must be called after encode(ObjectOutputStream), matching the order in which readContent is
   * called.
   */
  void encodeContent(ObjectOutputStream oos) throws Exception
  {
    // write the content, if any
    if (content != null)
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      content.write(baos);
      byte[] contentBytes = baos.toByteArray();
      oos.writeInt(contentBytes.length);
      oos.write(contentBytes);
    }
    else
      oos.writeInt(0);
  }

  /**
   * Set the local country code for CLID-type addresses (e.g. "FR" for France)
   * @param localCountryCode the 2-letters code identifying the local country
   */
  public static void setLocalCountryCode(String localCountryCode)
  {
    ClientAddress.localCountryCode = localCountryCode;
  }

  /**
   * Get the local country code used in CLID-style addresses.
   * @return the 2-letters local country code
   */
  public static String getLocalCountryCode()
  {
    return localCountryCode;
  }

  /**
   * Get a full client address.
   * @return the full client address as it appears in a PAP request
   */
  public String getFullAddress()
  {
    return fullAddress;
  }

  /**
   * Get the type of this client address.
   * @return the type of this client address
   */
  public int getType()
  {
    return type;
  }

  /**
   * Get the string name of the type of this client address.
   * @return the string type of this client address, as retrieved from the PAP request
   */
  public String getTypeString()
  {
    // Only CLID or IPV4 can be returned, because the constructor throws for every other type.
    return typeStrings[type];
  }

  /**
   * Get the SMS address of the client for this PAP request.
   * @see #setSmsAddress(String)
   * @return The SMS address for this client
   */
  public String getSmsAddress()
  {
    return smsAddress;
  }

  /**
   * Set the SMS address of the client for this PAP request.
   * @param smsAddress The SMS address for this PAP request
   */
  public void setSmsAddress(String smsAddress)
  {
    this.smsAddress = smsAddress;
  }

  /**
   * Get the client's IP address. This is only relevant for clients whose client address was an IPv4 address.
   * @return The client's IP address, or null if the client's address was not IP
   */
  public String getIpAddress()
  {
    // Null for PLMN addresses.
    return ipAddress;
  }

  /**
   * Get the SES address for this client. This is either given after a dash in the client address,
   * or is the client's E.164 number for PLMN addresses without a dash.
   * @return The SES for this client
   */
  public String getSesAddress()
  {
    // Null for an IPv4 address given without a dash.
    return sesAddress;
  }

  /**
   * Get the local PPG number. The value is directly taken from the PAP request.
   * @return The local PPG number
   */
  public String getPpgAddress()
  {
    return ppgAddress;
  }

  /**
   * Get the client identifyer in it's raw form.
   * @return The client identifyer
   */
  public String getClientAddress()
  {
    return clientAddress;
  }

  /**
   * Indicate that this client is being handled, and the current time as the current handling time
   */
  public void setTimestamp()
  {
    this.timestamp = System.currentTimeMillis();
  }

  /**
   * Get the latest timestamp when this client was requested a push. This can be used to detect how long ago
   * a client was last requested to receive a push.
   */
  public long getTimestamp()
  {
    return timestamp;
  }

  /**
   * Set this push request's current emission status. By default, this value is set to DTDUtils.INITIAL.
   * @param status The status code to set for this client.
   */
  public void setStatus(int status)
  {
    this.status = status;
  }

  /**
   * Get this client's emission status.
   * @return The client's emission status
   */
  public int getStatus()
  {
    return status;
  }

  /**
   * Set this client's network mark.
   * @param network The network mark for the client
   */
  public void setNetwork(int network)
  {
    this.network = network;
  }

  /**
   * Get the network mark for the client
   * @return the network mark for the client
   */
  public int getNetwork()
  {
    return network;
  }

  /**
   * Set the bearer mark  to the client
   * @param bearer The new bearer mark to use for this client
   */
  public void setBearer(int bearer)
  {
    this.bearer = bearer;
  }

  /**
   * Get the bearer mark for the client
   * @return the bearer mark for the client
   */
  public int getBearer()
  {
    return bearer;
  }

  /**
   * Set the delivery method to use for this client.
   * @param dm The delivery method to use for this client
   */
  public void setDeliveryMethod(int dm)
  {
    deliveryMethod = dm;
  }

  /**
   * Get the delivery method for this client.
   * @return The delivery method for this client
   */
  public int getDeliveryMethod()
  {
    return deliveryMethod;
  }

  /**
   * Set the key to use for a delayed WSP connection.
   * @param key The key for the WSP connection
   */
  public void setDelayedWspKey(String key)
  {
    delayedWspKey = key;
  }

  /**
   * Get the current value set for the key to be used in WSP connections
   * @return the currently set value for the WSP key
   */
  public String getDelayedWspKey()
  {
    return delayedWspKey;
  }
  
  /**
   * Set the key to use for the PPG where delayed SMS requests should be forwarded to.
   * @param key The key for the peer PPG
   */
  public void setDelayedSmsKey(String key)
  {
    delayedSmsKey = key;
  }
  
  /**
   * Get the current value set for the key to be used for forwarding SMS requests to a peer PPG
   * @return the currently set value for the SMS key
   */
  public String getDelayedSmsKey()
  {
    return delayedSmsKey;
  }

  /**
   * Add the ID of a pending SMS for this client.
   * @param smsId The ID of a pending SMS for this client
   */
  public void addPendingSmsId(String smsId)
  {
    pendingSms.add(smsId);
  }

  /**
   * Get the current amount of pending SMS ids for this client.
   * @return The amount of SMS ids to be sent to this client
   */
  public int getPendingSmsCount()
  {
    return pendingSms.size();
  }

  /**
   * Get the array of pending SMS IDs for this client. The returned array can be safely modified, and will not affect
   * the client's ids list.
   * @return The list of SMS ids currently stored to be sent to this client
   */
  public String[] getPendingSmsIds()
  {
    String[] res = new String[pendingSms.size()];
    // A fresh array each call; the strings in it are the same instances held in the list.
    return (String[])pendingSms.toArray(res);
  }

  /**
   * Remove the given smsId from this client's batch of SMS ids.
   * @param smsId The id of the SMS to remove
   * @return The amount of SMS still pending for this client, or -1 if the id wasn't in the list.
   */
  public int removePendingSmsId(String smsId)
  {
    // Removes only the first match. Duplicate IDs are allowed, so after adding "a" twice and
    // removing it once, the count is 1.
    int index = pendingSms.indexOf(smsId);
    if (index == -1)
      return -1;
    pendingSms.remove(index);
    return pendingSms.size();
  }
  
  void setContent(Multipart.Part content)
  {
    this.content = content;
  }
  
  Multipart.Part getContent()
  {
    return content;
  }
  
  /**
  * Get the sms channel that should be used for this client.
  * @return The sms channel to send the pushes to this client through.
  */
  public String getSmsChannel()
  {
   return smsChannel;
  }

 /**
  * Set the sms channel that should be used for this client.
  * @param smsChannel The sms channel to send the pushes to this client through.
  */
  public void setSmsChannel(String smsChannel)
  {
   this.smsChannel = smsChannel;
  }

}
