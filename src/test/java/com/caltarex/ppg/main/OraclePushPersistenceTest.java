/*
 * Runs the inherited JDBC persistence jobs with OraclePushPersistence on PostgreSQL, and checks
 * that the FastCache listener thread keeps running when its first connection fails.
 */
package com.caltarex.ppg.main;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs with OraclePushPersistence on PostgreSQL, the stand-in for Oracle (conf/ppg-oracle.properties). */
public class OraclePushPersistenceTest extends JdbcPushPersistenceJobs {

  @BeforeClass
  public static void start() throws Exception {
    start("conf/ppg-oracle.properties", "conf/sql/postgresql.sql", "postgres");
  }

  @Test
  public void userListenerGoesOnWhenFastCacheIsNotThereAtFirst() throws Exception {
    String port = System.getProperty("fastcache.port");
    // Port 1 makes the listener's first connection fail; the real port is put back after 300 ms so
    // later tests reach the cache again.
    System.setProperty("fastcache.port", "1");
    Thread listener = new OraclePushPersistence().new FcListener();
    listener.setDaemon(true);
    listener.start();
    Thread.sleep(300);
    System.setProperty("fastcache.port", port);
    assertTrue(listener.isAlive());
  }
}
