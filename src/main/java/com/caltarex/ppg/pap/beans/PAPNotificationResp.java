package com.caltarex.ppg.pap.beans;

import java.util.HashMap;

/**
 * Used for the <code>resultnotification-response</code> DTD element of a PAP message.
 * <p>
 * This element is sent from the PI to the PPG. The structure of this element is defined as follows:
 * 
 * <pre>
 * &lt;!ELEMENT resultnotification-response (address)&gt;
 * &lt;!ATTLIST resultnotification-response
 *   push-id   CDATA #REQUIRED
 *   code      CDATA #REQUIRED
 *   desc      CDATA #IMPLIED&gt;
 * &lt;!ELEMENT address (#PCDATA)&gt;
 * &lt;!ATTLIST address
 *   code        CDATA #REQUIRED
 *   desc        CDATA #IMPLIED&gt;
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
 * You cannot instantiate this class directly. You must use one of the <a href="PAPHeader.html#newResponseNotification(java.lang.String)">constructor</a>
 * method available from the header.
 * 
 */
public class PAPNotificationResp extends PAPBean {

	/**
	 * The <code>push-id</code> attribute for the <code>resultnotification-response</code> element.
	 */
	public static final String PUSH_ID = "push-id";

	/**
	 * The <code>code</code> attribute for the <code>resultnotification-response</code> element.
	 */
	public static final String CODE = "code";

	/**
	 * The <code>desc</code> attribute for the <code>resultnotification-response</code> element.
	 */
	public static final String DESC = "desc";

	/**
	 * The <code>address</code> sub-element for the <code>resultnotification-response</code> element.
	 */
	public static final String ADDRESS = "address";

	/**
	 * Static table shared by every resultnotification-response, registered once at class load.
	 */
	protected static HashMap fieldTypes = new HashMap();

	/**
	 * Each response instance keeps its own values in this map.
	 */
	protected HashMap values = new HashMap();

	static {
		register(fieldTypes, PUSH_ID, FIELD_STRING, true);
		register(fieldTypes, CODE, FIELD_STRING, true);
		register(fieldTypes, DESC, FIELD_STRING, false);
		register(fieldTypes, ADDRESS, FIELD_BEAN_1, true);
	}

	/**
	 * Override needed so PAPBean can read this class's static table; a field of the same name
	 * would not be seen polymorphically.
	 */
	@Override
	protected HashMap getFieldTypes() {
		return fieldTypes;
	}

	@Override
	protected HashMap getValues() {
		return values;
	}

	/**
	 * Creates "resultnotification-response message".
	 */
	public PAPNotificationResp() {
		super("resultnotification-response");
		type = NOTIFICATION_RESP;
	}
}
