package com.caltarex.ppg.pap.beans;

import java.util.HashMap;

/**
 * Used for the <code>ccq-message</code> DTD element of a PAP message.
 * <p>
 * The structure of this element is defined as follows:
 * 
 * <pre>
 * &lt;!ELEMENT ccq-message (address+) &gt;
 * &lt;!ATTLIST ccq-message
 *  query-id    CDATA #IMPLIED
 *  app-id      CDATA #IMPLIED &gt;
 * </pre>
 * 
 * where:
 * <ul>
 * <li> the <code>app-id</code> and <code>query-id</code> attributes of the message correspond to those of the HTTP header parameters.
 * <li> the address may be of kind <code>user</code> or <code>url</code> (based on the usage of the service). For more information, please see the page on an
 * <a href="PAPAddress.html#setUser(java.lang.String)">user address</a> and the page on an <a href="PAPAddress.html#setUrl(java.lang.String)">url
 * address</a>.
 * </ul>
 * <p>
 * You cannot instantiate this class directly. You must first fill in a <a href="PAPHeader.html">header</a> before being able to instantiate a message, and
 * then use one of its <a href="PAPHeader.html#newMessageCCQ()">constructor</a> methods to instatiate this class.
 * 
 * @see PAPCCQMsgHelper
 * 
 */
public class PAPCCQMsg extends PAPBean {

	/**
	 * The <code>query-id</code> attribute for the <code>ccq-message</code> element.
	 */
	public static final String QUERY_ID = "query-id";

	/**
	 * The <code>app-id</code> attribute for the <code>ccq-message</code> element.
	 */
	public static final String APP_ID = "app-id";

	/**
	 * The <code>address</code> sub-element for the <code>ccq-message</code> element.
	 */
	public static final String ADDRESS = "address";

	/**
	 * Static, so every ccq-message shares one table, filled once by the static block below when
	 * the class loads. Each bean class declares its own table so that registrations never mix
	 * between element types.
	 */
	protected static HashMap fieldTypes = new HashMap();

	/**
	 * Each instance gets its own map, so two messages never share attribute or address values.
	 */
	protected HashMap values = new HashMap();

	static {
		register(fieldTypes, QUERY_ID, FIELD_STRING, false);
		register(fieldTypes, APP_ID, FIELD_STRING, false);
		register(fieldTypes, ADDRESS, FIELD_BEAN_1, true);
	}

	/**
	 * Java fields are not polymorphic, so PAPBean code can reach this class's table only through
	 * this override.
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
	 * Creates a new "ccq-message" to contain a <a href="PAPAddress.html">list</a> of user addresses.
	 */
	public PAPCCQMsg() {
		super("ccq-message");
		type = CCQ_MSG;
	}
}
