// Stand-in for the gateway library's tracers (not available): a Tracer writing to a named log
// file in the folder given by the system property "tracer.dir" (default "log"), at levels up to
// the system property "tracer.level" (default 6, info).
package alcatel.tess.hometop.gateways.tracer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileTracer implements Tracer {

  private static final String[] LEVELS = { "EMERG", "ALERT", "CRIT", "ERR", "WARN", "NOTICE", "INFO", "DEBUG" };

  private final String name;
  private final int level = Integer.getInteger("tracer.level", 6).intValue();
  private PrintWriter out;
  private boolean autoFlush = true;
  private boolean header = true;

  public FileTracer(String name) {
    this.name = name;
  }

  private synchronized PrintWriter out() throws IOException {
    if (out == null) {
      File dir = new File(System.getProperty("tracer.dir", "log"));
      dir.mkdirs();
      out = new PrintWriter(new FileWriter(new File(dir, name + ".log"), true));
    }
    return out;
  }

  private synchronized void log(int lvl, String msg, Throwable t) {
    if (!isEnabled(lvl))
      return;
    try {
      PrintWriter w = out();
      if (header)
        w.print(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + LEVELS[lvl] + " ");
      w.println(msg);
      if (t != null) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        w.print(sw);
      }
      if (autoFlush)
        w.flush();
    } catch (IOException e) {
      System.err.println(name + ": " + msg);
    }
  }

  /** Empties the log file. */
  public synchronized void clear() {
    if (out != null)
      out.close();
    out = null;
    new File(new File(System.getProperty("tracer.dir", "log")), name + ".log").delete();
  }

  public boolean isEnabled(int lvl) {
    return lvl <= level;
  }

  public void logDebug(String msg) {
    log(7, msg, null);
  }

  public void logInfo(String msg) {
    log(6, msg, null);
  }

  public void logInfo(String msg, Throwable t) {
    log(6, msg, t);
  }

  public void logNotice(String msg) {
    log(5, msg, null);
  }

  public void logWarn(String msg) {
    log(4, msg, null);
  }

  public void logWarn(String msg, Throwable t) {
    log(4, msg, t);
  }

  public void logErr(String msg, Throwable t) {
    log(3, msg, t);
  }

  public synchronized void flush() {
    if (out != null)
      out.flush();
  }

  public void setAutoFlush(boolean autoFlush) {
    this.autoFlush = autoFlush;
  }

  public void insertHeader(boolean header) {
    this.header = header;
  }
}
