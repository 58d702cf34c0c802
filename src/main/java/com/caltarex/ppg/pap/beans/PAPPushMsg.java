package com.caltarex.ppg.pap.beans;

import java.util.HashMap;

/**
 * Used for the <code>push-message</code> DTD element of a PAP message.
 * <p>
 * This element is sent from the PI to the PPG. The structure of this element is defined as follows:
 * 
 * <pre>
 * &lt;!ELEMENT push-message (address|quality-of-service)+ &gt;
 * &lt;!ATTLIST push-message   
 *   push-id                    CDATA #REQUIRED
 *   replace-push-id            CDATA #IMPLIED
 *   replace-method             (all|first|last) #IMPLIED
 *   deliver-before-timestamp   CDATA #IMPLIED
 *   deliver-after-timestamp    CDATA #IMPLIED
 *   source-reference           CDATA #IMPLIED
 *   ppg-notify-requested-to    CDATA #IMPLIED
 *   progress-notes-requested   (true|false) #IMPLIED&gt;
 * &lt;!ELEMENT address (#PCDATA)&gt;
 * &lt;!ATTLIST address        
 *   code                       CDATA #REQUIRED
 *   desc                   CDATA #IMPLIED
 *   progress-notes-requested   (true|false) #IMPLIED&gt;
 * </pre>
 * 
 * where:
 * <ul>
 * <li> the address may be of kind <code>user</code> or <code>url</code> (based on the usage of the service). For more information, please see the page on an
 * <a href="PAPAddress.html#setUser(java.lang.String)">user address</a> and the page on an <a href="PAPAddress.html#setUrl(java.lang.String)">url
 * address</a> .
 * <li>If the <code>progress-notes-requested</code> attribute has been specified for an address, then it overwrites anything that may have been indicated on the
 * <code>progress-note-requested</code> attribute of the push message.
 * <li>If a <a href="#setReplaceMethod(java.lang.String)">value</a> is <i>all</i> or <i>not specified</i>, then the content of the message must not be
 * displayed until the user acknowledges his wish to read it. If its value is <i>first</i>, then the last message in a series of which a push-message stays
 * unacknowledged by the user is displayed. If its value is <i>last</i>, then the first message in a series of which a push-message is not acknowledged by the
 * user is displayed.
 * <li> if a <code>quality-of-service</code> sub-element is <a href="#setQos(com.caltarex.pap.beans.QOSBean)">specified</a>, it applies to the whole message
 * (unless the same QOS is supplied at the address level, in which case that of the address overrides that of the message).
 * <li>A <code>delivery-method</code> attribute of value <code>unconfirmedpush</code> or <code>notspecified</code> results in a notification the result of the
 * push can <b>not</b> be notified to the PI.
 * <li>The <code>deliver-before-timestamp</code> attribute is a <a href="#setDeliveryTimeBefore(java.util.Date)">delivery deadline</a>, that is a last chance
 * to have a push message delivered, if it hasn't been delivered before. Its value is formatted with the following general and time differential formats:
 * YYYY-MM-DDThh:mm:ssTZD (eg 1997-07-16T19:20:30+01:00 where TZD=Time Zone designator).
 * <li>The <code>deliver-after-timestamp</code> attribute is a <a href="#setDeliveryTimeAfter(java.util.Date)">time limit</a> which must not be exceeded
 * before a push message can be delivered. Its value is formatted with the same formats as that of the <code>deliver-before-timestamp</code> attribute.
 * </ul>
 * <p>
 * You cannot instantiate this class directly. You must use one of the
 * <a href="PAPHeader.html#newMessagePush(java.lang.String)">constructor</a> methods available in the header.
 * 
 * @see PAPPushMsgHelper
 * 
 */
public class PAPPushMsg extends PAPBean {

	/**
	 * The <code>push-id</code> attribute for the <code>push-message</code> element.
	 */
	public static final String PUSH_ID = "push-id";

	/**
	 * The <code>replace-push-id</code> attribute for the <code>push-message</code> element.
	 */
	public static final String REPLACE_PUSH_ID = "replace-push-id";

	/**
	 * The <code>replace-method</code> attribute for the <code>push-message</code> element.
	 */
	public static final String REPLACE_METHOD = "replace-method";

	/**
	 * The <code>deliver-before-timestamp</code> attribute for the <code>push-message</code> element.
	 */
	public static final String DELIVER_BEFORE = "deliver-before-timestamp";

	/**
	 * The <code>deliver-after-timestamp</code> attribute for the <code>push-message</code> element.
	 */
	public static final String DELIVER_AFTER = "deliver-after-timestamp";

	/**
	 * The <code>source-reference</code> attribute for the <code>push-message</code> element.
	 */
	public static final String SOURCE_REFERENCE = "source-reference";

	/**
	 * The <code>ppg-notify-requested-to</code> attribute for the <code>push-message</code> element.
	 */
	public static final String PPG_NOTIFY_REQUESTED_TO = "ppg-notify-requested-to";

	/**
	 * Wether progress notes are <a href="PAPAddress.html#setProgressNotes(com.caltarex.pap.beans.ProgressBean)">requested</a> (attribute
	 * <code>progress-notes-requested</code> of element <code>push-message</code>).
	 */
	public static final String PROGRESS_NOTES_REQUESTED = "progress-notes-requested";

	/**
	 * The <code>address</code> sub-element for the <code>push-message</code> element.
	 */
	public static final String ADDRESS = "address";

	/**
	 * The <code>quality-of-service</code> sub-element for the <code>push-message</code> element.
	 */
	public static final String QOS = "quality-of-service";

	/**
	 * Static table shared by every push-message and registered once at class load. The
	 * constructor's init calls depend on these entries already existing, which class loading
	 * guarantees.
	 */
	protected static HashMap fieldTypes = new HashMap();

	/**
	 * Per-instance values, so defaults written by one constructor call never leak into another
	 * message.
	 */
	protected HashMap values = new HashMap();

	static {
		register(fieldTypes, PUSH_ID, FIELD_STRING, true);
		register(fieldTypes, REPLACE_PUSH_ID, FIELD_STRING, false);
		register(fieldTypes, REPLACE_METHOD, FIELD_STRING, false);
		register(fieldTypes, DELIVER_BEFORE, FIELD_STRING, false);
		register(fieldTypes, DELIVER_AFTER, FIELD_STRING, false);
		register(fieldTypes, SOURCE_REFERENCE, FIELD_STRING, false);
		register(fieldTypes, PPG_NOTIFY_REQUESTED_TO, FIELD_STRING, false);
		register(fieldTypes, PROGRESS_NOTES_REQUESTED, FIELD_BOOLEAN, false);
		register(fieldTypes, ADDRESS, FIELD_BEAN_N, true);
		register(fieldTypes, QOS, FIELD_BEAN_1, false);
		// The literal matches PapUnknownBean.TAG_NAME but does not reference it, so changing one
		// does not change the other.
		register(fieldTypes, "unknown", FIELD_BEAN_1, false);
	}

	/**
	 * Since fields are not polymorphic, PAPBean reaches this table only through the override.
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
	 * Creates a new "push-message".
	 */
	public PAPPushMsg() {
		super("push-message");
		// Instance field initializers, including values, run only after super()
		// returns, so the init calls below must stay after it.
		type = PUSH_MSG;
		// initialize defaults for these fields as warranted by the PPG.
		// progress-notes-requested (true|false) 'false'
		init(PROGRESS_NOTES_REQUESTED, false);
		// replace-method (all|first|last) 'all'
		init(REPLACE_METHOD, "all");
	}
}
