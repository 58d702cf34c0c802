package com.caltarex.ppg.pap.beans;

import java.util.HashMap;

/**
 * Used for the <code>statusquery-result</code> DTD element of a PAP message.
 * <p>
 * This element is sent from the PPG to the PI. The structure of this element is defined in the same way as the ones described in the pages on the <a
 * href="PAPStatusResp.html">statusquery-response</a> message.
 * <p>
 * A <code>quality-of-service</code> sub-element is sent in the case of a message whose whose status is <i>waiting</i>, <i>transmitted</i> or
 * <i>delivered</i>.
 * <p>
 * You cannot instantiate this class directly. You must use one of the <a href="PAPHeader.html#newResponseStatus(java.lang.String)">constructor</a> methods
 * available from the header.
 * 
 */
public class PAPStatusResult extends PAPBean {

	/**
	 * The <code>event-time</code> attribute for the <code>statusquery-result</code> element.
	 */
	public static final String EVENT_TIME = "event-time";

	/**
	 * The <code>message-state</code> attribute for the <code>statusquery-result</code> element.
	 */
	public static final String MESSAGE_STATE = "message-state";

	/**
	 * The <code>code</code> attribute for the <code>statusquery-result</code> element.
	 */
	public static final String CODE = "code";

	/**
	 * The <code>desc</code> attribute for the <code>statusquery-result</code> element.
	 */
	public static final String DESC = "desc";

	/**
	 * The <code>address</code> sub-element for the <code>statusquery-result</code> element.
	 */
	public static final String ADDRESS = "address";

	/**
	 * The <code>quality-of-service</code> sub-element for the <code>address</code> element.
	 */
	public static final String QOS = "quality-of-service";

	/**
	 * One static table for every statusquery-result, registered once at class load.
	 */
	protected static HashMap fieldTypes = new HashMap();

	protected HashMap values = new HashMap();

	static {
		register(fieldTypes, EVENT_TIME, FIELD_STRING, false);
		register(fieldTypes, MESSAGE_STATE, FIELD_STRING, true);
		register(fieldTypes, CODE, FIELD_STRING, true);
		register(fieldTypes, DESC, FIELD_STRING, false);
		register(fieldTypes, ADDRESS, FIELD_BEAN_N, false);
		register(fieldTypes, QOS, FIELD_BEAN_1, false);
	}

	/**
	 * Creates a new "statusquery-result".
	 */
	public PAPStatusResult() {
		// No type is assigned, so this bean keeps PAPBean's value.
		super("statusquery-result");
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
