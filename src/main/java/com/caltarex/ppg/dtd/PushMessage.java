/*
 * Holds one push request and its per-recipient state, and moves it between three forms: a parsed
 * PAP bean, a compact binary record and regenerated PAP XML. init fills the fields from the bean
 * and rejects bad timing or quality-of-service settings. toByteArray writes the fields in a fixed
 * order, and loadFrom and loadFromOldByteArray must read them back in that same order. The status
 * field also decides whether the content travels as raw MIME bytes or as an encoded
 * PushContentReplacer. getContent returns per-address content when set and otherwise the shared
 * original content.
 */
package com.caltarex.ppg.dtd;

import alcatel.tess.hometop.gateways.utils.Multipart;

import com.caltarex.ppg.pap.PAPParser;
import com.caltarex.ppg.pap.beans.PAPBean;
import com.caltarex.ppg.pap.beans.PAPPushMsg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * A mutable holder with no validation in its setters. Fields are normally filled either by init on
 * a fresh instance or by one of the load methods, and then adjusted through setters as delivery
 * goes on.
 */
public class PushMessage implements PushDescriptor {

  /**
   * Copies and checks the PAP fields in a fixed order, throwing DtdException at the first rule
   * broken, so a failure can leave the object partly filled. mDeliverWindow is in seconds and is
   * used only when the request gives no deliver-before timestamp. Addresses and attributes are
   * appended to the existing collections, so init is meant for a new instance.
   */
  public void init(PAPBean mBean, int mDeliverWindow) throws DtdException {
    PAPPushMsg bean = (PAPPushMsg) mBean;
    status = DTDUtils.INITIAL;
    pushId = bean.getString("push-id");
    papVersion = bean.getVersion();
    replacePushId = bean.getString("replace-push-id");
    // A missing replace-push-id becomes an empty string, which keeps toByteArray's writeUTF from
    // receiving null. A present one is refused when the PAP version is 1.0.
    if (replacePushId == null)
      replacePushId = "";
    else if (papVersion == DTDUtils.PAP_1_0)
      throw new DtdException(DtdException.INV_REPLACE_10, "replace-push-id=" + replacePushId);
    String replaceMethodString = bean.getString("replace-method");
    replaceMethod = DTDUtils.getReplaceMethod(replaceMethodString);
    // Read once, so every timing check below compares against the same instant, and the value is
    // also stored as the reception date.
    receivedTime = System.currentTimeMillis();
    String deliverAfterTimestampString = bean.getString("deliver-after-timestamp");
    // A deliver-after that is absent or in the past becomes the reception time. For example, a
    // timestamp one hour before reception is clamped up to receivedTime.
    deliverAfterTimestamp = (deliverAfterTimestampString == null ? receivedTime : DTDUtils.decodeTimestamp(deliverAfterTimestampString));
    if (deliverAfterTimestamp < receivedTime) {
      deliverAfterTimestamp = receivedTime;
    }
    String deliverBeforeTimestampString = bean.getString("deliver-before-timestamp");
    // Without deliver-before, the deadline is deliver-after plus the window converted to
    // milliseconds. With receivedTime T, no deliver-after and a 600-second window, the deadline is
    // T + 600000.
    deliverBeforeTimestamp = (deliverBeforeTimestampString == null ? deliverAfterTimestamp + (mDeliverWindow * 1000) : DTDUtils.decodeTimestamp(deliverBeforeTimestampString));
    // Checked against receivedTime, not against the clamped deliver-after value, so an already
    // expired deadline is reported as ALREADY_EXPIRED rather than AFTER_BEFORE.
    if (deliverBeforeTimestamp < receivedTime) {
      throw new DtdException(DtdException.ALREADY_EXPIRED, DTDUtils.getTimestamp(deliverBeforeTimestamp));
    }
    // Reached only when the deadline is not in the past. It still fails when the requested start
    // is later than the deadline, for example deliver-after T+10 min with deliver-before T+5 min.
    if (deliverAfterTimestamp > deliverBeforeTimestamp) {
      throw new DtdException(DtdException.AFTER_BEFORE, DTDUtils.getTimestamp(deliverAfterTimestamp) + " > " + DTDUtils.getTimestamp(deliverBeforeTimestamp));
    }
    sourceReference = bean.getString("source-reference");
    if (sourceReference == null)
      sourceReference = "";
    ppgNotifyRequestedTo = bean.getString("ppg-notify-requested-to");
    if (ppgNotifyRequestedTo == null)
      ppgNotifyRequestedTo = "";
    // Keeps the first address with each distinct getClientAddress value and drops later
    // duplicates. Each new address is compared against every address kept so far, so the cost
    // grows with the square of the address count.
    ArrayList list = bean.getList("address");
    for (int i = 0; i < list.size(); i++) {
      PAPBean addressBean = (PAPBean) list.get(i);
      ClientAddress address = new ClientAddress(addressBean.getString("address-value"));
      boolean uniqueAddress = true;
      for (Enumeration e = addresses.elements(); e.hasMoreElements();) {
        ClientAddress currentAddress = (ClientAddress) e.nextElement();
        if (currentAddress.getClientAddress().equals(address.getClientAddress())) {
          uniqueAddress = false;
          break;
        }
      }
      if (uniqueAddress) {
        addresses.add(address);
      }
    }
    // When the quality-of-service element is absent, priority, delivery method, network and bearer
    // keep their field defaults and both required flags stay false, so neither check below can
    // throw.
    String networkString = null;
    String bearerString = null;
    PAPBean qosBean = bean.getBean("quality-of-service");
    if (qosBean != null) {
      String priorityString = qosBean.getString("priority");
      priority = DTDUtils.getPriority(priorityString);
      String deliveryMethodString = qosBean.getString("delivery-method");
      deliveryMethod = DTDUtils.getDeliveryMethod(deliveryMethodString);
      networkString = qosBean.getString("network");
      networkRequired = qosBean.getBoolean("network-required");
      bearerString = qosBean.getString("bearer");
      bearerRequired = qosBean.getBoolean("bearer-required");
    }
    // A required flag with no matching value is refused before any code conversion takes place.
    if ((networkString == null) && (networkRequired))
      throw new DtdException(DtdException.NO_REQUIRED_NETWORK, "network");

    if ((bearerString == null) && (bearerRequired))
      throw new DtdException(DtdException.NO_REQUIRED_BEARER, "bearer");

    if (networkString != null) {
      network = DTDUtils.getNetworkCode(networkString);
    }
    if (bearerString != null) {
      bearer = DTDUtils.getBearerCode(bearerString);
    }
    // Receives the converted codes, or the ANY defaults for whichever of network or bearer was not
    // given.
    DTDUtils.isNetworkBearerValid(network, bearer);
    // Each element the parser did not recognise is stored as a custom attribute, using the "value"
    // of its sub-bean. If a name repeats, the later value overwrites the earlier one. These
    // attributes are serialized and also echoed back as elements by getControl.
    for (Enumeration e = bean.getUnknownFieldNames(); e.hasMoreElements();) {
      String name = (String) e.nextElement();
      String value = bean.getBean(name).getString("value");
      setAttribute(name, value);
    }
  }

