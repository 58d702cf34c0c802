// Stand-in for the FastCache database server (not available): in-memory tables of byte keys and
// values, by table id, with timers (seconds, relative; high bit 0x80000000 = absolute epoch
// seconds), expiry, listeners with event masks, locks, prefix listing, generated keys and flush,
// served on 127.0.0.1 to com.caltarex.dbase.api.FastCache over framed TCP. A running-out timer
// sends event 16 to the table's listeners for it and leaves the entry to them; with none, the
// entry goes. Start: FastCacheServer [port] (default: system property fastcache.port, else 7070).
package com.caltarex.dbase.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeMap;

public class FastCacheServer {

  // requests (frame type), shared with the client
  public static final int PUT = 1, GET = 2, CHECK = 3, REMOVE = 4, LOCK = 5, SIZE = 6, GETKEY = 7, LIST = 8,
      NEXT = 9, DONE = 10, FLUSH = 11, STATS = 12, LISTEN = 13, ACTIVATE = 14;
  // frame types from the server
  public static final int REPLY = 0, EVENT = 1;
  // events (listener masks)
  public static final int ADDED = 1, UPDATED = 2, REMOVED = 4, EXPIRED = 16, PRESENT = 32;
  // error codes
  public static final int FAILED = -1, NO_SUCH_KEY = -7, KEY_EXISTS = -8, LOCKED = -9, NOT_LOCKED = -10;

  public record Frame(int type, int code, byte[] body) {
  }

  static class Rec {
    byte[] value;
    long expireAt;
    boolean locked;
  }

  record Due(long at, int table, String key) {
  }

  private final ServerSocket server;
  private final Map<Integer, TreeMap<String, Rec>> tables = new HashMap<>();
  private final PriorityQueue<Due> timers = new PriorityQueue<>(Comparator.comparingLong(Due::at));
  private final List<Conn> conns = new ArrayList<>();
  private long lastKey;

  /** Listens on 127.0.0.1 at port (0: a free one) and serves. */
  public FastCacheServer(int port) throws IOException {
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    daemon(this::accept, "FastCache-accept");
    daemon(this::expire, "FastCache-timers");
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("fastcache.port", 7070);
    System.out.println("FastCache server listening on 127.0.0.1:" + new FastCacheServer(port).getPort());
    while (true)
      try {
        Thread.sleep(Long.MAX_VALUE);
      } catch (InterruptedException e) {
        return;
      }
  }

  public int getPort() {
    return server.getLocalPort();
  }

  private static void daemon(Runnable r, String name) {
    Thread t = new Thread(r, name);
    t.setDaemon(true);
    t.start();
  }

  private void accept() {
    try {
      while (true) {
        Conn c = new Conn(server.accept());
        synchronized (this) {
          conns.add(c);
        }
        daemon(c, "FastCache-conn");
      }
    } catch (IOException e) {
      // the listening socket failed: no more connections
    }
  }

  private synchronized void expire() {
    while (true) {
      Due d = timers.peek();
      long wait = d == null ? 0 : d.at - System.currentTimeMillis();
      if (d != null && wait <= 0) {
        timers.poll();
        TreeMap<String, Rec> t = tables.get(d.table);
        Rec r = t == null ? null : t.get(d.key);
        if (r != null && r.expireAt == d.at) {
          r.expireAt = 0;
          if (fire(d.table, EXPIRED, d.key, r) == 0)
            t.remove(d.key);
        }
      } else {
        try {
          wait(wait);
        } catch (InterruptedException e) {
          return;
        }
      }
    }
  }

  /** Frames: type, code, length-prefixed body. */
  public static void writeFrame(DataOutputStream out, int type, int code, byte[] body) throws IOException {
    synchronized (out) {
      out.writeByte(type);
      out.writeInt(code);
      writeBytes(out, body);
      out.flush();
    }
  }

  public static Frame readFrame(DataInputStream in) throws IOException {
    return new Frame(in.readByte(), in.readInt(), readBytes(in));
  }

