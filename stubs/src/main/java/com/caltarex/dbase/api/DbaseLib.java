// Stand-in for the FastCache database's low-level library (not available): a connection bound to
// one table, used to empty it.
package com.caltarex.dbase.api;

public class DbaseLib {

  private final int table;
  private FastCache fc;

  public DbaseLib(int table) {
    this.table = table;
  }

  public void connect(String address, int port) throws FastCacheException {
    fc = new FastCache(address, port, "DbaseLib");
  }

  public void flush() throws FastCacheException {
    fc.flush(table);
  }

  public void disconnect() {
    if (fc != null)
      fc.disconnect();
  }
}
