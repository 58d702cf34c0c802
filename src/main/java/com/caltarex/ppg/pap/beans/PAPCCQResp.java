package com.caltarex.ppg.pap.beans;

import java.util.HashMap;

/**
 * Used for the <code>ccq-response</code> DTD element of a PAP message.
 * <p>
 * The structure of this element is defined as follows:
 * 
 * <pre>
 * &lt;!ELEMENT ccq-response (address+) &gt;
 * &lt;!ATTLIST ccq-response
 *   query-id    CDATA #IMPLIED &gt;
 * &lt;!ELEMENT address (#PCDATA)&gt;
 * &lt;!ATTLIST address
 *   code        CDATA #REQUIRED
 *   desc        CDATA #IMPLIED
 *   valid       (capable|incapable) #IMPLIED&gt;
 * </pre>
 * 
 * where:
 * <ul>
 * <li> the <code>query-id</code> and <code>code</code> attributes of the message correspond to those of the HTTP header parameters.
 * <li> the address contains information on the validity of each of the user addresses of the initial CCQ message.
 * </ul>
 * <p>
 * You cannot instantiate this class directly. You must use one of the constructor methods available from the <a
 * href="PAPMessage.html#newResponseCCQ()">PAP message</a>.
 * 
 * @see PAPCCQMsg
 * 
 */
public class PAPCCQResp extends PAPBean {

	/**
	 * The <code>query-id</code> attribute for the <code>ccq-response</code> element.
	 */
	public static final String QUERY_ID = "query-id";

	/**
	 * The <code>code</code> attribute for the <code>ccq-response</code> element.
	 */
	public static final String CODE = "code";

	/**
	 * The <code>desc</code> attribute for the <code>ccq-response</code> element.
	 */
	public static final String DESC = "desc";

	/**
	 * The <code>address</code> sub-element for the <code>ccq-response</code> element.
	 */
	public static final String ADDRESS = "address";

	/**
	 * Static and shared by all ccq-response instances. It is filled once at class load, before any
	 * constructor can run.
	 */
	protected static HashMap fieldTypes = new HashMap();

	/**
	 * Per-instance values, reached by PAPBean only through getValues().
	 */
	protected HashMap values = new HashMap();

	static {
		register(fieldTypes, QUERY_ID, FIELD_STRING, false);
		register(fieldTypes, CODE, FIELD_STRING, true);
		register(fieldTypes, DESC, FIELD_STRING, false);
		register(fieldTypes, ADDRESS, FIELD_BEAN_1, true);
	}

	@Override
	protected HashMap getFieldTypes() {
		return fieldTypes;
	}

	@Override
	protected HashMap getValues() {
		return values;
	}

	/**
	 * Creates a new "ccq-response".
	 */
	public PAPCCQResp() {
		super("ccq-response");
		type = CCQ_RESP;
	}
}
