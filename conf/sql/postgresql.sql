-- Tables of the JDBC persistence on PostgreSQL, the stand-in for Oracle (OraclePushPersistence),
-- one per JdbcTable id: 22 push requests, 23 delayed recipients (several push ids a client),
-- 37 archived pushes, 39 SMS statuses. k key, v value, expiry in epoch ms (0: none).
CREATE TABLE IF NOT EXISTS ppg_table_22 (k BYTEA PRIMARY KEY, v BYTEA, expiry BIGINT);
CREATE TABLE IF NOT EXISTS ppg_table_23 (k BYTEA, v BYTEA, expiry BIGINT, PRIMARY KEY (k, v));
CREATE TABLE IF NOT EXISTS ppg_table_37 (k BYTEA PRIMARY KEY, v BYTEA, expiry BIGINT);
CREATE TABLE IF NOT EXISTS ppg_table_39 (k BYTEA PRIMARY KEY, v BYTEA, expiry BIGINT);
