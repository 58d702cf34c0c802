// Stand-in for the FastCache database client (not available): a handle connected to the FastCache
// server stand-in (com.caltarex.dbase.server.FastCacheServer) found through GWUtils' settings.
// Timers are seconds, relative, or absolute epoch seconds when the high bit 0x80000000 is set;
// 0 (or null) is none. Listener events: 1 added, 2 updated, 4 removed, 16 timer ran out,
// 32 present when the listener was activated.
package com.caltarex.dbase.api;

import static com.caltarex.dbase.server.FastCacheServer.*;

import alcatel.tess.hometop.gateways.GWUtils;
import com.caltarex.dbase.server.FastCacheServer;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Vector;

public class FastCache {

  private final Socket socket;
  private final DataInputStream in;
  private final DataOutputStream out;
  private final ArrayDeque<Frame> events = new ArrayDeque<>();

  public FastCache() throws FastCacheException {
    this("FastCache");
  }

  public FastCache(String name) throws FastCacheException {
    this(GWUtils.getDbaseAddress(), GWUtils.getDbasePort(), name);
  }

  FastCache(String host, int port, String name) throws FastCacheException {
    try {
      socket = new Socket(host, port);
      socket.setTcpNoDelay(true);
      in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    } catch (IOException e) {
      throw new FastCacheException(FAILED, "FastCache server at " + host + ":" + port + " not reachable: " + e);
    }
  }

  /**
   * Reads frames up to the next reply, or the next event; events read on the way wait in a queue.
   * A thread waiting for an event holds the handle, as the listeners use theirs from one thread.
   */
  private synchronized Frame next(boolean event) throws FastCacheException {
    if (event && !events.isEmpty())
      return events.poll();
    try {
      while (true) {
        Frame f = readFrame(in);
        if (event || f.type() != EVENT)
          return f;
        events.add(f);
      }
    } catch (IOException e) {
      throw new FastCacheException(FAILED, "FastCache connection lost: " + e);
    }
  }

  private static DataInputStream body(Frame f) {
    return new DataInputStream(new ByteArrayInputStream(f.body()));
  }

  private interface Read<T> {
    T from(DataInputStream in) throws IOException;
  }

  /** Sends a request (ints, booleans and byte arrays in order) and reads the reply with read. */
  private synchronized <T> T call(Read<T> read, int op, Object... args) throws FastCacheException {
    try {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(bo);
      for (Object a : args) {
        if (a instanceof Integer)
          o.writeInt((Integer) a);
        else if (a instanceof Boolean)
          o.writeBoolean((Boolean) a);
        else
          writeBytes(o, (byte[]) a);
      }
      writeFrame(out, op, 0, bo.toByteArray());
      Frame f = next(false);
      if (f.code() != 0)
        throw new FastCacheException(f.code(), body(f).readUTF());
      return read == null ? null : read.from(body(f));
    } catch (IOException e) {
      throw new FastCacheException(FAILED, e.toString());
    }
  }

  private static int seconds(Timer timer) {
    return timer == null ? 0 : (int) (timer.getTimeToExpiration() / 1000);
  }

  public byte[] get(int table, byte[] key) throws FastCacheException {
    return call(FastCacheServer::readBytes, GET, table, key);
  }

  public void put(int table, byte[] key, byte[] value, int timer) throws FastCacheException {
    call(null, PUT, table, key, value, timer, 0);
  }

  public void put(int table, byte[] key, byte[] value, Timer timer) throws FastCacheException {
    put(table, key, value, seconds(timer));
  }

  /** Replaces the value and timer of a key; a missing key is created when create is set. */
  public void update(int table, byte[] key, byte[] value, int timer, boolean create) throws FastCacheException {
    call(null, PUT, table, key, value, timer, create ? 2 : 1);
  }

  public void update(int table, byte[] key, byte[] value, Timer timer, boolean create) throws FastCacheException {
    update(table, key, value, seconds(timer), create);
  }

