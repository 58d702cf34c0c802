package com.caltarex.ppg.main;

import org.junit.BeforeClass;

/** The jobs with MysqlPushPersistence on MariaDB (conf/ppg-mysql.properties). */
public class MysqlPushPersistenceTest extends JdbcPushPersistenceJobs {

  @BeforeClass
  public static void start() throws Exception {
    start("conf/ppg-mysql.properties", "conf/sql/mysql.sql", "");
  }
}
