package com.caltarex.ppg.pap.beans;

import java.util.HashMap;

/**
 * Used for the <code>quality-of-service</code> DTD element of a PAP message.
 * <p>
 * This element is sent from the PI to the PPG. The structure of this element is defined as follows:
 * 
 * <pre>
 * &lt;!ELEMENT quality-of-service (delivery-method|bearer|network|priority)*&gt;
 * &lt;!ATTLIST quality-of-service          
 *   delivery-method            (unconfirmedpush|confirmedpush|notspecified) #REQUIRED,
 *   network                    CDATA #IMPLIED,
 *   network-required           (true|false) #IMPLIED,
 *   bearer                     CDATA #IMPLIED,
 *   bearer-required            (true|false) #IMPLIED,
 *   priority                   (low|medium|high) #REQUIRED&gt;
 * </pre>
 * 
 * where:
 * <ul>
 * <li> the <code>priority</code> attribute can have the values <i>high</i>, <i>medium</i> or <i>low</i>. These values indicate the urgency for that
 * message to get sent.
 * <li> the <code>delivery-method</code> attribute can have the values: <i>notspecified</i>, <i>confirmedpush</i> or <i>unconfirmedpush</i>.
 * <ul>
 * <li> <i>notspecified</i> indicates that no particular strategy is demanded.
 * <li> <i>confirmedpush</i> indicates that the push has to be acknowledged and transaction control for the push is needed.
 * <li> <i>unconfirmedpush</i> indicates that the push does not need to be acknowledged and transaction control for the push is not needed).
 * </ul>
 * <li> the <code>network</code> attribute specifies the underlying network on which the push message is to be transmitted (such as e.g. GSM).
 * <li> if the <code>network-required</code> attribute is <i>true</i>, then the push message must be transmitted over the specified network. If <i>false</i>,
 * then the PPG is free to have it transmitted over other networks.
 * <li> the <code>bearer</code> attribute specifies the underlying bearer over which the push message is to be transmitted (such as e.g. GPRS).
 * <li> if the <code>bearer-required</code> attribute is <i>true</i>, then the push message must be transmitted over the specified bearer network. If <i>false</i>,
 * then the bearer selection is left to the implementation.
 * </ul>
 * <p>
 * You cannot instantiate this class directly. You must use one of the <a href="PAPPushMsgHelper.html#setQos(com.caltarex.pap.beans.QOSBean)">constructor</a>
 * methods available from the push message.
 * 
 * @see PAPPushMsg
 * @see PAPAddress
 * 
 */
public class PAPQOSBean extends PAPBean {

	/**
	 * The <code>priority</code> attribute for the <code>quality-of-service</code> element.
	 */
	public static final String PRIORITY = "priority";

	/**
	 * The <code>delivery-method</code> attribute for the <code>quality-of-service</code> element.
	 */
	public static final String DELIVERY_METHOD = "delivery-method";

	/**
	 * The <code>network</code> attribute for the <code>quality-of-service</code> element.
	 */
	public static final String NETWORK = "network";

	/**
	 * The <code>network-required</code> attribute for the <code>quality-of-service</code> element.
	 */
	public static final String NETWORK_REQUIRED = "network-required";

	/**
	 * The <code>bearer</code> attribute for the <code>quality-of-service</code> element.
	 */
	public static final String BEARER = "bearer";

	/**
	 * The <code>bearer-required</code> attribute for the <code>quality-of-service</code> element.
	 */
	public static final String BEARER_REQUIRED = "bearer-required";

	/**
	 * One static table for every quality-of-service bean, registered once at class load. The same
	 * class serves both the message level and the address level.
	 */
	protected static HashMap fieldTypes = new HashMap();

	/**
	 * Per-instance values, so a message-level QOS and an address-level QOS never share settings.
	 */
	protected HashMap values = new HashMap();

	static {
		// quality-of-service  <!ATTLIST>
		register(fieldTypes, PRIORITY, FIELD_STRING, false);
		// All six entries are registered with false. The DTD-required priority and delivery-method
		// get their values from the constructor defaults instead.
		register(fieldTypes, DELIVERY_METHOD, FIELD_STRING, false);
		register(fieldTypes, NETWORK, FIELD_STRING, false);
		register(fieldTypes, NETWORK_REQUIRED, FIELD_BOOLEAN, false);
		register(fieldTypes, BEARER, FIELD_STRING, false);
		register(fieldTypes, BEARER_REQUIRED, FIELD_BOOLEAN, false);
	}

	/**
	 * Creates a new "quality-of-service".
	 */
	public PAPQOSBean() {
		// The init calls below must follow super(), because values is assigned only after the
		// superclass constructor returns. No type is set for this bean.
		super("quality-of-service");
		// initialize these fields as warranted by the PPG.
		// priority (low|medium|high) 'medium'
		init(PRIORITY, "medium");
		// delivery-method (unconfirmedpush|confirmedpush|notspecified) 'notspecified'
		init(DELIVERY_METHOD, "notspecified");
		// network-required (true|false) 'false'
		init(NETWORK_REQUIRED, false);
		// bearer-required (true|false) 'false'
		init(BEARER_REQUIRED, false);
	}

	/**
	 * Lets PAPBean see this class's table; a static field is not resolved polymorphically.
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
