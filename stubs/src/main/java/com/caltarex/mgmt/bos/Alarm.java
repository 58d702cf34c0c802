// Stand-in for the management platform's alarm record (not available): stored in FastCache table
// 40 under a key "<host>/<n>" that the database generates; the value holds the time, host,
// application, source, level, alarm code and message.
package com.caltarex.mgmt.bos;

import com.caltarex.dbase.api.FastCache;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class Alarm {

  public static final int TABLE = 40;
  private final String host, application, source, message;
  private final int level, code;

  public Alarm(String host, String application, String source, int level, int code, String message) {
    this.host = host;
    this.application = application;
    this.source = source;
    this.level = level;
    this.code = code;
    this.message = message;
  }

  public void store(FastCache fc) throws Exception {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    DataOutputStream o = new DataOutputStream(bo);
    o.writeLong(System.currentTimeMillis());
    o.writeUTF(host);
    o.writeUTF(application);
    o.writeUTF(source);
    o.writeInt(level);
    o.writeInt(code);
    o.writeUTF(message);
    fc.getKey(TABLE, host + '/', host.length() + 1, bo.toByteArray(), 0);
  }
}
