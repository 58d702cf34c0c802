package com.caltarex.ppg.pap.beans;

import java.util.HashMap;

/**
 * Used for the <code>statusquery-message</code> DTD element of a PAP message.
 * <p>
 * This element is sent from the PI to the PPG. The structure of this element is defined as follows:
 * 
 * <pre>
 * &lt;!ELEMENT statusquery-message (address) &gt;
 * &lt;!ATTLIST statusquery-message
 *   push-id  CDATA #REQUIRED &gt;
 * &lt;!ELEMENT address (#PCDATA)&gt;
 * &lt;!ATTLIST address
 *   code        CDATA #REQUIRED
 *   desc        CDATA #IMPLIED&gt;
 * </pre>
 * 
 * where:
 * <ul>
 * <li> the <code>address</code> contains only one address.
 * <li> the <code>push-id</code> attribute corresponds to that defined in the HTTP header parameters.
 * </ul>
 * <p>
 * You cannot instantiate this class directly. You must use one of the <a href="PAPHeader.html#newMessageStatus(java.lang.String)">constructor</a> methods
 * available from the header.
 * 
 * @see PAPResultHelper
 * 
 */
public class PAPStatusMsg extends PAPBean {

	/**
	 * The <code>push-id</code> attribute for the <code>statusquery-message</code> element.
	 */
	public static final String PUSH_ID = "push-id";

	/**
	 * The <code>address</code> sub-element for the <code>statusquery-message</code> element.
	 */
	public static final String ADDRESS = "address";

	/**
	 * Static table for every statusquery-message, registered once when the class loads.
	 */
	protected static HashMap fieldTypes = new HashMap();

	/**
	 * Each query keeps its own push-id and address in this map.
	 */
	protected HashMap values = new HashMap();

	static {
		register(fieldTypes, PUSH_ID, FIELD_STRING, true);
		register(fieldTypes, ADDRESS, FIELD_BEAN_N, false);
	}

	/**
	 * Creates a new "statusquery-message".
	 */
	public PAPStatusMsg() {
		super("statusquery-message");
		type = STATUS_MSG;
	}

	@Override
	protected HashMap getFieldTypes() {
		return fieldTypes;
	}

	@Override
	protected HashMap getValues() {
		return values;
	}
}
