package com.caltarex.ppg.pap.beans;

import java.util.HashMap;

/**
 * Used for the <code>cancel-message</code> DTD element of a PAP message.
 * <p>
 * This element is used in the case where the PPG is required to stop trying to <a
 * href="PAPPushMsgHelper.html#setDeliveryTimeAfter(java.util.Date)">deliver</a> a message due to expiration of its validity period, or if for another reason
 * the sending application is no longer interested in having the deliver message processed.
 * <p>
 * This element is sent from the PI to the PPG. The structure of this element is defined as follows:
 * 
 * <pre>
 * &lt;!ELEMENT cancel-message (address+) &gt;
 * &lt;!ATTLIST cancel-message 
 *   push-id     CDATA #IMPLIED &gt;
 * &lt;!ELEMENT address (#PCDATA)&gt;
 * &lt;!ATTLIST address
 *   code        CDATA #REQUIRED
 *   desc        CDATA #IMPLIED>
 * </pre>
 * 
 * where:
 * <ul>
 * <li> the <code>push-id</code> attribute of the message correspond to that defined in the HTTP header parameters.
 * <li> the address may be of kind <code>user</code> or <code>url</code> (based on the usage of the service). For more information, please see the page on an
 * <a href="PAPAddress.html#setUser(java.lang.String)">user address</a> and the page on an <a href="PAPAddress.html#setUrl(java.lang.String)">url
 * address</a> .
 * </ul>
 * <p>
 * You cannot instantiate this class directly. You must use one of the <a href="PAPHeader.html#newMessageCancel(java.lang.String)">constructor</a> methods
 * available from the header.
 * 
 * @see PAPCancelMsgHelper
 * 
 */
public class PAPCancelMsg extends PAPBean {

	/**
	 * The <code>push-id</code> attribute for the <code>cancel-message</code> element.
	 */
	public static final String PUSH_ID = "push-id";

	/**
	 * The <code>address</code> sub-element for the <code>cancel-message</code> element.
	 */
	public static final String ADDRESS = "address";

	/**
	 * One static table for all cancel-message instances, filled once at class load. It is kept
	 * separate from the tables of the other bean classes.
	 */
	protected static HashMap fieldTypes = new HashMap();

	/**
	 * Per-instance map, so each cancel message holds its own push-id and addresses.
	 */
	protected HashMap values = new HashMap();

	static {
		register(fieldTypes, PUSH_ID, FIELD_STRING, true);
		register(fieldTypes, ADDRESS, FIELD_BEAN_N, false);
	}

	/**
	 * Creates a new "cancel-message".
	 */
	public PAPCancelMsg() {
		super("cancel-message");
		type = CANCEL_MSG;
	}

	/**
	 * Needed because PAPBean cannot see this class's static field directly; fields do not
	 * override.
	 */
	@Override
	protected HashMap getFieldTypes() {
		return fieldTypes;
	}

	@Override
	protected HashMap getValues() {
		return values;
	}
}
