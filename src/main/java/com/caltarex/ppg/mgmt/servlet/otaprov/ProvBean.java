/*
 * Holds one terminal series' OTA provisioning settings and builds the push request that sends them
 * to a PPG. The fields are the key and description, the current and default XML document,
 * user-agent filters, PPG and notification URLs, current and default content types, and WSP
 * encoding. read and write move every field except code as a fixed sequence of UTF strings, which
 * is how records are stored and loaded. reset puts the working values back to their defaults,
 * copying xml from xmlDefault and contentType from contentTypeDefault. getPushRequest assembles a
 * two-part multipart body from these fields and uses BOUNDARY as the separator.
 */
package com.caltarex.ppg.mgmt.servlet.otaprov;

import com.caltarex.mgmt.servlet.ResponseBean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public class ProvBean implements ResponseBean {
  /**
   * Shared by every instance, so generatePushId locks on the class around each draw.
   */
  private static Random rnd = new Random();
    
  /**
   * Stays -1 until setCode is called, and read and write never touch it.
   */
  private int code = -1;
  private String key = "";
  private String desc = "";
  /**
   * The working document that getPushRequest sends. reset replaces it with xmlDefault.
   */
  private String xml = "";
  private String xmlDefault = "";
  private String userAgents = "";
  private String ppgUrl = "http://localhost:40004/ppg";
  private String ppgClids = "";
  private String ppgNotifUrl = "";
  private String contentType = "text/vnd.wap.connectivity-xml";
  private String contentTypeDefault = "text/vnd.wap.connectivity-xml";
  private String wspEncoding = "1.4";

  /**
   * The body is split on this value. getXmlBoundary returns it so the multipart Content-Type
   * header names the same boundary.
   */
  private static String BOUNDARY = "NxOtaProvBoundary";

  public ProvBean() {
    // When the constructor runs, xmlDefault is still "", so xml starts empty and contentType
    // starts as the built-in default type.
    reset();
  }

  public String getPageFile() {
    return Codes.UPDATE_PAGE;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /**
   * @return the desc.
   */
  public String getDesc() {
    return this.desc;
  }

  /**
   * @param desc
   *            the desc to set.
   */
  public void setDesc(String desc) {
    this.desc = desc;
  }

  /**
   * @return the key.
   */
  public String getKey() {
    return this.key;
  }

  /**
   * @param key
   *            the key to set.
   */
  public void setKey(String key) {
    this.key = key;
  }

  /**
   * @return the xml.
   */
  public String getXml() {
    return this.xml;
  }

  /**
   * @param xml
   *            the xml to set.
   */
  public void setXml(String xml) {
    this.xml = xml;
  }

  /**
   * @return the xmlDefault.
   */
  public String getXmlDefault() {
    return this.xmlDefault;
  }

  /**
   * @param xmlDefault
   *            the xmlDefault to set.
   */
  public void setXmlDefault(String xmlDefault) {
    this.xmlDefault = xmlDefault;
  }

  /**
   * @return the ppgUrl.
   */
  public String getPpgUrl() {
    return this.ppgUrl;
  }

  /**
   * @param ppgUrl
   *            the ppgUrl to set.
   */
  public void setPpgUrl(String ppgUrl) {
    this.ppgUrl = ppgUrl;
  }

  /**
   * @return the ppgClids.
   */
  public String getPpgClids() {
    return this.ppgClids;
  }

  /**
   * @param ppgClids
   *            the ppgClids to set.
   */
  public void setPpgClids(String ppgClids) {
    this.ppgClids = ppgClids;
  }

  /**
   * @return the contentType.
   */
  public String getContentType() {
    return this.contentType;
  }

  /**
   * @param contentType
   *            the contentType to set.
   */
  public void setContentType(String contentType) {
    // A null here is ignored and the previous value is kept. The setters for contentTypeDefault,
    // wspEncoding and userAgents work the same way.
    if (contentType != null) {
      this.contentType = contentType;
    }
  }

  /**
   * @return the contentTypeDefault.
   */
  public String getContentTypeDefault() {
    return this.contentTypeDefault;
  }

  /**
   * @param contentTypeDefault
   *            the contentTypeDefault to set.
   */
  public void setContentTypeDefault(String contentTypeDefault) {
    if (contentTypeDefault != null) {
      this.contentTypeDefault = contentTypeDefault;
    }
  }

  /**
   * @return the wspEncoding.
   */
  public String getWspEncoding() {
    return this.wspEncoding;
  }

  /**
   * @param wspEncoding
   *            the wspEncoding to set.
   */
  public void setWspEncoding(String wspEncoding) {
    if (wspEncoding != null) {
      this.wspEncoding = wspEncoding;
    }
  }

  /**
   * @return the ppgNotifUrl.
   */
  public String getPpgNotifUrl() {
    return this.ppgNotifUrl;
  }

  /**
   * @param ppgNotifUrl
   *            the ppgNotifUrl to set.
   */
  public void setPpgNotifUrl(String ppgNotifUrl) {
    this.ppgNotifUrl = ppgNotifUrl;
  }

  /**
   * @return the userAgents.
   */
  public String getUserAgents() {
    return this.userAgents;
  }

  /**
   * @param userAgents
   *            the userAgents to set.
   */
  public void setUserAgents(String userAgents) {
    if (userAgents != null) {
      this.userAgents = userAgents;
    }
  }

  /**
   * Leaves key, desc, xmlDefault, contentTypeDefault and code unchanged, so a series keeps its
   * identity and its baseline values.
   */
  public void reset() {
    this.xml = xmlDefault;
    this.userAgents = "";
    this.ppgUrl = "http://localhost:40004/ppg";
    this.ppgClids = "";
    this.ppgNotifUrl = "";
    this.contentType = contentTypeDefault;
    this.wspEncoding = "1.4";
  }

  public String getXmlBoundary() throws Exception {
    return BOUNDARY;
  }

  /**
   * Reads eleven strings in exactly the order write produces them, so adding or reordering a field
   * means changing both methods together. A stream that ends early makes readUTF throw, which
   * leaves some fields updated and others not.
   */
  public void read(DataInputStream dis) throws IOException {
    key = dis.readUTF();
    desc = dis.readUTF();
    xml = dis.readUTF();
    xmlDefault = dis.readUTF();
    userAgents = dis.readUTF();
    ppgUrl = dis.readUTF();
    ppgClids = dis.readUTF();
    ppgNotifUrl = dis.readUTF();
    contentType = dis.readUTF();
    contentTypeDefault = dis.readUTF();
    wspEncoding = dis.readUTF();
  }

  /**
   * writeUTF cannot encode a null, and it rejects any string longer than 65535 bytes once encoded,
   * so a very large xml makes the write fail.
   */
  public void write(DataOutputStream dos) throws IOException {
    dos.writeUTF(key);
    dos.writeUTF(desc);
    dos.writeUTF(xml);
    dos.writeUTF(xmlDefault);
    dos.writeUTF(userAgents);
    dos.writeUTF(ppgUrl);
    dos.writeUTF(ppgClids);
    dos.writeUTF(ppgNotifUrl);
    dos.writeUTF(contentType);
    dos.writeUTF(contentTypeDefault);
    dos.writeUTF(wspEncoding);
  }

  /**
   * Prints every field, including the full XML documents.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("[");
    sb.append("key=" + key + ",");
    sb.append("desc=" + desc + ",");
    sb.append("xml=" + xml + ",");
    sb.append("xmlDef=" + xmlDefault + ",");
    sb.append("userAgents=" + userAgents + ",");
    sb.append("ppgUrl=" + ppgUrl + ",");
    sb.append("ppgClids=" + ppgClids + ",");
    sb.append("ppgNotifUrl=" + ppgNotifUrl + ",");
    sb.append("contentType=" + contentType + ",");
    sb.append("contentTypeDefault=" + contentTypeDefault + ",");
    sb.append("wspEncoding=" + wspEncoding);
    sb.append("]");
    return sb.toString();
  }

  /**
   * Creates and returns the PushRequest message to be sent to the PPG, in the WSP encoding
   * wspEncoding
   */
  public String getPushRequest(String address, String metaPin, String provPin, String wspEncoding) {
    // The first part is a PAP control document with a fresh push-id. The second part carries xml
    // under a Content-Type built from the PIN arguments.
    String pushid = generatePushId();
    String pushRequest = "--" + BOUNDARY + "\r\n" + "Content-Type: "
        + "application/xml" + "\r\n" + "\r\n"
        + "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n"
        + "<!DOCTYPE pap PUBLIC \"-//WAPFORUM//DTD PAP 1.0//EN\" "
        + "\"http://www.wapforum.org/DTD/pap_1.0.dtd\">\n" + "<pap>\n"
        + "      <push-message push-id=\"" + pushid + "\"\n"
        + "      source-reference=\"MyRef\"\n";
    String pushRequestEnd = "";
    // With a notification URL set, the push-message element asks for notifications to that URL and
    // sets progress notes to true. Otherwise pushRequestEnd is still "", and only
    // progress-notes-requested="false" closes the element.
    if (ppgNotifUrl.length() > 0) {
      pushRequestEnd = "      ppg-notify-requested-to=\"" + ppgNotifUrl + "\"\n"
          + "      progress-notes-requested=\"true\">\n";
      pushRequest += pushRequestEnd;
    } else {
      pushRequest += pushRequestEnd
          + "      progress-notes-requested=\"false\">\n";
    }
    if (address.indexOf("/type=") == -1) {
      address += "/type=PLMN@ppg.operator.com";
    }
    String addrLine = "      <address address-value=\"wappush=" + address
        + "\"/>\n";
    pushRequest += addrLine;
    // The quality-of-service values are fixed and do not depend on any field.
    pushRequestEnd = "      <quality-of-service\n"
        + "         priority=\"high\"\n"
        + "         delivery-method=\"unconfirmed\"\n"
        + "         network=\"GSM\"\n"
        + "         network-required=\"true\"\n"
        + "         bearer=\"CSD\"\n"
        + "         bearer-required=\"false\">\n"
        + "      </quality-of-service>\n" + "   </push-message>\n"
        + "</pap>\n\n";
    pushRequest += pushRequestEnd;

    pushRequest += "--" + BOUNDARY + "\r\n";
    pushRequest += "Content-Type: " + getContentType(metaPin, provPin) + "\r\n";
    // Uses the wspEncoding parameter, not the field. send passes the field's value.
    pushRequest += "Nx-Wsp-Encoding: " + wspEncoding + "\r\n";
    pushRequest += "\r\n";
    // xml is appended as stored, with no line break added before the closing boundary.
    pushRequest += xml;
    pushRequest += "--" + BOUNDARY + "--";
    return pushRequest;
  }

  /**
   * When metaPin has an '=' and the text after it is one of NETWPIN, USERPIN, USERNETWPIN or
   * USERPINMAC (any case), metaPin is replaced by sec=0, 1, 2 or 3. Other values pass through
   * unchanged. Example: "SEC=userpin" with provPin null gives
   * "text/vnd.wap.connectivity-xml;sec=1".
   */
  private String getContentType(String metaPin, String provPin) {
    if (metaPin != null) {
      int index = metaPin.indexOf("=");
      if (index != -1) {
        if (metaPin.substring(index + 1).equalsIgnoreCase("NETWPIN"))
          metaPin = "sec=0";
        else if (metaPin.substring(index + 1).equalsIgnoreCase("USERPIN"))
          metaPin = "sec=1";
        else if (metaPin.substring(index + 1).equalsIgnoreCase("USERNETWPIN"))
          metaPin = "sec=2";
        else if (metaPin.substring(index + 1).equalsIgnoreCase("USERPINMAC"))
          metaPin = "sec=3";
      }
    }

    // Calls the no-argument getter, so the result starts from the current contentType field.
    String ctype = getContentType();
    if (metaPin != null) {
      ctype += ";" + metaPin;
    }
    if (provPin != null) {
      ctype += ";" + provPin;
    }
    return ctype;
  }

  /**
   * Builds an id such as "12345@ppg-provider.example". The lock serializes access to the shared
   * rnd.
   */
  private static String generatePushId() {
    int rand = 0;
    synchronized (ProvBean.class) {
      rand = rnd.nextInt(Integer.MAX_VALUE);
    }
    rand = java.lang.Math.abs(rand);
    return String.valueOf(rand) + "@ppg-provider.example";
  }

}
