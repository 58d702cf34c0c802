package com.caltarex.ppg.pap.beans;

import java.util.HashMap;

/**
 * Used for the <code>statusquery-response</code> DTD element of a PAP message.
 * <p>
 * This element is sent from the PPG to the PI. The structure of this element is defined as follows:
 * 
 * <pre>
 * &lt;!ELEMENT statusquery-response (statusquery-result+) &gt;
 * &lt;!ATTLIST statusquery-response
 *   push-id  CDATA #REQUIRED &gt;
 * &lt;!ELEMENT statusquery-result (address)&gt;
 * &lt;!ATTLIST statusquery-result
 *   event-time         CDATA #IMPLIED
 *   message-state      CDATA #REQUIRED 
 *   code               CDATA #REQUIRED
 *   desc               CDATA #IMPLIED&gt; 
 * &lt;!ELEMENT address (#PCDATA)&gt;
 * &lt;!ATTLIST address
 *   code        CDATA #REQUIRED
 *   desc        CDATA #IMPLIED
 *   quality-of-service   CDATA #IMPLIED&gt;
 * &lt;!ELEMENT quality-of-service (delivery-method|bearer|network|priority)*&gt;
 * &lt;!ATTLIST quality-of-service
 *   delivery-method  (notspecified|confirmedpush|unconfirmedpush) #REQUIRED
 *   bearer           CDATA #IMPLIED
 *   network          CDATA #IMPLIED
 *   priority         (high|medium|low) #REQUIRED&gt;
 * </pre>
 * 
 * where:
 * <ul>
 * <li> the <code>push-id</code> attribute corresponds to that defined in the HTTP header parameters.
 * <li> the address may be of kind <code>user</code> or <code>url</code> (based on the usage of the service). For more information, please see the page on an
 * <a href="PAPAddress.html#setUser(java.lang.String)">user address</a> and the page on an <a href="PAPAddress.html#setUrl(java.lang.String)">url
 * address</a> .
 * </ul>
 * <p>
 * You cannot instantiate this class directly. You must use one of the <a href="PAPHeader.html#newResponseStatus(java.lang.String)">constructor</a> methods
 * available from the header.
 * 
 * @see PAPResultHelper
 * 
 */
public class PAPStatusResp extends PAPBean {

	/**
	 * The <code>push-id</code> attribute for the <code>statusquery-response</code> element.
	 */
	public static final String PUSH_ID = "push-id";

	/**
	 * The <code>statusquery-result</code> sub-element for the <code>statusquery-response</code> element.
	 */
	public static final String STATUS_RESULT = "statusquery-result";

	/**
	 * Static table shared by all statusquery-response instances, filled once at class load.
	 */
	protected static HashMap fieldTypes = new HashMap();

	/**
	 * Per-instance values, so each response holds its own results.
	 */
	protected HashMap values = new HashMap();

	static {
		register(fieldTypes, PUSH_ID, FIELD_STRING, true);
		// The key matches the tag name PAPStatusResult passes to its constructor.
		register(fieldTypes, STATUS_RESULT, FIELD_BEAN_N, true);
	}

	/**
	 * Creates a new "statusquery-response".
	 */
	public PAPStatusResp() {
		super("statusquery-response");
		type = STATUS_RESP;
	}

	/**
	 * Override required because PAPBean cannot see a subclass's static field directly.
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
