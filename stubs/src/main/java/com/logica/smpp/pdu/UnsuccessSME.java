// Stand-in for the Logica SMPP library (not served): a destination the SMSC refused.
package com.logica.smpp.pdu;

public class UnsuccessSME {

  private String address;

  public String getAddress() {
    return address;
  }
}
