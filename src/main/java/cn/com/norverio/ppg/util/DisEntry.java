/*
 * Holds one cache entry's key bytes, value bytes and remaining time in whole seconds, and is
 * Serializable so vectors of entries can be written to files and read back.
 */
package cn.com.norverio.ppg.util;

import java.io.Serializable;

class DisEntry implements Serializable {
	DisEntry(byte[] key,byte[] value,int timer){
		this.key=key;
		this.value=value;
		this.timer=timer;
	}

	public byte[] getKey() {
		return key;
	}

	public byte[] getValue() {
		return value;
	}

	public void setValue(byte[] value) {
		this.value = value;
	}

	public int getTimer() {
		return timer;
	}
	public void setTimer(int timer) {
		this.timer = timer;
	}
	private byte[] key=null;
	private byte[] value=null;
	private int timer = 0;
}