  public static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
    out.writeInt(b == null ? -1 : b.length);
    if (b != null)
      out.write(b);
  }

  public static byte[] readBytes(DataInputStream in) throws IOException {
    int n = in.readInt();
    if (n < 0)
      return null;
    byte[] b = new byte[n];
    in.readFully(b);
    return b;
  }

  private static String key(byte[] b) {
    return b == null ? null : new String(b, StandardCharsets.ISO_8859_1);
  }

  /** Entry: table, event, key, value, milliseconds left on its timer (-1: none). */
  private static byte[] entry(int table, int event, String key, Rec r) {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    DataOutputStream o = new DataOutputStream(bo);
    try {
      o.writeInt(table);
      o.writeInt(event);
      writeBytes(o, key.getBytes(StandardCharsets.ISO_8859_1));
      writeBytes(o, r.value);
      o.writeLong(r.expireAt == 0 ? -1 : Math.max(0, r.expireAt - System.currentTimeMillis()));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return bo.toByteArray();
  }

  private TreeMap<String, Rec> table(int id) {
    return tables.computeIfAbsent(id, k -> new TreeMap<>());
  }

  private void setTimer(int table, String key, Rec r, int timer) {
    r.expireAt = (timer & 0x7fffffff) == 0 ? 0
        : timer < 0 ? (timer & 0x7fffffffL) * 1000 : System.currentTimeMillis() + timer * 1000L;
    if (r.expireAt != 0) {
      timers.add(new Due(r.expireAt, table, key));
      notifyAll();
    }
  }

  /** Sends the event to the listeners whose mask on the table has it; returns how many. */
  private int fire(int table, int event, String key, Rec r) {
    int n = 0;
    for (Conn c : new ArrayList<>(conns)) {
      if (c.active && (c.masks.getOrDefault(table, 0) & event) != 0) {
        c.send(EVENT, event, entry(table, event, key, r));
        n++;
      }
    }
    return n;
  }

  private static int fail(DataOutputStream o, int code, String msg) throws IOException {
    o.writeUTF(msg);
    return code;
  }

  class Conn implements Runnable {
    final Socket socket;
    final DataInputStream in;
    final DataOutputStream out;
    final Map<Integer, Integer> masks = new HashMap<>();
    boolean active;
    List<String> list;
    int listTable, listPos;

    Conn(Socket s) throws IOException {
      socket = s;
      s.setTcpNoDelay(true);
      in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
      out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
    }

    public void run() {
      try {
        while (true) {
          Frame f = readFrame(in);
          ByteArrayOutputStream bo = new ByteArrayOutputStream();
          int code;
          synchronized (FastCacheServer.this) {
            code = handle(f.type, new DataInputStream(new ByteArrayInputStream(f.body)), new DataOutputStream(bo));
          }
          writeFrame(out, REPLY, code, bo.toByteArray());
        }
      } catch (IOException e) {
        // client gone
      } finally {
        close();
      }
    }

    void send(int type, int code, byte[] body) {
      try {
        writeFrame(out, type, code, body);
      } catch (IOException e) {
        close();
      }
    }

    void close() {
      try {
        socket.close();
      } catch (IOException e) {
        // already closed
      }
      synchronized (FastCacheServer.this) {
        conns.remove(this);
      }
    }

    private int handle(int op, DataInputStream i, DataOutputStream o) throws IOException {
      int tb = op == NEXT || op == DONE || op == STATS || op == ACTIVATE ? 0 : i.readInt();
      TreeMap<String, Rec> t = tables.getOrDefault(tb, new TreeMap<>());
      switch (op) {
      case PUT: {
        t = table(tb);
        String k = key(readBytes(i));
        byte[] v = readBytes(i);
        int timer = i.readInt(), mode = i.readInt(); // 0 put, 1 update, 2 update or create
        Rec r = t.get(k);
        if (r != null && mode == 0)
          return fail(o, KEY_EXISTS, "key exists in table " + tb);
        if (r == null && mode == 1)
          return fail(o, NO_SUCH_KEY, "no such key in table " + tb);
        int event = r == null ? ADDED : UPDATED;
        if (r == null)
          t.put(k, r = new Rec());
        r.value = v;
        setTimer(tb, k, r, timer);
        fire(tb, event, k, r);
        return 0;
      }
      case GETKEY: {
        t = table(tb);
        String prefix = key(readBytes(i));
        prefix = prefix.substring(0, Math.min(i.readInt(), prefix.length()));
        String k;
        do
          k = prefix + ++lastKey;
        while (t.containsKey(k));
        Rec r = new Rec();
        r.value = readBytes(i);
        t.put(k, r);
        setTimer(tb, k, r, i.readInt());
        fire(tb, ADDED, k, r);
        writeBytes(o, k.getBytes(StandardCharsets.ISO_8859_1));
        return 0;
      }
      case GET:
      case CHECK:
      case REMOVE:
      case LOCK: {
        String k = key(readBytes(i));
        Rec r = t.get(k);
        if (op == CHECK) {
          o.writeBoolean(r != null);
          return 0;
        }
        if (r == null)
          return fail(o, NO_SUCH_KEY, "no such key in table " + tb);
        if (op == GET) {
          writeBytes(o, r.value);
        } else if (op == REMOVE) {
          t.remove(k);
          fire(tb, REMOVED, k, r);
        } else {
          boolean lock = i.readBoolean();
          if (lock == r.locked)
            return lock ? fail(o, LOCKED, "already locked") : fail(o, NOT_LOCKED, "not locked");
          r.locked = lock;
        }
        return 0;
      }
      case SIZE:
        o.writeInt(t.size());
        return 0;
      case FLUSH:
        tables.remove(tb);
        for (Map.Entry<String, Rec> e : t.entrySet())
          fire(tb, REMOVED, e.getKey(), e.getValue());
        return 0;
      case LIST: {
        String prefix = key(readBytes(i));
        list = new ArrayList<>((prefix == null ? t : t.subMap(prefix, prefix + '\u0100')).keySet());
        listTable = tb;
        listPos = 0;
        o.writeInt(list.size());
        return 0;
      }
      case NEXT: {
        int max = i.readInt();
        List<byte[]> found = new ArrayList<>();
        TreeMap<String, Rec> lt = tables.getOrDefault(listTable, new TreeMap<>());
        while (list != null && listPos < list.size() && (max <= 0 || found.size() < max)) {
          String k = list.get(listPos++);
          if (lt.containsKey(k))
            found.add(entry(listTable, 0, k, lt.get(k)));
        }
        o.writeInt(found.size());
        for (byte[] e : found)
          o.write(e);
        return 0;
      }
      case DONE:
        list = null;
        return 0;
      case STATS:
        o.writeInt(tables.size());
        o.writeInt(tables.values().stream().mapToInt(Map::size).sum());
        return 0;
      case LISTEN:
        masks.merge(tb, i.readInt(), (a, b) -> a | b);
        return 0;
      case ACTIVATE:
        active = true;
        for (Map.Entry<Integer, Integer> m : masks.entrySet())
          if ((m.getValue() & PRESENT) != 0)
            for (Map.Entry<String, Rec> e : table(m.getKey()).entrySet())
              send(EVENT, PRESENT, entry(m.getKey(), PRESENT, e.getKey(), e.getValue()));
        return 0;
      default:
        return fail(o, FAILED, "unknown request " + op);
      }
    }
  }
}
