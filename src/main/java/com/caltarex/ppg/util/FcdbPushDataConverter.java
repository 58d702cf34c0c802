/*
 * Command-line tool that saves a FastCache table to serialized files, loads those files back into
 * the table, or flushes the table, as chosen by the first argument. The second argument must equal
 * Constants.DB_PUSHREQ_ID. Saving lists the table in batches and wraps each entry, with its
 * remaining lifetime in seconds, as a DisEntry. Vectors of these entries are written to files
 * named tableId.redis.N, numbered from 0. Loading reads the files in order and spreads each file's
 * entries over worker threads, which write converted values back through the shared static handle
 * set by main.
 */
package com.caltarex.ppg.util;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.ppg.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class FcdbPushDataConverter {

	private static String operation = "";
	private static int iTableId = 0;
	private static FastCache handle = null;
	/**
	 * Number of entries gathered before a file is written. A file can exceed it by up to one
	 * batch, because the check runs after each whole batch.
	 */
	private int MaxOptRecords = 100000;
	private static int piece = 100;
	/**
	 * Live DistributeThreads; redis waits until each of them has removed itself.
	 */
	Hashtable map_threads = new Hashtable();
	private int lastLocation = 0;
	private int location = 0;
	private static int threadnum = 50;
	private static final int LINE_SIZE = 80;

	public static void main(String[] args) throws Exception {
		// fatal exits with status 1. A missing second argument ends up in fatal
		// through the catch below.
		if (args == null || args.length == 0)
			fatal("Usage: fcdbPushDataConvert.sh <save/load/flush> <22>");
		// First parse command arguments
		try {
			operation = args[0];
			iTableId = Integer.parseInt(args[1]);
			if (iTableId != Constants.DB_PUSHREQ_ID) {
				fatal("Only 22 table operation");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			fatal(ex.getMessage());
		}

		// Second initialize handle
		try {
			handle = new FastCache("FcdbPushDataConverter");

		} catch (Exception ex) {
			fatal("Unable to get FastCache handle (" + ex + ")");
		}

		// Third run the requested operation
		FcdbPushDataConverter test = new FcdbPushDataConverter();
		if (operation.equals("save")) {
			test.runSave(iTableId);
		} else if (operation.equals("load")) {
			test.runLoad();
		} else if (operation.equals("flush")) {
			test.runFlush();
		} else {
			fatal("Usage: fcdbPushDataConvert.sh <save/load/flush> <22>");
		}

	}

	public void runSave(int iTableId) throws Exception {
		// Old files are deleted first because loading reads numbered files up to the first gap.
		// Leftover files from a larger earlier save would otherwise be loaded too.
		clearFile(iTableId);
		listSave(iTableId);
		System.out.println("\n   !!! FINISHED !!!\n");
		sleep(50);
	}

	private void listSave(int iTableId) throws Exception {

		Vector curv;
		DisEntry curent;
		Vector vc = new Vector();
		listInit(iTableId);
		Long start = System.currentTimeMillis();
		System.out.println("Loading...");
		System.out.println("Retreving piece ...:" + piece);
		int filenum = 0;
		int size = 0;
		do {
			curv = handle.listEntries(piece);
			size += curv.size();
			FastCache.Entry entry = null;
			for (int i = 0; i < curv.size(); ++i) {
				entry = (FastCache.Entry) curv.elementAt(i);
				// Timer is the remaining time in whole seconds, or 0 when there is no timer or no
				// time left; for example, 90500 ms becomes 90.
				curent = new DisEntry(entry.getKey(), entry.getValue(),
						entry.getTimer() == null ? 0 : entry.getTimer()
								.getTimeToExpiration() == 0 ? 0
								: (int) (entry.getTimer()
										.getTimeToExpiration() / 1000));
				vc.add(curent);
			}
			if (vc.size() >= MaxOptRecords) {
				save(iTableId, vc, filenum++);
				vc.clear();
			}
		} while (curv != null && curv.size() > 0);
		// Writes what is left after the last full group; an empty table writes no file.
		if (vc.size() > 0) {
			save(iTableId, vc, filenum++);
			vc.clear();
		}
		Long stop = System.currentTimeMillis();
		System.out.println("ListEntries,size:" + size);
		System.out.println("spent " + (stop - start) / 1000 + " seconds");
	}

	private void save(int iTableId, Vector vc, int curfile) throws Exception {
		System.out.println("Starting to save data to file...");
		Long st = System.currentTimeMillis();
		ObjectOutputStream oos = null;
		FileOutputStream os = null;
		try {
			// A relative name, resolved against the working directory, as it is again by load and
			// clearFile.
			os = new FileOutputStream(iTableId + ".redis." + curfile);
			oos = new ObjectOutputStream(new BufferedOutputStream(os));
			oos.writeObject(vc);
		} catch (Exception e) {
			throw e;
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException ioex) {
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException ioex) {
				}
			}
			Long ed = System.currentTimeMillis();
			System.out.println("spent " + (ed - st) / 1000 + " seconds");
		}
	}

	private void listInit(int iTableId) throws FastCacheException {
		int size = 0;
		Long st = System.currentTimeMillis();
		System.out.println("ListSetuping table:" + iTableId);
		size = handle.listSetup(iTableId, null, true);
		Long stop = System.currentTimeMillis();
		System.out.println("pent " + (stop - st) / 1000 + " seconds");
		System.out.println("ListSetup,size:" + size);
	}

	public void runLoad() throws Exception {
		loadRedis(iTableId);
		System.out.println("\n   !!! FINISHED !!!\n");
		sleep(50);
	}

	private void loadRedis(int iTableId) throws Exception {
		Vector vc;
		int curfile = 0;
		while (new File(iTableId + ".redis." + curfile).exists()) {
			vc = load(iTableId, curfile);
			redis(iTableId, vc);
			curfile++;
		}
	}

	private Vector load(int iTableId, int curfile) throws Exception {
		System.out.println("Loading files....");
		Long st = System.currentTimeMillis();
		Vector vc = null;
		FileInputStream is = null;
		ObjectInputStream ois = null;
		try {
			is = new FileInputStream(iTableId + ".redis." + curfile);
			ois = new ObjectInputStream(new BufferedInputStream(is));
			vc = (Vector) ois.readObject();
		} catch (Exception e) {
			throw e;
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException ioex) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioex) {
				}
			}
			Long ed = System.currentTimeMillis();
			System.out.println("spent " + (ed - st) / 1000 + " seconds");
		}
		return vc;
	}

	private void redis(int iTableId, Vector vc) {
		Long st = System.currentTimeMillis();
		DistributeThread thread;
		int numentry = 0;
		int numThreads = threadnum;
		// Slice size per thread; the added 1 makes the 50 slices cover the whole Vector. For 1000
		// entries each thread gets 21, covering indexes 0 to 1049, and run stops at the Vector's
		// end, so the last threads get nothing.
		int thentry = vc.size() / numThreads + 1;
		// Put values

		for (int threadNum = 0; threadNum < numThreads; ++threadNum) {
			thread = new DistributeThread(threadNum + 1, iTableId,
					true, vc, numentry, thentry);
			// Added before start, so a thread that finishes at once cannot remove itself before it
			// is recorded.
			map_threads.put(thread, thread);
			thread.start();
			numentry += thentry;
		}
		System.out.println("Do Load... numThreads:" + numThreads);
		// Polls every 2 seconds, so the next file is loaded only after every thread for this one
		// has finished.
		while (map_threads.size() > 0) {
			sleep(2000);
		}
		Long stop = System.currentTimeMillis();
		System.out.println("Entries,size:" + vc.size());
		System.out.println("spent " + (stop - st) / 1000 + " seconds");
	}

	public void runFlush() throws Exception {
		flush(iTableId);
		System.out.println("\n   !!! FINISHED !!!\n");
		sleep(1000);
	}

	private void flush(int iTableId) throws Exception {
		System.out.println("flushing");
		handle.flush(iTableId);
		System.out.println("flushed");
	}

	private void clearFile(int iTableId) {
		System.out.println("clear redis File");
		int curfile = 0;
		String path;
		File file;
		do {
			path = iTableId + ".redis." + curfile;
			file = new File(path);
			if (!file.exists()) {
				return;
			}
			file.delete();
			curfile++;
		} while (true);
	}

	/**
	 * Ends the whole JVM with status 1, also when called from a worker thread.
	 */
	private static void fatal(String error) {
		System.err.println(error);
		System.exit(1);
	}

	/**
	 * Sleep for a while (numMs milliseconds)
	 */
	private void sleep(long numMs) {
		try {
			Thread.sleep(numMs);
		} catch (Exception ex) {
		}
	}

	// Writes a slice of the loaded entries back into the table, converting their values
	private class DistributeThread extends Thread {
		private int numEntries;
		private FastCache myHandle;
		private int threadNumber;
		private int tableId;
		private int startIdx;
		private Vector vec;
		private boolean releaseHandle;
		private int error_num = 100;

		DistributeThread(int threadNum, int iTableId, boolean shareHandle,
				Vector vc, int sidx, int numEntries) {
			super("TestThread" + threadNum);
			threadNumber = threadNum;
			tableId = iTableId;
			vec = vc;
			startIdx = sidx;
			this.numEntries = numEntries;
			// redis passes true, so every worker shares the static handle; the other branch opens
			// a handle per thread.
			if (shareHandle) {
				myHandle = handle;
				releaseHandle = false;
			} else {
				try {
					myHandle = new FastCache("DbRedistribute" + threadNum);
					releaseHandle = true;
				} catch (Exception ex) {
					ex.printStackTrace();
					fatal("Unable to get new database handle (" + ex + ")");
				}
			}
		}

		public void run() {
			DisEntry curent;
			try {
				int numUnits = 0;
				int maxCnt = this.startIdx + numEntries;
				for (int i = this.startIdx; i < maxCnt && i < vec.size(); ++i) {
					curent = (DisEntry) vec.elementAt(i);
					try {
						// Each value is converted by getConvertValue and written with the saved
						// remaining seconds as its timer.
						myHandle.update(tableId, curent.getKey(),
								curent.getConvertValue(), curent.getTimer(), true);
					} catch (FastCacheException e) {
						// error_num starts at 100, so the first failure is printed and the count
						// restarts at 1. After that, one message is printed per 100 failures in
						// this thread: at the 101st, the 201st and so on.
						if (error_num == 100) {
							error_num = 0;
							System.err.println(e.getMessage());
						}
						error_num++;
					}

				}
			} catch (Exception ex) {
				// Any other exception ends the whole process through fatal, which also stops the
				// other threads.
				ex.printStackTrace();
				fatal("Thread " + threadNumber + ": Unable to retrieve entry ("
						+ ex + ")");
			}
			// Removing itself lets redis stop waiting. This line is reached even after
			// FastCacheExceptions, because those are caught for each entry.
			map_threads.remove(this);
		}
	}

}
