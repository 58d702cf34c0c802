package com.caltarex.ppg.pap.beans;

import java.util.HashMap;

/**
 * Used for the <code>cancel-response</code> DTD element of a PAP message.
 * <p>
 * This element is sent from the PPG to the PI. The structure of this element is defined as follows:
 * 
 * <pre>
 * &lt;!ELEMENT cancel-response (cancel-result+) &gt;
 * &lt;!ATTLIST cancel-response
 *   push-id  CDATA #REQUIRED &gt;
 * &lt;!ELEMENT cancel-result (address)&gt;
 * &lt;!ATTLIST cancel-result
 *   code        CDATA #REQUIRED
 *   desc        CDATA #IMPLIED 
 *   valid       (capable|incapable) #IMPLIED&gt;
 * </pre>
 * 
 * where:
 * <ul>
 * <li> the <code>push-id</code> attribute corresponds to that defined in the HTTP header parameters.
 * <li> if a <code>cancel-result</code> contains an <i>address</i> sub-element, it can be may be of kind <code>user</code> or <code>url</code> (based on the
 * usage of the service). For more information, please see the page on an <a
 * href="PAPAddress.html#setUser(java.lang.String)">user address</a> and the page on an <a href="PAPAddress.html#setUrl(java.lang.String)">url address</a> .
 * </ul>
 * <p>
 * You cannot instantiate this class directly. You must use one of the <a href="PAPHeader.html#newResponseCancel()">constructor</a> methods available from the
 * header.
 * 
 */
public class PAPCancelResp extends PAPBean {

	/**
	 * The <code>push-id</code> attribute for the <code>cancel-response</code> element.
	 */
	public static final String PUSH_ID = "push-id";

	/**
	 * The <code>cancel-result</code> sub-element for the <code>cancel-response</code> element.
	 */
	public static final String CANCEL_RESULT = "cancel-result";

	/**
	 * Static table shared by every cancel-response, registered once when the class loads.
	 */
	protected static HashMap fieldTypes = new HashMap();

	/**
	 * Per-instance values, so each response keeps its own push-id and results.
	 */
	protected HashMap values = new HashMap();

	static {
		register(fieldTypes, PUSH_ID, FIELD_STRING, true);
		// The key matches the tag name that PAPCancelResult passes to its constructor.
		register(fieldTypes, CANCEL_RESULT, FIELD_BEAN_N, true);
	}

	/**
	 * Creates a new "cancel-response".
	 */
	public PAPCancelResp() {
		super("cancel-response");
		type = CANCEL_RESP;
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
