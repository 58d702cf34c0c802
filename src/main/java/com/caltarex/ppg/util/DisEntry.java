package com.caltarex.ppg.util;

import com.caltarex.ppg.dtd.DTDUtils;
import com.caltarex.ppg.dtd.PushMessage;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One serialized table entry (key, value, timer in seconds) as written to and read from the
 * converter's dump files. Because serialVersionUID is fixed, the field layout is part of the file
 * format.
 */
class DisEntry implements Serializable{
	private static final long serialVersionUID = 1L;

	DisEntry(byte[] key, byte[] value, int timer) {
		this.key = key;
		this.value = value;
		this.timer = timer;
	}

	public byte[] getKey() {
		return key;
	}

	public byte[] getValue() {
		return value;
	}
	
	/**
	 * Parses value in the old byte layout and re-encodes it unless the status is DELAYED. The
	 * re-encoded bytes replace value. On any exception the current bytes are returned.
	 */
	public byte[] getConvertValue() {
		PushMessage pumsg = new PushMessage();
		try {
			pumsg.loadFromOldByteArray(value);
			if (pumsg.getStatus() != DTDUtils.DELAYED) {
				value = pumsg.toByteArray();
			}

		} catch (Exception e) {
			System.out.println("error");
			e.printStackTrace();
		}
		return value;
	}

	public String toString() {
		return "DisEntry [key=" + Arrays.toString(key) + ", value="
				+ Arrays.toString(value) + ", timer=" + timer + "]";
	}

	public int getTimer() {
		return timer;
	}

	public void setTimer(int timer) {
		this.timer = timer;
	}

	private byte[] key = null;
	private byte[] value = null;
	private int timer = 0;
}
