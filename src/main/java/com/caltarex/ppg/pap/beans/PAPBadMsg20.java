/*
 * Bean for a badmessage-response carrying required code and bad-message-fragment strings and an
 * optional desc, with type BAD_MSG20. PAPBean's static tag map registers badmessage-response with
 * PAPBadMsg instead.
 */
package com.caltarex.ppg.pap.beans;

import java.util.HashMap;

public class PAPBadMsg20 extends PAPBean {

  public final static String CODE = "code";
  public final static String DESC = "desc";
  public final static String FRAGMENT = "bad-message-fragment";

  protected static HashMap fieldTypes = new HashMap();
  protected HashMap values = new HashMap();

  static {
    register(fieldTypes, CODE, FIELD_STRING, true);
    register(fieldTypes, DESC, FIELD_STRING, false);
    register(fieldTypes, FRAGMENT, FIELD_STRING, true);
  }

  protected HashMap getFieldTypes() {
    return fieldTypes;
  }

  protected HashMap getValues() {
    return values;
  }

  public PAPBadMsg20() {
    super("badmessage-response");
    type = BAD_MSG20;
  }

}
