// Stand-in for the gateway's JDBC key/value table (not available): the rows (k, v, expiry in epoch
// ms with 0 for none) of table ppg_table_ID in the JdbcDriver's database (schema in conf/sql/).
// Once a second a timer thread hands each row whose expiry has passed to handleExpired and leaves it
// there, marked handed on (expiry negated), for the handler to remove; the next round deletes what is
// left of it, and an insert of its key takes its place. For a table that notifies updates, update
// hands the row to handleUpdated. Both go to every JdbcTable of this process on that table (another
// process sharing the database gets the expired rows it marks first).
package cn.com.norverio.wapgw.utils;

import alcatel.tess.hometop.gateways.utils.Traces;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class JdbcTable {

  private static final Map<String, List<JdbcTable>> TABLES = new HashMap<String, List<JdbcTable>>();
  private static final Timer TIMER = new Timer("JdbcTable", true);

  private final JdbcDriver driver;
  private final String table;
  private final boolean expires;
  private final boolean notifies;
  private final List<JdbcTable> peers;

  /** expires: rows go when their expiry passes; notifies: update hands the row to handleUpdated. */
  public JdbcTable(JdbcDriver driver, int id, boolean expires, boolean notifies) {
    this.driver = driver;
    this.table = "ppg_table_" + id;
    this.expires = expires;
    this.notifies = notifies;
    synchronized (TABLES) {
      List<JdbcTable> peers = TABLES.get(driver.getUrl() + " " + table);
      if (peers == null) {
        final List<JdbcTable> all = peers = new CopyOnWriteArrayList<JdbcTable>();
        TABLES.put(driver.getUrl() + " " + table, peers);
        TIMER.schedule(new TimerTask() {
          public void run() {
            poll(all);
          }
        }, 1000, 1000);
      }
      peers.add(this);
      this.peers = peers;
    }
  }

  public abstract void handleUpdated(byte[] key, byte[] value, long expiryTimestamp);

  public abstract void handleExpired(byte[] key, byte[] value, long expiryTimestamp);

  /** False when the key is there already (or the database fails). */
  public boolean insert(byte[] key, byte[] value, long expiryTimestamp) {
    write("DELETE FROM %s WHERE k = ? AND expiry < 0", key);
    return write("INSERT INTO %s (k, v, expiry) VALUES (?, ?, ?)", key, value, expiryTimestamp);
  }

  /** False when the key is not there. */
  public boolean update(byte[] key, byte[] value, long expiryTimestamp) {
    if (!write("UPDATE %s SET v = ?, expiry = ? WHERE k = ?", value, expiryTimestamp, key))
      return false;
    if (notifies)
      for (JdbcTable p : peers)
        p.handleUpdated(key, value, expiryTimestamp);
    return true;
  }

  /** The value, null when the key is not there. */
  public byte[] get(byte[] key) {
    List<JdbcDriver.Entry> rows = query(key);
    return rows.isEmpty() ? null : rows.get(0).value;
  }

  public boolean delete(byte[] key) {
    return write("DELETE FROM %s WHERE k = ?", key);
  }

  /** Deletes the one row of a key that holds this value. */
  public boolean delete(byte[] key, byte[] value) {
    return write("DELETE FROM %s WHERE k = ? AND v = ?", key, value);
  }

  /** The rows of a key (JdbcDriver.Entry). */
  public List query(byte[] key) {
    try {
      return select("k = ?", key);
    } catch (SQLException e) {
      throw new IllegalStateException(table + ": " + e.getMessage(), e);
    }
  }

  private static void poll(List<JdbcTable> peers) {
    JdbcTable t = peers.get(0);
    try {
      if (t.expires) {
        t.change("DELETE FROM %s WHERE expiry < 0");
        for (JdbcDriver.Entry e : t.select("expiry > 0 AND expiry <= ?", System.currentTimeMillis()))
          if (t.change("UPDATE %s SET expiry = -expiry WHERE k = ? AND v = ? AND expiry = ?", e.key, e.value, e.expiry) > 0)
            for (JdbcTable p : peers)
              p.handleExpired(e.key, e.value, e.expiry);
      }
    } catch (Exception e) {
      Traces.def.logWarn("JdbcTable " + t.table + ": " + e);
    }
  }

  private boolean write(String sql, Object... params) {
    try {
      return change(sql, params) > 0;
    } catch (SQLException e) {
      Traces.def.logWarn("JdbcTable " + table + ": " + e);
      return false;
    }
  }

  private int change(String sql, Object... params) throws SQLException {
    synchronized (driver) {
      try (PreparedStatement st = prepare(String.format(sql, table), params)) {
        return st.executeUpdate();
      }
    }
  }

  private List<JdbcDriver.Entry> select(String where, Object... params) throws SQLException {
    synchronized (driver) {
      try (PreparedStatement st = prepare("SELECT k, v, expiry FROM " + table + " WHERE " + where, params);
          ResultSet rs = st.executeQuery()) {
        List<JdbcDriver.Entry> rows = new ArrayList<JdbcDriver.Entry>();
        while (rs.next())
          rows.add(new JdbcDriver.Entry(rs.getBytes(1), rs.getBytes(2), rs.getLong(3)));
        return rows;
      }
    }
  }

  private PreparedStatement prepare(String sql, Object... params) throws SQLException {
    PreparedStatement st = driver.connection().prepareStatement(sql);
    for (int i = 0; i < params.length; i++)
      st.setObject(i + 1, params[i]);
    return st;
  }
}
