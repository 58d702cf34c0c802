/*
 * Models a PAP element whose tag name the caller supplies, with one optional string field,
 * "value", stored per instance while the field table is shared by all instances.
 */
package com.caltarex.ppg.pap.beans;

import java.util.HashMap;

/**
 * Used for the "unknown" bean.
 * 
 * @see PAPPushMsgHelper
 * 
 */
public class PapUnknownBean extends PAPBean {

	public static final String TAG_NAME = "unknown";

	protected static HashMap fieldTypes = new HashMap();

	protected HashMap values = new HashMap();

	static {
		register(fieldTypes, "value", FIELD_STRING, false);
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
	 * Creates a new "unknown".
	 */
	public PapUnknownBean(String tagname) {
		// No type is assigned here, and the tag comes from the argument rather than TAG_NAME.
		super(tagname);
	}
}
