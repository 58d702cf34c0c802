package com.caltarex.ppg.pap.beans;

import java.util.HashMap;

/**
 * Used for the <code>progress-note</code> DTD element of a PAP message.
 * <p>
 * This element is used to indicate to a PI some information on a push message it sent, e.g. delivery or a failure to deliver for temporary reasons (the client
 * cannot be reached). A progress note can be sent from the PPG to PI in one of the following circumstances:
 * <ul>
 * <li> The push message contains the request for the notification of at least one progress note (see <a
 * href="PAPPushMsgHelper.html#setProgressNotes(com.caltarex.pap.beans.ProgressBean)">setProgressNotes</a>)
 * <li> The push message has been designated at <a href="PAPAddress.html#setProgressNotes(com.caltarex.pap.beans.ProgressBean)">address</a> level whether a
 * progress note should be sent for that address .
 * </ul>
 * <p>
 * The structure of this element is defined as follows:
 * 
 * <pre>
 * &lt;!ELEMENT progress-note (#PCDATA)&gt;
 * &lt;!ATTLIST progress-note
 *   stage        CDATA #REQUIRED
 *   note         CDATA #IMPLIED
 *   time         CDATA #IMPLIED&gt; 
 * </pre>
 * 
 * where
 * <ul>
 * <li> the value for the <code>stage</code> attribute is one among: <i>generated</i>, <i>accepted</i>, <i>rejected</i>, <i>delivered</i>, <i>undeliverable</i>,
 * <i>expired</i>, <i>unknown</i>, <i>denied</i>
 * <li> the <code>note</code> attribute is an optional text string which provides some additional information to the PI. This string will be UTF-8 format.
 * <li> the <code>time</code> attribute is an optional string representing the time stamp of the event that generated the progress-note. Its value is
 * formatted with the following general and time differential formats: YYYY-MM-DDThh:mm:ssTZD (eg 1997-07-16T19:20:30+01:00 where
 * TZD=Time Zone designator).
 * </ul>
 * <p>
 * You cannot instantiate this class directly. You must use one of the <a href="PAPPushMsgHelper.html#setProgressNotes(java.util.Vector)">constructor</a>
 * methods available from the push message helper.
 * 
 * @see PAPPushMsgHelper
 * 
 */
public class PAPProgressBean extends PAPBean {

	/**
	 * The <code>stage</code> attribute for the <code>progress-note</code> element.
	 */
	public static final String STAGE = "stage";

	/**
	 * The <code>note</code> attribute for the <code>progress-note</code> element.
	 */
	public static final String NOTE = "note";

	/**
	 * The <code>time</code> attribute for the <code>progress-note</code> element.
	 */
	public static final String TIME = "time";

	/**
	 * One static table for every progress-note, filled once at class load. Every entry is a
	 * string attribute; this element has no sub-element entries.
	 */
	protected static HashMap fieldTypes = new HashMap();

	/**
	 * Per-instance values, so notes attached to different messages or addresses do not share
	 * state.
	 */
	protected HashMap values = new HashMap();

	static {
		register(fieldTypes, STAGE, FIELD_STRING, true);
		register(fieldTypes, NOTE, FIELD_STRING, false);
		register(fieldTypes, TIME, FIELD_STRING, false);
	}

	/**
	 * Lets PAPBean reach this class's table, since static fields are not overridden.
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
	 * Creates a new "progress-note".
	 */
	public PAPProgressBean() {
		// The tag name matches the PROGRESS_NOTE key in PAPPushResp. No type is assigned, so
		// PAPBean's value is kept.
		super("progress-note");
	}
}
