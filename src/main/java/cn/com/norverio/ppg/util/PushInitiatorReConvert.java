/*
 * A command-line tool that moves push initiator records between FastCache and local files, with
 * the operation chosen by the first argument. "save" pages through the initiator table 100 entries
 * at a time and serializes DisEntry vectors to numbered files "<table>.redis.<n>". "flush" empties
 * the initiator table and removes entries keyed 60000 to 71000 from table 230. "load" reads the
 * files in index order and recreates each initiator through PushInitiatorManager.create. All
 * paging goes through the single static handle, so listSetup must run before each series of
 * listEntries calls. Every path ends the JVM with System.exit.
 */
package cn.com.norverio.ppg.util;

import cn.com.norverio.performance.config.Util;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.ppg.Constants;
import com.caltarex.ppg.dtd.Initiator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class PushInitiatorReConvert {
  private static int tableId_PI = Constants.DB_PUSH_INITIATOR_ID;
  /**
   * Table that runFlush clears by id range; its keys are decoded as ints with Util.bytes2Int.
   */
  private static int tableId_performance = 230;
  private static FastCache handle;
  private FastCache.Stats initialStats;
  private int location;
  private int lastLocation;
  /**
   * Column width that endDisplayString pads to before printing "[OK]".
   */
  private static final int LINE_SIZE = 80;
  private static int performance_pi_id = 60001;
  /**
   * Number of entries requested per listEntries call while paging a table.
   */
  private static int piece = 100;//listentry piece
  /**
   * redis splits the vector into this many slices and runs one DistributeThread per slice.
   */
  private static int threadnum = 1;//one thread 
  private static String op = "";//operation
  /**
   * Holds the running DistributeThreads; each removes itself when done, and redis polls until the
   * table is empty.
   */
  Hashtable map_threads = new Hashtable();
  /**
   * Once the buffered vector holds at least this many entries, listSave writes it to the next
   * numbered file.
   */
  private int fileRecords = 100000;

  /**
   * Checks the arguments, opens the shared handle, prints its addresses, runs the chosen operation
   * and exits with status 0. fatal exits with status 1, so no step runs after a failed one.
   */
  public static void main(String[] args) throws Exception {
    if ((args == null) || (args.length == 0)) {
      fatal("Usage: PushInitiatorReConvert <save/flush/load>");
    }
    try {
      op = args[0];
    } catch (Exception ex) {
      ex.printStackTrace();
      fatal(ex.getMessage());
    }
    // Get FastCache handle
    try {
      handle = new FastCache("PushInitiatorReConvert");
    } catch (Exception e) {
      fatal("Unable to get FastCache handle (" + e + ")");
    }
    // Print addressing data
    try {
      Vector av = handle.getAddressingData();

      // One address means a stand-alone database. Otherwise the first two addresses are printed as
      // master and slave, and any further ones are not shown.
      if (av.size() == 1) {
        System.out.println("Running tests against stand-alone database at " + (String) av.elementAt(0));
      } else {
        System.out.println("Running tests against synchronized databases.");
        System.out.println("   Master is at " + (String) av.elementAt(0));
        System.out.println("   Slave is at  " + (String) av.elementAt(1));
      }
      System.out.println();
    } catch (Exception e) {
      e.printStackTrace();
      fatal("Unable to get FastCache addressing data (" + e + ")");
    }
    PushInitiatorReConvert fcw = new PushInitiatorReConvert();
    if (op.equals("flush")) {
      fcw.runFlush();
    } else if (op.equals("save")) {
      fcw.runSave();
    } else if (op.equals("load")) {
      fcw.runLoadRedis();
    } else {
      fatal("Usage: PushInitiatorReConvert <save/flush/load> ");
    }
    // The exit ends the process even if a worker thread were still alive.
    System.exit(0);
  }
  //count

  private void runCount() throws FastCacheException {
    try {
      initialStats = handle.getStats();
    } catch (Exception e) {
      e.printStackTrace();
      fatal("runTests: Unable to retrieve current statistics (" + e + ")");
    }
    count(tableId_PI);
    System.out.println("\n   !!! FINISHED !!!\n");
    sleep(1000);
  }

  private void count(int tableid) throws FastCacheException {
    int listSetup = 0;
    Long t1;
    Long t2;
    t1 = System.currentTimeMillis();
    System.out.println("counting table:" + tableid);
    listSetup = handle.listSetup(tableid, null, false);
    t2 = System.currentTimeMillis();
    // Elapsed time uses integer division, so anything under one second prints 0.
    System.out.println("spent " + (t2 - t1) / 1000 + " seconds");
    System.out.println("count,size:" + listSetup);
  }
  //load
  private void runLoadRedis() throws Exception {
    try {
      initialStats = handle.getStats();
    } catch (Exception e) {
      e.printStackTrace();
      fatal("runTests: Unable to retrieve current statistics (" + e + ")");
    }
    
    loadRedis(tableId_PI);
   
    System.out.println("\n   !!! FINISHED !!!\n");
    sleep(1000);
  }

 
  //file->vector->db
  private void loadRedis(int tableid) throws Exception {
    int fileIndex = 0;
    String filename = tableid + ".redis." + fileIndex;
    File file = new File(filename);
    while (file.exists()) {
      Vector vector = load(tableid,fileIndex);
      // Each file's entries are recreated before the next file is read, so only one file's vector
      // is held in memory at a time.
      redis(tableid, vector);
      fileIndex++;
      filename = tableid + ".redis." + fileIndex;
      file = new File(filename);
    }
  }
  //db->file
  private void runSave() throws Exception {
    try {
      initialStats = handle.getStats();
    } catch (Exception e) {
      e.printStackTrace();
      fatal("runTests: Unable to retrieve current statistics (" + e + ")");
    }
    /**
     * Save database -> file
     */
    save(tableId_PI);

    System.out.println("\n   !!! FINISHED !!!\n");
    sleep(1000);
  }

  //db->file
  private void save(int tableid) throws Exception {
    // Old files are deleted first, so a smaller save does not leave stale higher-numbered files
    // that load would still read.
    clearFile(tableid);
    listSave(tableid);

  }
  //clear files different records generates different files

  private void clearFile(int tableId) {
    System.out.println("clear redis File");
    int fileIndex = 0;
    String filename = tableId + ".redis." + fileIndex;
    File file = new File(filename);
    while (file.exists()) {
      file.delete();
      fileIndex++;
      filename = tableId + ".redis." + fileIndex;
      file = new File(filename);
    }
  }
  //vec->file

  private void save(int tableId, Vector vec, int fileIndex) throws Exception {
    System.out.println("saving");
    Long t1 = System.currentTimeMillis();
    FileOutputStream fOut = null;
    ObjectOutputStream oOut = null;
    try {
      fOut = new FileOutputStream(tableId + ".redis." + fileIndex);
      oOut = new ObjectOutputStream(new BufferedOutputStream(fOut));
      oOut.writeObject(vec);
    } catch (Exception ex) {
      throw ex;
    } finally {
      // The object stream is closed first so its buffered bytes reach the file. Closing the
      // already closed file stream again has no further effect.
      close(oOut);
      close(fOut);
      Long t2 = System.currentTimeMillis();
      System.out.println("spent " + (t2 - t1) / 1000 + " seconds");
    }
  }
  //files to vector

  private Vector load(int tableid , int fileIndex) throws Exception {
    System.out.println("loading");
    Vector res = null;
    Long t1 = System.currentTimeMillis();
    FileInputStream fiX = null;
    ObjectInputStream oiX = null;
    try {
      fiX = new FileInputStream(tableid + ".redis." + fileIndex);
      oiX = new ObjectInputStream(new BufferedInputStream(fiX));
      res = (Vector) oiX.readObject();
    } catch (Exception ex) {
      throw ex;
    } finally {
      close(oiX);
      close(fiX);
      Long t2 = System.currentTimeMillis();
      System.out.println("spent " + (t2 - t1) / 1000 + " seconds");
    }
    return res;
  }

  /**
   * Null-tolerant close helpers that swallow IOException so cleanup in finally blocks cannot
   * throw.
   */
  public static void close(InputStream is) {
    if (is != null) {
      try {
        is.close();
      } catch (IOException e) {
        // ignore
      }
    }
  }

  public static void close(OutputStream os) {
    if (os != null) {
      try {
        os.close();
      } catch (IOException e) {
        // ignore
      }
    }
  }

  //flush
  private void runFlush() throws Exception {
    try {
      initialStats = handle.getStats();
    } catch (Exception e) {
      e.printStackTrace();
      fatal("runTests: Unable to retrieve current statistics (" + e + ")");
    }
    // The whole initiator table is flushed first. The matching performance configs are removed
    // afterward by id range, since table 230 may hold other ids.
    flush(tableId_PI);
    sleep(1000);

      // The inclusive range 60000 to 71000 covers the per-initiator config ids and both aggregate
      // configs built by PushInitiatorManager.
      flush(tableId_performance,60000,71000);

    System.out.println("\n   !!! FINISHED !!!\n");
    sleep(1000);

  }
  //flush table

  private void flush(int tableId) throws Exception {
    System.out.println("flushing " + tableId);
    handle.flush(tableId);
    System.out.println("flushed");

  }

  /**
   * Pages through every entry and collects those whose int key falls in startId..endId inclusive.
   * Removal starts only after listing has finished.
   */
  private void flush(int tableId,int startId,int endId) throws Exception {
    System.out.println("flushing " + tableId + " Id from " + startId + " to " + endId);
    Vector vec = new Vector();
    listInit(tableId);
    System.out.println("loading...");
    System.out.println("retreving...piece:" + piece);
    int i = 0;
    int total = 0;
    Vector v;
    // Paging ends when listEntries returns an empty piece.
    do {
      v = handle.listEntries(piece);

      total += v.size();
      for (i = 0; i < v.size(); i++) {
        FastCache.Entry entry = (FastCache.Entry) v.elementAt(i);
        int id = Util.bytes2Int(entry.getKey());
        if(id>=startId && id<=endId){
          // Remaining time is converted from milliseconds to whole seconds, or 0 when the entry
          // has no timer. For example, 90500 ms left becomes 90.
          vec.add(new DisEntry(entry.getKey(), entry.getValue(), (int)(entry.getTimer()==null?0:entry.getTimer().getTimeToExpiration()/1000)));
        }
      }
    }
    while ( (v != null) && (v.size() > 0));
    System.out.println("flushing data size: " + vec.size());
    int failed = 0;
    for(i=0;i<vec.size();i++){
      DisEntry de = (DisEntry) vec.get(i);
      // A remove failure does not stop the rest; the failures are counted and reported below.
      try {
        handle.remove(tableId, de.getKey());
      } catch (Exception e) {
        failed++;
      }
    }
    if (failed > 0) {
      // fatal runs only after every removal has been attempted, and it then exits with status 1.
      fatal("Unable to remove " + failed + " of " + vec.size() + " entries from table " + tableId);
    }
    System.out.println("flushed");

  }

  //save load flush files save vector to single file
  private void runDistribute() throws Exception {
    try {
      initialStats = handle.getStats();
    } catch (Exception e) {
      e.printStackTrace();
      fatal("runTests: Unable to retrieve current statistics (" + e + ")");
    }
    
    save(tableId_PI);
    flush(tableId_PI);
    loadRedis(tableId_PI);
    
    System.out.println("\n   !!! FINISHED !!!\n");
    sleep(1000);
  }

  /**
   * Same round trip kept in memory: lists all entries, flushes the table, then recreates them. Any
   * exception ends the process through fatal.
   */
  private void distribute(int tableId) {
    try {
      Vector v = list(tableId);
      flush(tableId);
      redis(tableId, v);
    } catch (Exception ex) {
      ex.printStackTrace();
      PushInitiatorReConvert.fatal("Exception while handling  listentry ");
    }

  }

  private void redis(int tableid, Vector vec) {
    Long t1 = System.currentTimeMillis();
    int numThreads = this.threadnum;
    // The slice size is size/threads + 1. For example, 250 entries with 2 threads gives slices of
    // 126: indices 0 to 125 and 126 to 249, because the thread loop stops at vec.size().
    int threadEntries = vec.size() / numThreads + 1;
    //初始化线程
    for (int i = 0; i < numThreads; i++) {
      // Passing true makes every thread use the static shared handle instead of opening its own.
      DistributeThread thread = new DistributeThread(i + 1, true, vec,
          i * threadEntries, threadEntries);
      map_threads.put(thread, thread);
      thread.start();
    }
    addDisplayString("Converting... numThreads:" + numThreads);

    // Busy-waits in 50 ms steps until each thread has removed itself from map_threads.
    while (map_threads.size() > 0) {
      sleep(50);
    }
    Long t2 = System.currentTimeMillis();
    System.out.println("ConvertEntries" + ",size:" + vec.size());
    System.out.println("spent " + (t2 - t1) / 1000 + " seconds");
  }

  //list and save
  private void listSave(int tableId) throws Exception {
    Vector vec = new Vector();
    listInit(tableId);
    Long t1 = System.currentTimeMillis();
    System.out.println("loading...");
    System.out.println("retreving...piece:" + piece);
    int i = 0;
    int fileIndex = 0;
    int total = 0;
    Vector v;
    do {
      v = handle.listEntries(piece);
      // total counts every listed entry across all pieces, even after the buffer has been cleared
      // for a file write.
      total += v.size();
      for (i = 0; i < v.size(); i++) {
        FastCache.Entry entry = (FastCache.Entry) v.elementAt(i);
        vec.add(new DisEntry(entry.getKey(), entry.getValue(), (int)(entry.getTimer()==null?0:entry.getTimer().getTimeToExpiration()/1000)));
      }
      if(vec.size()>=fileRecords){
        save(tableId, vec, fileIndex++);
        vec.clear();
      }
    }
    while ( (v != null) && (v.size() > 0));
    if(vec.size()>0){
      save(tableId, vec, fileIndex++);
      vec.clear();
    }
    Long t2 = System.currentTimeMillis();
    System.out.println("listEntries" + ",size:" + total);
    System.out.println("spent " + (t2 - t1) / 1000 + " seconds");
  }

  //list
  private Vector list(int tableid) throws FastCacheException {
    Vector vec = new Vector();
    listInit(tableid);
    Long t1 = System.currentTimeMillis();
    System.out.println("loading...");

    try {
      Vector v;
      do {
        v = handle.listEntries(piece);
        for (int i = 0; i < v.size(); i++) {
          FastCache.Entry entry = (FastCache.Entry) v.elementAt(i);
          vec.add(new DisEntry(entry.getKey(), entry.getValue(), (int)(entry.getTimer()==null?0:entry.getTimer().getTimeToExpiration()/1000)));
        }
      }
      while ( (v != null) && (v.size() > 0));

    } catch (FastCacheException e) {
      e.printStackTrace();
    }
    Long t2 = System.currentTimeMillis();
    System.out.println("listEntries" + ",size:" + vec.size());
    System.out.println("spent " + (t2 - t1) / 1000 + " seconds");
    return vec;
  }

  //listInit
  private void listInit(int tableid) throws FastCacheException {
    int listSetup = 0;

    Long t1;
    Long t2;
    t1 = System.currentTimeMillis();
    System.out.println("listSetuping table:" + tableid);
    listSetup = handle.listSetup(tableid, null, true);
    t2 = System.currentTimeMillis();
    System.out.println("spent " + (t2 - t1) / 1000 + " seconds");
    System.out.println("listSetup" + ",size:" + listSetup);
  }

  /**
   * Tracks how many characters are printed on the current line so endDisplayString knows how far
   * to pad.
   */
  private void addDisplayString(String stg) {
    location += stg.length();
    lastLocation = location;
    System.out.print(stg);
  }

  /**
   * Pads with spaces up to column 80, prints "[OK]" and resets the column counters.
   */
  private void endDisplayString() {
    for (int i = location; i < LINE_SIZE; i++) {
      System.out.print(" ");
    }
    System.out.println("[OK]");
    location = 0;
    lastLocation = 0;
  }

  /**
   * The argument is in milliseconds, and any interruption is ignored.
   */
  private void sleep(long sec) {
    try {
      Thread.sleep(sec);
    } catch (Exception e) {;
    }
  }

  /**
   * Prints to stderr and exits with status 1, so a call to it never returns.
   */
  private static void fatal(String msg) {
    System.err.println(msg);
    System.exit(1);
  }

  /**
   * Recreates the initiators in its slice startIdx..startIdx+numEntries of the shared vector
   * through PushInitiatorManager.create.
   */
  private class DistributeThread extends Thread {
    private int numEntries;
    private FastCache myHandle;
    private int threadNumber;
    private int startIdx;
    private Vector vec;
    private boolean releaseHandle;
    /**
     * Starting at 100 makes the first FastCacheException print. After that only every hundredth
     * failure prints: failures 1, 101, 201 and so on.
     */
    private int error_num = 100;

    DistributeThread(int threadNumber, boolean shareHandle, Vector vec,
                     int startIdx, int numEntries) {
      super("TestThread" + threadNumber);
      this.threadNumber = threadNumber;
      this.vec = vec;
      this.startIdx = startIdx;
      this.numEntries = numEntries;

      // With shareHandle the thread uses the static handle. Otherwise it opens its own handle
      // named by thread number and marks it as owned in releaseHandle.
      if (shareHandle) {
        myHandle = handle;
        releaseHandle = false;
      } else {
        try {
          myHandle = new FastCache("PushInitiatorReConvert" + threadNumber);
          releaseHandle = true;
        } catch (Exception e) {
          e.printStackTrace();
          fatal("Unable to get new database handle (" + e + ")");
        }
      }
    }

    public void run() {
      try {
        int num = this.startIdx + this.numEntries;
        for (int i = this.startIdx; i < num && i < vec.size(); i++) {
          DisEntry de = (DisEntry) vec.elementAt(i);
          Initiator initiator = new Initiator();
          initiator.loadFromByteArray(de.getValue());
          try {
            // A new manager is built for every entry, each opening its own cache handle and
            // calling init again. create also assigns a fresh performance id instead of keeping
            // the one stored in the record.
            new PushInitiatorManager().create(initiator);
          } catch (FastCacheException ex) {
            if(error_num==100){
              error_num=0;
              System.err.println(ex.getMessage());
            }
            error_num++;
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        fatal("Thread " + threadNumber + ": Unable to retrieve entry (" + e +
                              ")");
      }
      // redis keeps waiting until this removal runs, so it must stay the thread's last step.
      map_threads.remove(this);
    }
  }
}
