/*
 * Bean for an address element, whose single field, address-value, is a required string; the field
 * table is static and shared, the values belong to each instance.
 */
package com.caltarex.ppg.pap.beans;

import java.util.HashMap;

public class PAPAddressBean extends PAPBean {

  public final static String ADDRESS_VALUE = "address-value";

  protected static HashMap fieldTypes = new HashMap();
  protected HashMap values = new HashMap();

  static {
    register(fieldTypes, ADDRESS_VALUE, FIELD_STRING, true);
  }

  protected HashMap getFieldTypes() {
    return fieldTypes;
  }

  protected HashMap getValues() {
    return values;
  }

  public PAPAddressBean() {
    super("address");
  }

}