  /**
   * Wraps the bytes and delegates to loadFrom. The stream is closed even when decoding fails.
   */
  public void loadFromByteArray(byte[] mPush) throws Exception {
    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(mPush));
    try {
      loadFrom(stream);
    } finally {
      stream.close();
    }
  }

  /**
   * Reads the same field sequence as loadFrom, with two differences. It sets the local country
   * code before the addresses are decoded, and it always reads the content as a length-prefixed
   * MIME block, whatever the status.
   */
  public void loadFromOldByteArray(byte[] mPush) throws Exception {
    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(mPush));
    try {
      status = stream.readInt();
      // The status must be a valid index into DTDUtils.errorCodes, from 0 to length - 1; anything
      // else aborts the load.
      if ((status < 0) || (status > DTDUtils.errorCodes.length - 1))
        throw new IOException("Bad status code: " + status);
      transactionId = stream.readInt();
      authenticated = stream.readBoolean();
      pushId = stream.readUTF();
      // A negative value here is the internal format marker, not a PAP version. It is passed to
      // each ClientAddress as its decoding state, and the real PAP version follows. A non-negative
      // value is the PAP version itself, and the state stays -1.
      int version = stream.readInt();
      int state = -1;
      if (version < 0) {
        state = version;
        papVersion = stream.readInt();
      } else {
        papVersion = version;
      }
      replacePushId = stream.readUTF();
      replaceMethod = stream.readInt();
      receivedTime = stream.readLong();
      deliverBeforeTimestamp = stream.readLong();
      deliverAfterTimestamp = stream.readLong();
      sourceReference = stream.readUTF();
      ppgNotifyRequestedTo = stream.readUTF();
      priority = stream.readInt();
      deliveryMethod = stream.readInt();
      network = stream.readInt();
      networkRequired = stream.readBoolean();
      bearer = stream.readInt();
      bearerRequired = stream.readBoolean();
      int numAttributes = stream.readInt();
      for (int i = 0; i < numAttributes; i++) {
        String key = stream.readUTF();
        String value = stream.readUTF();
        attributes.setProperty(key, value);
      }
      initiatorAddress = stream.readUTF();
      initiatorName = stream.readUTF();
      ClientAddress.setLocalCountryCode("CN");
      addresses.clear();
      int numAddresses = stream.readInt();
      for (int i = 0; i < numAddresses; i++)
        addresses.add(new ClientAddress(stream, state));
      content = null;
      int contentLength = stream.readInt();
      // A length of 0 means no content. In that case content stays null and the replacer keeps
      // whatever value it had before.
      if (contentLength != 0) {
        byte[] mimeContent = new byte[contentLength];
        stream.read(mimeContent, 0, contentLength);
        content = new Multipart.Part(mimeContent, 0, contentLength);
        pushContentReplacer = new PushContentReplacer(content);
      }
    } finally {
      stream.close();
    }
  }

  /**
   * Reads the record written by toByteArray, field for field in the same order, so any change to
   * one method must be made in the other.
   */
  public void loadFrom(DataInputStream stream) throws Exception {
    status = stream.readInt();
    if ((status < 0) || (status > DTDUtils.errorCodes.length - 1))
      throw new IOException("Bad status code: " + status);
    transactionId = stream.readInt();
    authenticated = stream.readBoolean();
    pushId = stream.readUTF();
    int version = stream.readInt();
    int state = -1;
    // toByteArray always writes INTERNAL_V2 (-2), so records it produces take this branch with
    // state -2. Records that begin with a non-negative value here are treated as having no marker.
    if (version < 0) {
      state = version;
      papVersion = stream.readInt();
    } else {
      papVersion = version;
    }
    replacePushId = stream.readUTF();
    replaceMethod = stream.readInt();
    receivedTime = stream.readLong();
    deliverBeforeTimestamp = stream.readLong();
    deliverAfterTimestamp = stream.readLong();
    sourceReference = stream.readUTF();
    ppgNotifyRequestedTo = stream.readUTF();
    priority = stream.readInt();
    deliveryMethod = stream.readInt();
    network = stream.readInt();
    networkRequired = stream.readBoolean();
    bearer = stream.readInt();
    bearerRequired = stream.readBoolean();
    // Attributes are added with setProperty and the map is not cleared first, so loading into an
    // instance that already has attributes merges the two sets, while addresses are cleared below.
    int numAttributes = stream.readInt();
    for (int i = 0; i < numAttributes; i++) {
      String key = stream.readUTF();
      String value = stream.readUTF();
      attributes.setProperty(key, value);
    }
    initiatorAddress = stream.readUTF();
    initiatorName = stream.readUTF();
    addresses.clear();
    int numAddresses = stream.readInt();
    for (int i = 0; i < numAddresses; i++)
      addresses.add(new ClientAddress(stream, state));
    // Must mirror the branch in toByteArray. Only status DELAYED stores the raw MIME part as a
    // length-prefixed byte block; every other status stores an encoded PushContentReplacer.
    if (status != DTDUtils.DELAYED) {
      pushContentReplacer = new PushContentReplacer(stream);
    } else {
      content = null;
      int contentLength = stream.readInt();
      // readFully blocks until exactly contentLength bytes have been read, or throws at end of
      // stream.
      if (contentLength != 0) {
        byte[] mimeContent = new byte[contentLength];
        stream.readFully(mimeContent, 0, contentLength);
        content = new Multipart.Part(mimeContent, 0, contentLength);
        pushContentReplacer = new PushContentReplacer(content);
      }
    }
  }

  /**
   * Serializes every field into the binary record read by loadFrom. writeUTF rejects null and
   * strings whose encoded form is longer than 65535 bytes, so every string field, pushId and the
   * initiator fields included, must be non-null first. init and the field defaults cover most of
   * these, but not pushId.
   */
  public byte[] toByteArray() throws Exception {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(byteArrayOutputStream);
    stream.writeInt(status);
    stream.writeInt(transactionId);
    stream.writeBoolean(authenticated);
    stream.writeUTF(pushId);
    // The negative marker tells the loader that the PAP version comes next and gives ClientAddress
    // its decoding state.
    stream.writeInt(INTERNAL_V2);
    stream.writeInt(papVersion);
    stream.writeUTF(replacePushId);
    stream.writeInt(replaceMethod);
    stream.writeLong(receivedTime);
    stream.writeLong(deliverBeforeTimestamp);
    stream.writeLong(deliverAfterTimestamp);
    stream.writeUTF(sourceReference);
    stream.writeUTF(ppgNotifyRequestedTo);
    stream.writeInt(priority);
    stream.writeInt(deliveryMethod);
    stream.writeInt(network);
    stream.writeBoolean(networkRequired);
    stream.writeInt(bearer);
    stream.writeBoolean(bearerRequired);
    // The count is written before the pairs so the loader knows how many key/value reads to do.
    stream.writeInt(getAttributeCount());
    for (Enumeration e = getAttributeNames(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      String value = getAttribute(key);
      stream.writeUTF(key);
      stream.writeUTF(value);
    }
    stream.writeUTF(initiatorAddress);
    stream.writeUTF(initiatorName);
    stream.writeInt(addresses.size());
    // Each address encodes itself. The loader rebuilds it with the ClientAddress(stream, state)
    // constructor, so both sides must agree on its layout.
    for (int i = 0; i < addresses.size(); i++) {
      ((ClientAddress) addresses.elementAt(i)).encode(stream);
    }
    // Must match the branch in loadFrom. For any status but DELAYED a replacer is always written, using
    // an empty one when none is set, so loadFrom can always decode one. Status DELAYED writes the
    // content length and bytes, or a single 0 when there is no content.
    if (status != DTDUtils.DELAYED) {
      if (pushContentReplacer != null)
        pushContentReplacer.encode(stream);
      else
        new PushContentReplacer().encode(stream);
    } else {
      // The MIME part is first written to a temporary buffer so its length is known and can be
      // written ahead of the bytes.
      if (content != null) {
        ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
        content.write(contentStream);
        byte[] mimeContent = contentStream.toByteArray();
        stream.writeInt(mimeContent.length);
        stream.write(mimeContent, 0, mimeContent.length);
      } else {
        stream.writeInt(0);
      }
    }
    stream.close();
    // Closing the data stream also flushes it, so the byte array is taken only after close.
    return byteArrayOutputStream.toByteArray();
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int mErrorCode) {
    status = mErrorCode;
  }

  public int getTransactionId() {
    return transactionId;
  }

  public void setTransactionId(int mTransId) {
    transactionId = mTransId;
  }

  public boolean getAuthenticated() {
    return authenticated;
  }

  public void setAuthenticated(boolean mAuthenticated) {
    authenticated = mAuthenticated;
  }

  public String getInitiatorAddress() {
    return initiatorAddress;
  }

  public void setInitiatorAddress(String mInitiatorAddress) {
    initiatorAddress = mInitiatorAddress;
  }

  public String getPushId() {
    return pushId;
  }

  public int getPapVersion() {
    return papVersion;
  }

  public String getReplacePushId() {
    return replacePushId;
  }

  public int getReplaceMethod() {
    return replaceMethod;
  }

  public long getReceivedTime() {
    return receivedTime;
  }

  public long getDeliverBeforeTimestamp() {
    return deliverBeforeTimestamp;
  }

  public long getDeliverAfterTimestamp() {
    return deliverAfterTimestamp;
  }

  public void setDeliverAfterTimestamp(long mDeliverAfterTimestamp) {
    deliverAfterTimestamp = mDeliverAfterTimestamp;
  }

  public String getSourceReference() {
    return sourceReference;
  }

  public String getSourceAddr() {
    // Trims the source reference and removes a leading "tel:" scheme, so "  tel:+123 " becomes
    // "+123". It returns null when the reference is null or blank.
    if ((sourceReference == null) || (sourceReference.trim().length() == 0)) {
      return null;
    }
    String s = sourceReference.trim();
    if (s.startsWith("tel:")) {
      s = s.substring("tel:".length());
    }
    return s;
  }

  public String getPpgNotifyRequestedTo() {
    return ppgNotifyRequestedTo;
  }

  public void setPpgNotifyRequestedTo(String mPpgNotifyRequestedTo) {
    ppgNotifyRequestedTo = mPpgNotifyRequestedTo;
  }

  public Vector getAddresses() {
    return addresses;
  }

  public int getClientAddressIndex(String mAddress) {
    // Finds the first address whose getClientAddress equals mAddress. When none matches, the index
    // stays 0, the same result as a match in the first slot.
    int index = 0;
    for (int i = 0; i < getNumAddresses(); i++)
      if (getAddress(i).getClientAddress().equals(mAddress)) {
        index = i;
        break;
      }
    return index;
  }

  public int getNumAddresses() {
    return addresses.size();
  }

  public ClientAddress getAddress(int mIndex) {
    return (ClientAddress) addresses.elementAt(mIndex);
  }

  public int getPriority() {
    return priority;
  }

  public int getDeliveryMethod() {
    return deliveryMethod;
  }

  public void setDeliveryMethod(int mDeliveryMethod) {
    deliveryMethod = mDeliveryMethod;
  }

  public int getNetwork() {
    return network;
  }

  public void setNetwork(int mNetwork) {
    network = mNetwork;
  }

  public boolean getNetworkRequired() {
    return networkRequired;
  }

  public int getBearer() {
    return bearer;
  }

  public void setBearer(int mBearer) {
    bearer = mBearer;
  }

  public boolean getBearerRequired() {
    return bearerRequired;
  }

  /**
   * Returns the whole PAP document, but with information about a single address.
   */
  public String getControl(ClientAddress mClientAddress) {
    // Builds the same XML as getControl() but lists only mClientAddress, which does not need to be
    // in this message's address list. Quality of service comes from the message-level fields, not
    // from the address.
    StringBuffer buffer = new StringBuffer();
    buffer.append("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n");
    // The declared doctype is always PAP 1.0, whatever papVersion holds.
    buffer.append("<!DOCTYPE pap PUBLIC \"-//WAPFORUM//DTD PAP 1.0//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">\n");
    buffer.append("<pap>\n");
    buffer.append("<push-message push-id=\"" + escapeXml(getPushId()) + "\"\n");
    buffer.append("   source-reference=\"" + escapeXml(getSourceReference()) + "\"\n");
    // The attribute is written only when non-empty. init and its empty-string default turn an
    // absent value into "", which is then left out.
    if (!getPpgNotifyRequestedTo().equals("")) {
      buffer.append("   ppg-notify-requested-to=\"" + escapeXml(getPpgNotifyRequestedTo()) + "\"\n");
    }
    // Always written as true, whatever the original request asked for.
    buffer.append("   progress-notes-requested=\"true\">\n");
    buffer.append("<address address-value=\"" + escapeXml(mClientAddress.getFullAddress()) + "\"/>\n");
    buffer.append("<quality-of-service\n");
    buffer.append("   priority=\"" + DTDUtils.getPriorityString(getPriority()) + "\"\n");
    buffer.append("   delivery-method=\"" + DTDUtils.getDeliveryMethodString(getDeliveryMethod()) + "\"\n");
    buffer.append("   network=\"" + DTDUtils.getNetworkString(getNetwork()) + "\"\n");
    buffer.append("   network-required=\"" + getNetworkRequired() + "\"\n");
    buffer.append("   bearer=\"" + DTDUtils.getBearerString(getBearer()) + "\"\n");
    buffer.append("   bearer-required=\"" + getBearerRequired() + "\">\n");
    buffer.append("</quality-of-service>\n");
    for (Enumeration e = getAttributeNames(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      String value = getAttribute(key);
      // The attribute name is used as the element name without escaping; only the value is
      // escaped.
      buffer.append("<" + key + ">" + escapeXml(value) + "</" + key + ">\n");
    }
    buffer.append("</push-message>\n");
    buffer.append("</pap>\n");
    return buffer.toString();
  }

  /**
   * Regenerates a PAP document from the current fields, with one address element for each stored
   * address in list order. main compares this output before and after a binary round trip to check
   * that the fields survive it.
   */
  public String getControl() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n");
    buffer.append("<!DOCTYPE pap PUBLIC \"-//WAPFORUM//DTD PAP 1.0//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">\n");
    buffer.append("<pap>\n");
    buffer.append("<push-message push-id=\"" + escapeXml(getPushId()) + "\"\n");
    buffer.append("   source-reference=\"" + escapeXml(getSourceReference()) + "\"\n");
    if (!getPpgNotifyRequestedTo().equals("")) {
      buffer.append("   ppg-notify-requested-to=\"" + escapeXml(getPpgNotifyRequestedTo()) + "\"\n");
    }
    buffer.append("   progress-notes-requested=\"true\">\n");
    for (int i = 0; i < getNumAddresses(); i++) {
      ClientAddress address = getAddress(i);
      buffer.append("<address address-value=\"" + escapeXml(address.getFullAddress()) + "\"/>\n");
    }
    buffer.append("<quality-of-service\n");
    buffer.append("   priority=\"" + DTDUtils.getPriorityString(getPriority()) + "\"\n");
    buffer.append("   delivery-method=\"" + DTDUtils.getDeliveryMethodString(getDeliveryMethod()) + "\"\n");
    buffer.append("   network=\"" + DTDUtils.getNetworkString(getNetwork()) + "\"\n");
    buffer.append("   network-required=\"" + getNetworkRequired() + "\"\n");
    buffer.append("   bearer=\"" + DTDUtils.getBearerString(getBearer()) + "\"\n");
    buffer.append("   bearer-required=\"" + getBearerRequired() + "\">\n");
    buffer.append("</quality-of-service>\n");
    for (Enumeration e = getAttributeNames(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      String value = getAttribute(key);
      buffer.append("<" + key + ">" + escapeXml(value) + "</" + key + ">\n");
    }
    buffer.append("</push-message>\n");
    buffer.append("</pap>\n");
    return buffer.toString();
  }

  /**
   * Replaces the five XML special characters with entities, so a<b & "c" becomes a&lt;b &amp;
   * &quot;c&quot;. Null is returned unchanged, and string concatenation then prints it as "null".
   */
  private static String escapeXml(String s) {
    if (s == null) {
      return s;
    }
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case '&': sb.append("&amp;"); break;
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '"': sb.append("&quot;"); break;
      case '\'': sb.append("&apos;"); break;
      default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Sets the push content that was uploaded.
   * 
   * @param mOriginalContent
   *          the MIME part that contains the content
   */
  public void setOriginalContent(Multipart.Part mOriginalContent) {
    content = mOriginalContent;
    // The replacer is rebuilt from the new content, so it always follows the most recent original
    // content. setPushContentReplacer can later override it.
    pushContentReplacer = new PushContentReplacer(content);
  }

  /**
   * Gets the push content that was uploaded.
   * 
   * @return the MIME part that contains the content
   */
  public Multipart.Part getOriginalContent() {
    return content;
  }

  /**
   * Gets the push content for a given destination.
   * 
   * @param mIndex
   *          the addressee index
   * @return a MIME part that contains the push content to send for the given
   *         addressee, or the original content if none has been set for this
   *         addressee
   */
  public Multipart.Part getContent(int mIndex) {
    // A per-address override set through setContent wins. Otherwise every address shares the one
    // original part.
    Multipart.Part content = getAddress(mIndex).getContent();
    if (content == null) {
      content = getOriginalContent();
    }
    return content;
  }

  /**
   * Gets the push content for a given destination.
   * 
   * @param mClientAddress
   *          the client address for this addressee
   * @return a MIME part that contains the push content to send for the given
   *         addressee, or the original content if none has been set for this
   *         addressee
   */
  public Multipart.Part getContent(ClientAddress mClientAddress) {
    Multipart.Part content = mClientAddress.getContent();
    if (content == null) {
      content = getOriginalContent();
    }
    return content;
  }

  /**
   * Sets the required content for this addressee.
   * 
   * @param mIndex
   *          the addressee index
   * @param mContent
   *          the MIME part that contains the content
   */
  public void setContent(int mIndex, Multipart.Part mContent) {
    // Index-based form, so an out-of-range index fails inside the Vector lookup before any content
    // is set.
    setContent(getAddress(mIndex), mContent);
  }

  /**
   * Sets the required content for this addressee.
   * 
   * @param mClientAddress
   *          the client address for this addressee
   * @param mContent
   *          the MIME part that contains the content
   */
  public void setContent(ClientAddress mClientAddress, Multipart.Part mContent) {
    // The override is stored on the ClientAddress itself. That is why getContent looks it up on
    // the address and not in a map held here.
    mClientAddress.setContent(mContent);
  }

  public StringBuffer dump(String mTitle) {
    StringBuffer buffer = new StringBuffer();
    buffer.append(mTitle + "\n");
    buffer.append("    Date:                      " + new Date(receivedTime) + "\n");
    buffer.append("    Status:                    " + DTDUtils.getErrorString(status) + "\n");
    buffer.append("    Initiator authenticated:   " + authenticated + "\n");
    buffer.append("    Initiator address:   " + initiatorAddress + "\n");
    buffer.append("    Push id:                   " + pushId + "\n");
    // Packs the major version in the high 16 bits and the minor in the low 16, so 0x00010002 is
    // shown as "1.2".
    buffer.append("    PAP version:               " + (papVersion >> 16) + "." + (papVersion & 0xFFFF) + "\n");
    // Assumes replacePushId is not null, which init and both load methods guarantee.
    buffer.append("    Replace push id:           " + (replacePushId.equals("") ? "None" : replacePushId) + "\n");
    buffer.append("    Replace method:            " + DTDUtils.getReplaceString(replaceMethod) + "\n");
    buffer.append("    Deliver before:            " + new Date(deliverBeforeTimestamp) + "\n");
    buffer.append("    Deliver after:             " + new Date(deliverAfterTimestamp) + "\n");
    // Shows the raw reference followed by the getSourceAddr form, for example "tel:+123(+123)", or
    // "(null)" when the reference is blank.
    buffer.append("    Source reference:          " + sourceReference + "(" + getSourceAddr() + ")\n");
    buffer.append("    Notify requested to:       " + ppgNotifyRequestedTo + "\n");
    for (int i = 0; i < addresses.size(); i++) {
      ClientAddress address = (ClientAddress) addresses.elementAt(i);
      buffer.append("    Client address:            " + address.getFullAddress() + "\n");
      buffer.append("                               Status:             " + DTDUtils.getErrorString(address.getStatus()) + "\n");
      buffer.append("                               Address type:       " + address.getTypeString() + "\n");
      buffer.append("                               SMS address:        " + address.getSmsAddress() + "\n");
      buffer.append("                               WSP/HTTP address:   " + address.getSesAddress() + "\n");
      buffer.append("                               PPG address:        " + address.getPpgAddress() + "\n");
      buffer.append("                               Network:            " + DTDUtils.getNetworkString(address.getNetwork()) + "\n");
      buffer.append("                               Bearer:             " + DTDUtils.getBearerString(address.getBearer()) + "\n");
      buffer.append("                               Delivery method:    " + DTDUtils.getDeliveryMethodString(address.getDeliveryMethod()) + "\n");
      // The event date is the address's own timestamp and may differ from the message's reception
      // date shown above.
      buffer.append("                               Event date:         " + new Date(address.getTimestamp()) + "\n");
    }
    buffer.append("    Prioriry:                  " + DTDUtils.getPriorityString(priority) + "\n");
    buffer.append("    Delivery method:           " + DTDUtils.getDeliveryMethodString(deliveryMethod) + "\n");
    buffer.append("    Network:                   " + DTDUtils.getNetworkString(network) + "\n");
    buffer.append("    Network required:          " + networkRequired + "\n");
    buffer.append("    Bearer:                    " + DTDUtils.getBearerString(bearer) + "\n");
    buffer.append("    Bearer required:           " + bearerRequired + "\n");
    for (Enumeration e = getAttributeNames(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      String value = getAttribute(key);
      buffer.append("    " + key + ":             " + value + "\n");
    }
    if (content != null) {
      buffer.append("    Content part:          " + content.toString() + "\n");
    }
    return buffer;
  }

  /**
   * Returns the number of custom attributes.
   * 
   * @return the number of custom attributes
   */
  public int getAttributeCount() {
    return attributes.size();
  }

  /**
   * Returns the list of attribute names.
   * 
   * @return a list of attribute names
   */
  public Enumeration getAttributeNames() {
    return attributes.propertyNames();
  }

  /**
   * Returns the value for an attribute.
   * 
   * @param mName
   *          the attribute name
   * @return the attribute value
   */
  public String getAttribute(String mName) {
    return attributes.getProperty(mName);
  }

  /**
   * Sets a custom attribute for this push.
   * 
   * @param mName
   *          the attribute name
   * @param mValue
   *          the attribute value
   * @return Overwritten value or null if none
   */
  public String setAttribute(String mName, String mValue) {
    // Properties.setProperty returns Object, so the previous value is cast back to String.
    return (String) attributes.setProperty(mName, mValue);
  }

  /**
   * Removes a custom attribute for this push.
   * 
   * @param mName
   *          attribute name
   * @return attribute value previously associated to this name, or null if no
   *         association
   */
  public String removeAttribute(String mName) {
    // Properties.remove returns Object, so the value is cast back to String.
    return (String) attributes.remove(mName);
  }

  /** Is bearer required */
  private boolean bearerRequired = false;

  /** Push content */
  private Multipart.Part content = null;

  /** Status code */
  private int status;

  /** Id for the transaction in the cluster world. */
  private int transactionId = -1;

  /** Is the sender authenticated */
  private boolean authenticated = false;

  /** Address of the initiator */
  private String initiatorAddress = "";

  /**
   * Name of the initiator. It is stored in the binary record next to initiatorAddress but is not
   * written into the generated PAP XML.
   */
  private String initiatorName = "";

  /** Push id */
  private String pushId;

  /** PAP version */
  private int papVersion;

  /** Replace push id */
  private String replacePushId;

  /** Replace method */
  private int replaceMethod;

  /** Date of reception in the GW */
  private long receivedTime;

  /** Deliver before */
  private long deliverBeforeTimestamp;

  /** Deliver after */
  private long deliverAfterTimestamp;

  /** Source reference */
  private String sourceReference;

  /** ppg-notify-requested-to URI */
  private String ppgNotifyRequestedTo;

  /** Vector of ClientAddress */
  private Vector addresses = new Vector();

  /** priority */
  private int priority = DTDUtils.PRI_MEDIUM;

  /** Delivery method */
  private int deliveryMethod = DTDUtils.DEL_NOT_SPECIFIED;

  /** Network */
  private int network = DTDUtils.NETWORK_ANY;

  /** Is network required */
  private boolean networkRequired = false;

  /** Default bearer */
  private int bearer = DTDUtils.BEARER_ANY;

  /** Replacer for the push content */
  private PushContentReplacer pushContentReplacer;

  /** Attributes */
  private Properties attributes = new Properties();

  /**
   * Negative format markers written in place of the PAP version. Loaders treat any negative value
   * read there as a marker.
   */
  static final int INTERNAL_V1 = -1;

  /**
   * Marker written by toByteArray; loadFrom passes it on to ClientAddress as the decoding state.
   */
  static final int INTERNAL_V2 = -2;

  /**
   * Parses a PAP file from the working directory, runs init with a 600-second delivery window,
   * serializes the result and loads it back. It then prints the XML from both objects and whether
   * they match.
   */
  public static void main(String[] mArgs) {
    try {
      FileInputStream fin = new FileInputStream("cmcc_push_message.xml");
      byte[] input = null;
      try {
        // available() on a file stream gives the remaining file size, so one read is expected to
        // fill the buffer.
        input = new byte[fin.available()];
        fin.read(input);
      } finally {
        fin.close();
      }
      // Set before parsing so that the addresses created by init use this country code.
      ClientAddress.setLocalCountryCode("CN");
      PAPBean papBean = new PAPParser().parse(input, 0, input.length);
      PushMessage pushMessage = new PushMessage();
      pushMessage.init(papBean, 600);
      String normalized = pushMessage.getControl();
      System.out.println(normalized);
      byte[] pushArray = pushMessage.toByteArray();
      PushMessage loadedPush = new PushMessage();
      loadedPush.loadFromByteArray(pushArray);
      String loadedControl = loadedPush.getControl();
      System.out.println(loadedControl);
      // True only when every field that getControl uses survives toByteArray and loadFromByteArray
      // unchanged.
      boolean matched = loadedControl.equals(normalized);
      System.out.println(matched);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public String getInitiatorName() {
    return initiatorName;
  }

  public void setInitiatorName(String mInitiatorName) {
    initiatorName = mInitiatorName;
  }

  public PushContentReplacer getPushContentReplacer() {
    // May be null until content has been set or loaded. toByteArray substitutes an empty replacer
    // in that case.
    return pushContentReplacer;
  }

  public void setPushContentReplacer(PushContentReplacer mPushContentReplacer) {
    // Replaces the replacer without touching the original content, so the two can describe
    // different payloads until setOriginalContent is called again.
    pushContentReplacer = mPushContentReplacer;
  }

}
