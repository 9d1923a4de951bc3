/*
 * Builds a throwaway PostgreSQL database for each caller: create() issues CREATE DATABASE over a
 * direct connection to the configured server URL, rewrites that URL's path to the new name, and
 * wraps it in a HikariDataSource subclass. The subclass registers pgvector types on every borrowed
 * connection. On close it shuts the pool before dropping the database, so the pool's lifetime is
 * the database's lifetime. Flyway runs through that same pool, the vector extension is ensured
 * afterwards, and pooled connections are then soft-evicted so later borrows see the new type.
 */
package com.lanvivio;

import com.pgvector.PGvector;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.UUID;
import org.flywaydb.core.Flyway;

/**
 * A fresh database per call on the PostgreSQL server that bin/test starts (bin/postgres), named by
 * LANVIVIO_TEST_DB_URL, LANVIVIO_TEST_DB_USER and LANVIVIO_TEST_DB_PASSWORD. It is migrated with
 * Main's Flyway settings, and the pool is set up as Main's pools are. Closing the pool drops the
 * database.
 */
public final class TestDatabase {
  /**
   * Each setting falls back to its default only when the environment variable is unset, and all
   * three are read once, when the class loads.
   */
  private static final String SERVER_URL =
      Objects.requireNonNullElse(
          System.getenv("LANVIVIO_TEST_DB_URL"), "jdbc:postgresql://127.0.0.1:5432/lanvivio_db");
  private static final String USER =
      Objects.requireNonNullElse(System.getenv("LANVIVIO_TEST_DB_USER"), "lanvivio_admin");
  private static final String PASSWORD =
      Objects.requireNonNullElse(System.getenv("LANVIVIO_TEST_DB_PASSWORD"), "<db-password>");

  private TestDatabase() {}

  /** Creates, migrates and opens a new database; close the returned pool to drop it. */
  public static HikariDataSource create() throws SQLException {
    // The hex of a random UUID without dashes holds only lowercase letters and digits, so the name
    // is a valid unquoted identifier in the DDL below; it is 14 + 32 = 46 characters.
    String name = "lanvivio_test_" + UUID.randomUUID().toString().replace("-", "");
    execute(SERVER_URL, "CREATE DATABASE " + name);

    String url = SERVER_URL.replaceFirst("/[^/?]*(\\?|$)", "/" + name + "$1");
    HikariConfig cfg = new HikariConfig();
    cfg.setJdbcUrl(url);
    cfg.setUsername(USER);
    cfg.setPassword(PASSWORD);
    cfg.setMaximumPoolSize(5);
    cfg.setMinimumIdle(0);
    cfg.setPoolName("TestPool-" + name);
    cfg.addDataSourceProperty("reWriteBatchedInserts", "true");
    cfg.setConnectionInitSql("SET search_path TO lanvivio, public");
    // getConnection runs registerTypes on every checkout, not only when a physical connection is
    // opened. close() closes the pool first so its own sessions are gone, and FORCE ends any that
    // remain before the drop.
    HikariDataSource ds = new HikariDataSource(cfg) {
      @Override
      public Connection getConnection() throws SQLException {
        Connection conn = super.getConnection();
        PGvector.registerTypes(conn);
        return conn;
      }

      @Override
      public void close() {
        super.close();
        try {
          execute(SERVER_URL, "DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
        } catch (SQLException e) {
          // close() declares no checked exception, so the SQL failure is wrapped.
          throw new IllegalStateException(e);
        }
      }
    };

    Flyway.configure()
        .dataSource(ds)
        .locations("filesystem:/usr/share/lanvivio/db/migration", "classpath:db/migration")
        .schemas("lanvivio")
        .defaultSchema("lanvivio")
        .createSchemas(true)
        .load()
        .migrate();
    // IF NOT EXISTS makes this a no-op when the extension is already present.
    try (Connection conn = ds.getConnection(); Statement statement = conn.createStatement()) {
      statement.execute(
          "SET search_path TO lanvivio, public;\n"
              + "CREATE EXTENSION IF NOT EXISTS vector WITH SCHEMA lanvivio;\n");
    }
    // Connections opened before the migration created the vector type have cached it as unknown
    // (PGvector.registerTypes looks its oid up); Main migrates on a pool of its own for the same
    // reason.
    ds.getHikariPoolMXBean().softEvictConnections();
    return ds;
  }

  /**
   * Opens a fresh DriverManager connection outside the pool, in JDBC's default autocommit mode,
   * because PostgreSQL refuses CREATE and DROP DATABASE inside a transaction block.
   */
  private static void execute(String url, String sql) throws SQLException {
    try (Connection conn = DriverManager.getConnection(url, USER, PASSWORD);
        Statement statement = conn.createStatement()) {
      statement.execute(sql);
    }
  }
}
