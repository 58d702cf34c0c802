/*
 * Bean for a badmessage-response with one required string field, bad-message-fragment; it sets
 * type BAD_MSG and is the class PAPBean's tag map gives for that tag.
 */
package com.caltarex.ppg.pap.beans;

import java.util.HashMap;

public class PAPBadMsg extends PAPBean {

  public final static String FRAGMENT = "bad-message-fragment";

  protected static HashMap fieldTypes = new HashMap();
  protected HashMap values = new HashMap();

  static {
    register(fieldTypes, FRAGMENT, FIELD_STRING, true);
  }

  protected HashMap getFieldTypes() {
    return fieldTypes;
  }

  protected HashMap getValues() {
    return values;
  }

  public PAPBadMsg() {
    super("badmessage-response");
    type = BAD_MSG;
  }

}
