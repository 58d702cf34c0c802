// Stand-in for the Logica SMPP library (not served): a destination the SMSC refused.
package com.logica.smpp.pdu;

public class UnsuccessSME {

  private final String address;
  private final int errorStatus;

  public UnsuccessSME(String address, int errorStatus) {
    this.address = address;
    this.errorStatus = errorStatus;
  }

  public String getAddress() {
    return address;
  }

  public int getErrorStatus() {
    return errorStatus;
  }
}
