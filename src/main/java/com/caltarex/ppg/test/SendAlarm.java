package com.caltarex.ppg.test;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.mgmt.bos.Alarm;
import com.caltarex.mgmt.reporter.ReporterException;

/**
 * SendAlarm is a java utility which sends alarm to PPG. It is useful to drive PPG Alarm based
 * tests without troublesome manipulation.
 */
public class SendAlarm
{
	public static void main(String[] args)
	{
		// Exactly four arguments. Level and alarmCode must parse as ints, or parseInt throws.
		if(args.length!=4)
		{
			System.out.println("Usage: java com.caltarex.ppg.test.SendAlarm <host> <level> <alarmCode> <msg>");
			// msg is the alarm message
			System.exit(1);
		}
		String hostname = args[0];
		int level = Integer.parseInt(args[1]);
		int alarmCode = Integer.parseInt(args[2]);
		String msg = args[3];
		Alarm a = new Alarm(hostname, "PPG", "PPG", level, alarmCode, msg);
		
			FastCache cache = null;
			try {
				cache = new FastCache();
			} catch (FastCacheException e) {
				e.printStackTrace();
			}
			// This runs even if the FastCache constructor failed and cache is null. Every store
			// failure is reported with its cause as ReporterException(5), and the tool exits with 1.
			try {
				a.store(cache);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					throw new ReporterException(5);
				} catch (ReporterException e1) {
					e1.printStackTrace();
				}
				System.exit(1);
			}
	}
}
