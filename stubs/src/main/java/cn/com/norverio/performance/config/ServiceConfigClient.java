// Stand-in for the performance service's configuration client (not available): ServiceConfig
// records in FastCache table 230, keyed by the id in 4 big-endian bytes (see Util).
package cn.com.norverio.performance.config;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.dbase.server.FastCacheServer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Vector;

public class ServiceConfigClient {

  static final int TABLE = 230;
  private static final ServiceConfigClient instance = new ServiceConfigClient();
  private FastCache fc;

  public static ServiceConfigClient instance() {
    return instance;
  }

  public synchronized void init() throws FastCacheException {
    if (fc == null)
      fc = new FastCache("ServiceConfigClient");
  }

  public synchronized boolean isInitialized() {
    return fc != null;
  }

  private static byte[] key(int id) {
    return ByteBuffer.allocate(4).putInt(id).array();
  }

  public synchronized void add(ServiceConfig sc) throws Exception {
    fc.put(TABLE, key(sc.getId()), sc.toByteArray(), 0);
  }

  public synchronized void update(ServiceConfig sc) throws Exception {
    fc.update(TABLE, key(sc.getId()), sc.toByteArray(), 0, false);
  }

  /** Removes the service; one that is not there is left so. */
  public synchronized void remove(int id) throws Exception {
    try {
      fc.remove(TABLE, key(id));
    } catch (FastCacheException e) {
      if (e.getCode() != FastCacheServer.NO_SUCH_KEY)
        throw e;
    }
  }

  /** The service, or null. */
  public synchronized ServiceConfig get(int id) throws Exception {
    try {
      return ServiceConfig.fromByteArray(fc.get(TABLE, key(id)));
    } catch (FastCacheException e) {
      if (e.getCode() == FastCacheServer.NO_SUCH_KEY)
        return null;
      throw e;
    }
  }

  public synchronized ArrayList getAll() throws Exception {
    ArrayList all = new ArrayList();
    try {
      fc.listSetup(TABLE, null, true);
      Vector v = fc.listEntries(0);
      for (int i = 0; i < v.size(); i++)
        all.add(ServiceConfig.fromByteArray(((FastCache.Entry) v.get(i)).getValue()));
    } finally {
      fc.listDone();
    }
    return all;
  }

  /** The first free id after base, below base + count. */
  public synchronized int findNewPerformanceId(int base, int count) throws Exception {
    for (int id = base + 1; id < base + count; id++)
      if (!fc.check(TABLE, key(id)))
        return id;
    throw new Exception("no more available performance id");
  }
}