  public void remove(int table, byte[] key) throws FastCacheException {
    call(null, REMOVE, table, key);
  }

  public boolean check(int table, byte[] key) throws FastCacheException {
    return call(DataInputStream::readBoolean, CHECK, table, key);
  }

  public void lock(int table, byte[] key, boolean lock) throws FastCacheException {
    call(null, LOCK, table, key, lock);
  }

  public int getTableSize(int table) throws FastCacheException {
    return call(DataInputStream::readInt, SIZE, table);
  }

  /** Stores value under a new key: the prefix (its first prefixLen chars) and a unique number. */
  public byte[] getKey(int table, String prefix, int prefixLen, byte[] value, int timer) throws FastCacheException {
    return call(FastCacheServer::readBytes, GETKEY, table, prefix.getBytes(), prefixLen, value, timer);
  }

  /**
   * Starts listing the table's keys that begin with prefix (null: all); returns their count. The
   * flag changes nothing here.
   */
  public int listSetup(int table, byte[] prefix, boolean flag) throws FastCacheException {
    return call(DataInputStream::readInt, LIST, table, prefix);
  }

  /** The next max entries of the listing (0: all that are left); empty at its end. */
  public Vector listEntries(int max) throws FastCacheException {
    return call(in -> {
      Vector v = new Vector();
      for (int n = in.readInt(); n > 0; n--)
        v.add(new Entry(in));
      return v;
    }, NEXT, max);
  }

  public void listDone() {
    try {
      call(null, DONE);
    } catch (FastCacheException e) {
      // the listing ends with the connection too
    }
  }

  /** Empties the table. */
  public void flush(int table) throws FastCacheException {
    call(null, FLUSH, table);
  }

  public Stats getStats() throws FastCacheException {
    return call(in -> new Stats(in.readInt(), in.readInt()), STATS);
  }

  /** The address of each database server: this stand-in is a stand-alone one. */
  public Vector getAddressingData() throws FastCacheException {
    Vector v = new Vector();
    v.add(socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
    return v;
  }

  /** Asks for the events of the mask on the table (the filter is unused: callers pass null). */
  public void setListenCriteria(int table, int mask, Object filter) throws FastCacheException {
    call(null, LISTEN, table, mask);
  }

  public void activateListener() throws FastCacheException {
    call(null, ACTIVATE);
  }

  /** Waits for the next event. */
  public Entry getEvent() throws FastCacheException {
    try {
      return new Entry(body(next(true)));
    } catch (IOException e) {
      throw new FastCacheException(FAILED, e.toString());
    }
  }

  public void disconnect() {
    try {
      socket.close();
    } catch (IOException e) {
      // already closed
    }
  }

  /** One record, as listed or as a listener event. */
  public static class Entry {
    private final int table;
    private final int event;
    private final byte[] key;
    private final byte[] value;
    private final Timer timer;

    Entry(DataInputStream in) throws IOException {
      table = in.readInt();
      event = in.readInt();
      key = readBytes(in);
      value = readBytes(in);
      long left = in.readLong();
      timer = left < 0 ? null : new Timer(System.currentTimeMillis() + left);
    }

    public int getTableId() {
      return table;
    }

    public int getEvent() {
      return event;
    }

    public byte[] getKey() {
      return key;
    }

    public byte[] getValue() {
      return value;
    }

    public Timer getTimer() {
      return timer;
    }
  }

  /** The time an entry's timer runs out. */
  public static class Timer {
    private final long at;

    Timer(long at) {
      this.at = at;
    }

    /** Milliseconds left. */
    public long getTimeToExpiration() {
      return Math.max(0, at - System.currentTimeMillis());
    }
  }

  /** Server statistics: tables and entries held. */
  public static class Stats {
    final int tables;
    final int entries;

    Stats(int tables, int entries) {
      this.tables = tables;
      this.entries = entries;
    }
  }
}
