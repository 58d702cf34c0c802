package com.caltarex.ppg.util;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.ppg.Constants;

import java.util.Vector;

public class FcdbPushDataTest {

	private static FastCache handle = null;

	public static void main(String[] args) throws Exception {

		// initialize handle
		try {
			handle = new FastCache("FcdbPushDataConverter");

		} catch (Exception ex) {
			fatal("Unable to get FastCache handle (" + ex + ")");
		}
		handle.listSetup(Constants.DB_PUSHREQ_ID, null, true);

		// The first listed entry serves as template for value and timer. An empty table makes
		// elementAt(0) throw.
		Vector vec = handle.listEntries(100);
		FastCache.Entry entry = (FastCache.Entry) vec.elementAt(0);
		// Keys are the counter followed by a fixed suffix. The timer is the remaining seconds,
		// relative: with the top bit set they would be taken as an absolute time long past.
		for (int i=0; i<500000; i++)
		handle.put(Constants.DB_PUSHREQ_ID, (i+"000555010000@test.example").getBytes(), entry.getValue(), ((entry.getTimer() == null ? 0
				: (int) (entry.getTimer().getTimeToExpiration() / 1000))));

	}

	private static void fatal(String error) {
		System.err.println(error);
		System.exit(0);
	}

}
