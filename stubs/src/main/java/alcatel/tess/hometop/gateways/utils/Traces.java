// Stand-in for the gateway library's tracer holders (not available): the default tracer
// (log file "def") and the access-log tracer (log file "connect").
package alcatel.tess.hometop.gateways.utils;

import alcatel.tess.hometop.gateways.tracer.FileTracer;
import alcatel.tess.hometop.gateways.tracer.Tracer;

public class Traces {

  public static Tracer def = new FileTracer("def");
  public static Tracer connect = new FileTracer("connect");

  public static void flush() {
    def.flush();
    connect.flush();
  }

  public static void clear() {
    ((FileTracer) def).clear();
    ((FileTracer) connect).clear();
  }
}
