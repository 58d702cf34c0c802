package com.caltarex.ppg.pap.beans;

import java.util.HashMap;

/**
 * Used for the <code>response-result</code> DTD element of a PAP message.
 * <p>
 * You cannot instantiate this class directly. You must use one of the
 * <a href="PAPPushMsgHelper.html#setPPG_NotifyRequestedTo(java.lang.String)">constructor</a> methods available from the push message helper.
 * <p>
 * Please consult the page on the <a href="PAPPushResp.html">Push response message</a> for the definition of this element. The same rules as those described in
 * <a href="PAPRespResult.html#setCode(java.lang.String)">setCode()</a> and <a href="PAPRespResult.html#setDescription(java.lang.String)">setDescription()
 * </a> for status values must be applied.
 * 
 */
public class PAPRespResult extends PAPBean {
	public static final String CODE = "code";

	public static final String DESC = "desc";

	/**
	 * Static table shared by all response-result beans, filled once at class load.
	 */
	protected static HashMap fieldTypes = new HashMap();

	/**
	 * Per-instance values, one set per response-result.
	 */
	protected HashMap values = new HashMap();

	static {
		register(fieldTypes, CODE, FIELD_STRING, true);
		register(fieldTypes, DESC, FIELD_STRING, false);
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
	 * Creates a new "response-result".
	 */
	public PAPRespResult() {
		super("response-result");
		type = PUSH_RESP;
	}
}
