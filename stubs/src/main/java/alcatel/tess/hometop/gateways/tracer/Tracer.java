// Stand-in for the gateway library's tracer API (not available). Levels: 3 error, 4 warn,
// 5 notice, 6 info, 7 debug.
package alcatel.tess.hometop.gateways.tracer;

public interface Tracer {
  boolean isEnabled(int level);
  void logDebug(String msg);
  void logInfo(String msg);
  void logInfo(String msg, Throwable t);
  void logNotice(String msg);
  void logWarn(String msg);
  void logWarn(String msg, Throwable t);
  void logErr(String msg, Throwable t);
  void flush();
  void setAutoFlush(boolean autoFlush);
  void insertHeader(boolean header);
}
