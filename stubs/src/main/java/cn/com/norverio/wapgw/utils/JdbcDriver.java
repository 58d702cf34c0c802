// Stand-in for the gateway's JDBC connection holder (not available): opens the database that the
// settings jdbc.url, jdbc.user and jdbc.password name (user and password default to the
// constructor's) through the served JDBC driver, and lends its connection to the JdbcTables.
package cn.com.norverio.wapgw.utils;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class JdbcDriver {

  /** A row of a JdbcTable. */
  public static class Entry {
    final byte[] key;
    final byte[] value;
    final long expiry;

    Entry(byte[] key, byte[] value, long expiry) {
      this.key = key;
      this.value = value;
      this.expiry = expiry;
    }

    public byte[] getValue() {
      return value;
    }
  }

  private String url;
  private String user;
  private String password;
  private Connection connection;

  public JdbcDriver(String user, String password) {
    this.user = user;
    this.password = password;
  }

  public void init(ProxyletConfig config) throws ProxyletException {
    url = config.getStringParameter("jdbc.url", null);
    user = config.getStringParameter("jdbc.user", user);
    password = config.getStringParameter("jdbc.password", password);
    if (url == null)
      throw new ProxyletException("JdbcDriver: no jdbc.url setting");
    try {
      connection();
    } catch (SQLException e) {
      throw new ProxyletException("JdbcDriver: cannot open " + url, e);
    }
  }

  String getUrl() {
    return url;
  }

  /** The connection, opened again when it is gone; callers hold this driver's lock while they use it. */
  synchronized Connection connection() throws SQLException {
    if (connection == null || !connection.isValid(5))
      connection = DriverManager.getConnection(url, user, password);
    return connection;
  }
}
