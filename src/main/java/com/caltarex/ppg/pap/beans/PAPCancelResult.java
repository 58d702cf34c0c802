package com.caltarex.ppg.pap.beans;

import java.util.HashMap;

/**
 * Used for the <code>cancel-result</code> DTD element of a PAP message.
 * <p>
 * This element is sent from the PPG to the PI. The structure of this element is defined in the same way as the ones described in the pages on the <a
 * href="PAPCancelResp.html">cancel-response</a> message.
 * <p>
 * You cannot instantiate this class directly. You must use one of the <a href="PAPHeader.html#newMessagePush(java.lang.String)">constructor</a> methods
 * available from the header.
 * 
 */
public class PAPCancelResult extends PAPBean {

	/**
	 * The <code>code</code> attribute for the <code>cancel-result</code> element.
	 */
	public static final String CODE = "code";

	/**
	 * The <code>desc</code> attribute for the <code>cancel-result</code> element.
	 */
	public static final String DESC = "desc";

	/**
	 * The <code>address</code> sub-element for the <code>cancel-result</code> element.
	 */
	public static final String ADDRESS = "address";

	/**
	 * Static table for all cancel-result beans, filled once at class load.
	 */
	protected static HashMap fieldTypes = new HashMap();

	protected HashMap values = new HashMap();

	static {
		register(fieldTypes, CODE, FIELD_STRING, true);
		register(fieldTypes, DESC, FIELD_STRING, false);
		register(fieldTypes, ADDRESS, FIELD_BEAN_N, false);
	}

	/**
	 * Creates a new "cancel-result".
	 */
	public PAPCancelResult() {
		// No type is assigned here, so this bean keeps whatever value PAPBean leaves in type.
		super("cancel-result");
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
