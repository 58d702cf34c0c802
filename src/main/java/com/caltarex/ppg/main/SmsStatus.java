/*
 * Holds the delivery state of one SMS: a channel and SMS id that form a byte key, plus
 * per-recipient parallel arrays of recipient ids, addresses, status codes and deliver reports that
 * share one index. writeTo and readFrom store the push id and those arrays in the same field
 * order. Recipient lookups go through equalAddress, which compares numbers after converting both
 * to international form. setAddresses must run before setDeliverReport or getCurrDeliverReport
 * because it allocates the report array, and the recipient id array must be as long as the address
 * array, since loops bound on recipientId.length but index the others.
 */
package com.caltarex.ppg.main;

import alcatel.tess.hometop.gateways.utils.Charset;

import com.caltarex.ppg.dtd.ClientAddress;
import com.caltarex.sms.businessobjects.databeans.smpp.SMPPDeliverReportFacade;
import com.caltarex.utils.PhoneNumberFormat;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SmsStatus {

  public static final int SMS_STATUS_TABLE = 39;

  /**
   * PENDING is also what getStatus(String) returns for an address that is not a recipient.
   */
  public static final int PENDING = 0;
  public static final int DELIVERED = 1;
  public static final int REJECTED = 2;

  private String smsId;
  private String pushId;
  /**
   * Entry i of recipientId, addresses, status and deliverReport all describe the same recipient.
   */
  private int[] recipientId;
  private String addresses[];
  private int[] status;
  private String channel;
  private DeliverReport deliverReport[];

  public SmsStatus(String smsId, String channel) {
    this.smsId = smsId;
    this.channel = channel;
  }

  /**
   * Reverses getKey by splitting at the first zero byte; for the bytes a, b, 0, 1, 2 the channel
   * becomes "ab" and the SMS id "12".
   */
  public SmsStatus(byte[] ba) throws IOException {
    int i;
    for (i = 0; i < ba.length; i++) {
      if (ba[i] == 0) {
        channel = Charset.makeString(ba, 0, i);
        smsId = Charset.makeString(ba, i + 1, ba.length - i - 1);
        break;
      }
    }
    // i reaches ba.length only when no zero byte caused a break, so the whole array is the SMS id
    // and there is no channel.
    if (i == ba.length) {
      channel = null;
      smsId = Charset.makeString(ba, 0, ba.length);
    }
  }

  /**
   * Per recipient it writes id, address, status, then the report's address, status, error and
   * current flag; the two dates follow only when the flag is true, which readFrom must mirror.
   */
  public void writeTo(DataOutputStream os) throws IOException {
    os.writeUTF(pushId);
    os.writeInt(recipientId.length);
    for (int i = 0; i < recipientId.length; i++) {
      os.writeInt(recipientId[i]);
      os.writeUTF(addresses[i]);
      os.writeInt(status[i]);
      os.writeUTF(deliverReport[i].getDestinationAddress());
      os.writeInt(deliverReport[i].getStatus());
      os.writeUTF(deliverReport[i].getErr());
      os.writeBoolean(deliverReport[i].isCurrDr());
      if (deliverReport[i].isCurrDr()) {
        os.writeUTF(deliverReport[i].getSubmitDate());
        os.writeUTF(deliverReport[i].getDoneDate());
      }
    }
  }

  public void readFrom(DataInputStream is) throws IOException {
    pushId = is.readUTF();
    int size = is.readInt();
    recipientId = new int[size];
    addresses = new String[size];
    status = new int[size];
    deliverReport = new DeliverReport[size];
    for (int i = 0; i < size; i++) {
      recipientId[i] = is.readInt();
      addresses[i] = is.readUTF();
      status[i] = is.readInt();
      // Java evaluates arguments left to right, so address, status, error and flag are read in the
      // order writeTo wrote them.
      deliverReport[i] = new DeliverReport(is.readUTF(), is.readInt(),
          is.readUTF(), is.readBoolean(), null, null);
      if (deliverReport[i].isCurrDr()) {
        // If reading the dates fails, both are set to null, even when the submit date was already
        // read.
        try {
          deliverReport[i].setSubmitDate(is.readUTF());
          deliverReport[i].setDoneDate(is.readUTF());
        } catch (Exception e) {
          // the stored record may not contain the submit and done dates
          deliverReport[i].setSubmitDate(null);
          deliverReport[i].setDoneDate(null);
        }
      }
    }
  }

  /**
   * Builds channel bytes, one zero byte, then SMS id bytes; with no channel the key is the SMS id
   * bytes alone, matching what the byte[] constructor parses.
   */
  public byte[] getKey() {
    if (channel == null) return Charset.makeBytes(smsId);
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      baos.write(Charset.makeBytes(channel));
      baos.write(0);
      baos.write(Charset.makeBytes(smsId));
      return baos.toByteArray();
    } catch (IOException io) {
      return null;
    }
  }

  /**
   * Decodes the key with the platform default charset, so the zero separator stays in the string
   * as a character.
   */
  public String getKeyString() {
    return new String(getKey());
  }

  public String getChannel() {
    return channel;
  }

  public String getSmsId() {
    return smsId;
  }

  public String getPushId() {
    return pushId;
  }

  public int[] getRecipientId() {
    return recipientId;
  }

  public int[] getStatus() {
    return status;
  }

  /**
   * An unknown address yields PENDING rather than an error.
   */
  public int getStatus(String address) {
    int index = getIndex(address);
    if (index != -1) return status[index];
    return PENDING;
  }
  
  /**
   * Returns the first matching index, so with duplicate addresses later entries are never found.
   */
  public int getIndex(String address) {
    for (int i = 0; i < recipientId.length; i++) {
      if (equalAddress(address, addresses[i]))
        return i;
    }
    return -1;
  }
  
  /**
   * Returns the first report flagged as current, or null when none is.
   */
  public DeliverReport getCurrDeliverReport(){
    for(int i=0; i<deliverReport.length; i++){
      if (deliverReport[i].isCurrDr()){
        return deliverReport[i];
      }
    }
    return null;
  }
  
  public void setPushId(String pushId) {
    this.pushId = pushId;
  }

  public void setRecipientId(int recipientId[]) {
    this.recipientId = recipientId;
  }

  public void setStatus(int status[]) {
    this.status = status;
  }

  /**
   * An address that matches no recipient leaves the status array unchanged.
   */
  public void setStatus(int status, String address) {
    int index = getIndex(address);
    if (index != -1) this.status[index] = status;
  }

  public String[] getAddresses() {
    return addresses;
  }

  /**
   * Replaces every report with a placeholder (status -1, no error, not current, no dates),
   * discarding any earlier reports.
   */
  public void setAddresses(String[] addresses) {
    this.addresses = addresses;
    deliverReport = new DeliverReport[this.addresses.length];
    for(int i=0; i<this.addresses.length; i++){
      deliverReport[i] = new DeliverReport(this.addresses[i], -1, "", false, null, null);
    }
  }

  public DeliverReport[] getDeliverReport() {
    return deliverReport;
  }

  /**
   * The report for each matching recipient is filled from the SMPP facade and marked current;
   * every other report is rebuilt with the current flag cleared and its dates dropped. The cast
   * means any other DeliverReport type throws ClassCastException.
   */
  public void setDeliverReport(
      com.caltarex.proxylet.sms.DeliverReport deliverReport) {
    for(int i = 0; i<recipientId.length; i++){
      if (equalAddress(deliverReport.getRecipientAddress(),addresses[i])){
        this.deliverReport[i] = new DeliverReport(deliverReport.getRecipientAddress(), deliverReport.getStatus(),
          ((SMPPDeliverReportFacade) deliverReport).getMsgErrFromBody(),true, 
          ((SMPPDeliverReportFacade) deliverReport).getSMSCSubTimeFormBody(),
          ((SMPPDeliverReportFacade) deliverReport).getSMSCDrTimeFormBody());       
      }else{
        this.deliverReport[i] = new DeliverReport(this.deliverReport[i].getDestinationAddress(), this.deliverReport[i].getStatus(),
            this.deliverReport[i].getErr() ,false, null, null);
      }
          
    }
  }

  /**
   * Both numbers are normalised with the local country code before a plain string comparison, so
   * two spellings match only if toInternational turns them into the same string.
   */
  public static boolean equalAddress(String address1, String address2) {
    String addr1 = PhoneNumberFormat.toInternational(ClientAddress.getLocalCountryCode(),address1);
    String addr2 = PhoneNumberFormat.toInternational(ClientAddress.getLocalCountryCode(),address2);
    if (addr1.equals(addr2)){
      return true;
    }
    return false;
  }
  /**
   * A non-static inner class, so each instance belongs to an enclosing SmsStatus; readFrom and
   * setAddresses create them through the implicit this.
   */
  public class DeliverReport{
    private String destinationAddress;
    private int status;
    private String err;
    private boolean currDr;
    private String submitDate;
    private String doneDate;
    
    
    public DeliverReport(String destinationAddress, int status,
        String err, boolean currDr, String submitDate, String doneDate) {
      super();
      this.destinationAddress = destinationAddress;
      this.status = status;
      this.err = err;
      this.currDr = currDr;
      this.submitDate = submitDate;
      this.doneDate = doneDate;
    }
    
    
    /**
     * @return the destinationAddress
     */
    public String getDestinationAddress() {
      return destinationAddress;
    }
    /**
     * @param destinationAddress the destinationAddress to set
     */
    public void setDestinationAddress(String destinationAddress) {
      this.destinationAddress = destinationAddress;
    }
    /**
     * @return the status
     */
    public int getStatus() {
      return status;
    }
    /**
     * @param status the status to set
     */
    public void setStatus(int status) {
      this.status = status;
    }
    /**
     * @return the currDr
     */
    public boolean isCurrDr() {
      return currDr;
    }
    /**
     * @param currDr the currDr to set
     */
    public void setCurrDr(boolean currDr) {
      this.currDr = currDr;
    }
    /**
     * @return the submitDate
     */
    public String getSubmitDate() {
      return submitDate;
    }
    /**
     * @param submitDate the submitDate to set
     */
    public void setSubmitDate(String submitDate) {
      this.submitDate = submitDate;
    }
    /**
     * @return the doneDate
     */
    public String getDoneDate() {
      return doneDate;
    }
    /**
     * @param doneDate the doneDate to set
     */
    public void setDoneDate(String doneDate) {
      this.doneDate = doneDate;
    }


    /**
     * @return the err
     */
    public String getErr() {
      return err;
    }


    /**
     * @param err the err to set
     */
    public void setErr(String err) {
      this.err = err;
    }
    
    
    
  }
  /**
   * When recipientId is set, this assumes addresses and status are set and at least as long.
   */
  public String toString(){
    
    StringBuffer res = new StringBuffer("\n");
    res.append("sms id = "+getSmsId()+"\n");
    res.append("push id = "+getPushId()+"\n");
    res.append("channel = "+getChannel()+"\n");
    if (recipientId !=null ){
      res.append("RCPT:\n");
      for (int i=0; i<recipientId.length; i++){
          res.append("[recipient = "+getRecipientId()[i]+", ");
          res.append("address = "+getAddresses()[i]+", ");
          res.append("status = "+ status[i]+"]\n");    
      }
    }else{
    res.append("recipient is null\n");
    }
    if ( deliverReport != null) {
      res.append("DR:\n");
      for (int i=0; i<deliverReport.length; i++){
        res.append("[destionationAddress = "+getDeliverReport()[i].getDestinationAddress()+", ");
        res.append("status = "+getDeliverReport()[i].getStatus()+",");
        res.append("err = "+getDeliverReport()[i].getErr()+", ");
        res.append("currDr = "+getDeliverReport()[i].isCurrDr()+", ");
        res.append("submitDate = "+getDeliverReport()[i].getSubmitDate()+", ");
        res.append("doneDate = "+getDeliverReport()[i].getDoneDate()+"]\n");    
      }
    }else{
    res.append("deliverReport is null\n");
    }
    return res.toString();
  }
  
}
