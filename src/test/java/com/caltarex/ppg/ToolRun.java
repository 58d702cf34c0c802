package com.caltarex.ppg;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.server.FastCacheServer;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helper: one FastCache server for the test JVM on a free port, and the tools run against it. */
public class ToolRun {

  private static FastCacheServer server;

  /** Starts the server once, points this JVM's clients at it, empties the tables and gives a handle. */
  public static synchronized FastCache fastCache(int... tables) throws Exception {
    if (server == null) {
      server = new FastCacheServer(0);
      System.setProperty("fastcache.port", String.valueOf(server.getPort()));
    }
    FastCache fc = new FastCache();
    for (int t : tables)
      fc.flush(t);
    return fc;
  }

  /** Starts a main class in a child JVM working in dir, the way README starts the tools. */
  public static Process start(File dir, String main, String... args) throws Exception {
    fastCache();
    List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "--add-exports",
        "java.base/com.sun.crypto.provider=ALL-UNNAMED", "-Dfastcache.port=" + server.getPort(), "-cp",
        System.getProperty("java.class.path") + File.pathSeparator + System.getProperty("user.dir") + "/target/classes",
        main));
    cmd.addAll(Arrays.asList(args));
    return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
  }

  /** Runs it to its end with input typed on its stdin; returns what it printed. */
  public static String run(File dir, String input, String main, String... args) throws Exception {
    Process p = start(dir, main, args);
    try (OutputStream in = p.getOutputStream()) {
      in.write(input.getBytes());
    }
    String out = new String(p.getInputStream().readAllBytes());
    p.waitFor();
    return out;
  }
}
