package com.caltarex.ppg.pap.beans;

import java.util.HashMap;

/**
 * Used for the <code>resultnotification-message</code> DTD element of a PAP message.
 * <p>
 * This element is sent from the PPG to the PI. The structure of this element is defined as follows:
 * 
 * <pre>
 * &lt;!ELEMENT resultnotification-message (address)&gt;
 * &lt;!ATTLIST resultnotification-message    
 *   push-id           CDATA #REQUIRED
 *   sender-address    CDATA #IMPLIED
 *   sender-name       CDATA #IMPLIED
 *   received-time     CDATA #IMPLIED
 *   event-time        CDATA #IMPLIED
 *   message-state     CDATA #REQUIRED 
 *   code              CDATA #REQUIRED
 *   desc              CDATA #IMPLIED &gt;
 * &lt;!ELEMENT address (#PCDATA)&gt;
 * &lt;!ATTLIST address
 *   code                 CDATA #REQUIRED
 *   desc                 CDATA #IMPLIED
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
 * <li> the address may be of kind <code>user</code> or <code>url</code> (based on the usage of the service). For more information, please see the page on an
 * <a href="PAPAddress.html#setUser(java.lang.String)">user address</a> and the page on an <a href="PAPAddress.html#setUrl(java.lang.String)">url
 * address</a> .
 * <li> a <code>quality-of-service</code> sub-element indicates that a <a href="PAPAddress.html#setUser(java.lang.String)">user address</a> sub-element was
 * successfully transformed into a url.
 * </ul>
 * <p>
 * You cannot instantiate this class directly. You must use one of the <a href="PAPHeader.html#newMessageNotification(java.lang.String)">constructor</a>
 * methods available from the header.
 * 
 */
public class PAPNotificationMsg extends PAPBean {

	/**
	 * The <code>push-id</code> attribute for the <code>resultnotification-message</code> element.
	 */
	public static final String PUSH_ID = "push-id";

	/**
	 * The <code>sender-address</code> attribute for the <code>resultnotification-message</code> element.
	 */
	public static final String SENDER_ADDRESS = "sender-address";

	/**
	 * The <code>sender-name</code> attribute for the <code>resultnotification-message</code> element.
	 */
	public static final String SENDER_NAME = "sender-name";

	/**
	 * The <code>received-time</code> attribute for the <code>resultnotification-message</code> element.
	 */
	public static final String RECEIVED_TIME = "received-time";

	/**
	 * The <code>event-time</code> attribute for the <code>resultnotification-message</code> element.
	 */
	public static final String EVENT_TIME = "event-time";

	/**
	 * The <code>message-state</code> attribute for the <code>resultnotification-message</code> element.
	 */
	public static final String MESSAGE_STATE = "message-state";

	/**
	 * The <code>code</code> attribute for the <code>resultnotification-message</code> element.
	 */
	public static final String CODE = "code";

	/**
	 * The <code>desc</code> attribute for the <code>resultnotification-message</code> element.
	 */
	public static final String DESC = "desc";

	/**
	 * The <code>address</code> sub-element for the <code>resultnotification-message</code> element.
	 */
	public static final String ADDRESS = "address";

	/**
	 * The <code>quality-of-service</code> sub-element for the <code>address</code> element.
	 */
	public static final String QOS = "quality-of-service";

	/**
	 * Shared by all resultnotification-message instances and filled once at class load. Adding a
	 * field means adding a register call below, not touching instances.
	 */
	protected static HashMap fieldTypes = new HashMap();

	/**
	 * Per-instance values, so each notification holds its own attributes and address.
	 */
	protected HashMap values = new HashMap();

	static {
		register(fieldTypes, PUSH_ID, FIELD_STRING, true);
		register(fieldTypes, SENDER_ADDRESS, FIELD_STRING, false);
		register(fieldTypes, SENDER_NAME, FIELD_STRING, false);
		register(fieldTypes, RECEIVED_TIME, FIELD_STRING, false);
		register(fieldTypes, EVENT_TIME, FIELD_STRING, false);
		register(fieldTypes, MESSAGE_STATE, FIELD_STRING, true);
		register(fieldTypes, CODE, FIELD_STRING, true);
		register(fieldTypes, DESC, FIELD_STRING, false);
		register(fieldTypes, ADDRESS, FIELD_BEAN_1, true);
		// QOS describes the address element, yet it is registered in this message's own table.
		register(fieldTypes, QOS, FIELD_BEAN_1, false);
	}

	/**
	 * The override is what lets PAPBean reach this subclass's static table, since fields are not
	 * polymorphic.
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
	 * Creates a new "resultnotification-message".
	 */
	public PAPNotificationMsg() {
		super("resultnotification-message");
		type = NOTIFICATION_MSG;
	}
}
