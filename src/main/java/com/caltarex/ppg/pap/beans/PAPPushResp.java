package com.caltarex.ppg.pap.beans;

import java.util.HashMap;

/**
 * Used for the <code>push-response</code> DTD element of a PAP message.
 * <p>
 * This element is sent from the PPG to the PI. The structure of this element is defined as follows:
 * 
 * <pre>
 * &lt;!ELEMENT push-response (progress-note|response-result)+&gt;
 * &lt;!ATTLIST push-response     
 *   push-id                 CDATA #REQUIRED
 *   sender-address          CDATA #IMPLIED
 *   sender-name             CDATA #IMPLIED
 *   reply-time              CDATA #IMPLIED&gt;
 * &lt;!ELEMENT progress-note (#PCDATA)&gt;
 * &lt;!ATTLIST progress-note
 *   stage              CDATA #REQUIRED
 *   note               CDATA #IMPLIED
 *   time               CDATA #IMPLIED&gt;
 * &lt;!ELEMENT response-result (address)&gt;
 * &lt;!ATTLIST response-result
 *   code               CDATA #REQUIRED
 *   desc               CDATA #IMPLIED&gt;
 * &lt;!ELEMENT address (#PCDATA)&gt;
 * &lt;!ATTLIST address
 *   code               CDATA #REQUIRED
 *   desc               CDATA #IMPLIED&gt;
 * </pre>
 * 
 * where:
 * <ul>
 * <li> the <code>push-id</code> attribute corresponds to that defined in the HTTP header parameters.
 * <li> the address may be of kind <code>user</code> or <code>url</code> (based on the usage of the service). For more information, please see the page on an
 * <a href="PAPAddress.html#setUser(java.lang.String)">user address</a> and the page on an <a href="PAPAddress.html#setUrl(java.lang.String)">url
 * address</a> .
 * <li>The <code>note</code> attribute of a <code>progress-note</code> sub-element is an optional text string which provides some additional information
 * to the PI. This string is UTF-8 format (Unicode transformation format).
 * <li> With respect to the <code>reply-time</code> sub-element, see <a href="#setReplyTime(java.util.Date)">setReplyTime</a>.
 * </ul>
 * <p>
 * You cannot instantiate this class directly. You must use one of the <a href="PAPHeader.html#newResponsePush(java.lang.String)">constructor</a> methods
 * available from the header.
 * 
 * @see PAPResultHelper
 * 
 */
public class PAPPushResp extends PAPBean {

	/**
	 * The <code>push-id</code> attribute for the <code>push-response</code> element.
	 */
	public static final String PUSH_ID = "push-id";

	/**
	 * The <code>sender-address</code> attribute for the <code>push-response</code> element.
	 */
	public static final String SENDER_ADDRESS = "sender-address";

	/**
	 * The <code>sender-name</code> attribute for the <code>push-response</code> element.
	 */
	public static final String SENDER_NAME = "sender-name";

	/**
	 * The <code>reply-time</code> attribute for the <code>push-response</code> element.
	 */
	public static final String REPLY_TIME = "reply-time";

	/**
	 * The <code>progress-note</code> sub-element for the <code>push-response</code> element.
	 */
	public static final String PROGRESS_NOTE = "progress-note";

	/**
	 * The <code>response-result</code> sub-element for the <code>push-response</code> element.
	 */
	public static final String RESPONSE_RESULT = "response-result";

	/**
	 * Static table for all push-response instances, filled once when the class loads.
	 */
	protected static HashMap fieldTypes = new HashMap();

	/**
	 * Per-instance values, so each response keeps its own notes and results.
	 */
	protected HashMap values = new HashMap();

	static {
		register(fieldTypes, PUSH_ID, FIELD_STRING, true);
		register(fieldTypes, SENDER_ADDRESS, FIELD_STRING, false);
		register(fieldTypes, SENDER_NAME, FIELD_STRING, false);
		register(fieldTypes, REPLY_TIME, FIELD_STRING, false);
		// The key matches the tag of PAPProgressBean.
		register(fieldTypes, PROGRESS_NOTE, FIELD_BEAN_N, false);
		// The key matches the tag of PAPRespResult.
		register(fieldTypes, RESPONSE_RESULT, FIELD_BEAN_1, true);
	}

	/**
	 * Creates "push-response message".
	 */
	public PAPPushResp() {
		super("push-response");
		type = PUSH_RESP;
	}

	/**
	 * Needed so PAPBean can read this subclass's static table.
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
