package com.caltarex.ppg.main;

import org.junit.BeforeClass;

/** The jobs with OraclePushPersistence on PostgreSQL, the stand-in for Oracle (conf/ppg-oracle.properties). */
public class OraclePushPersistenceTest extends JdbcPushPersistenceJobs {

  @BeforeClass
  public static void start() throws Exception {
    start("conf/ppg-oracle.properties", "conf/sql/postgresql.sql", "postgres");
  }
}
