/*
 * Sets and clears vector-index scan parameters on a JDBC connection by sending PostgreSQL SET and
 * RESET commands as a single statement batch. SET values stay on the connection's session until
 * reset, so resetScanSettings clears every parameter that applyScanSettings can set.
 */
package com.lanvivio.store;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

final class HnswScanSettings {
  private HnswScanSettings() {
  }

  static void applyScanSettings(Connection connection, HnswScanOptions options)
      throws SQLException {
    // Null options fall back to HnswScanOptions.defaults().
    HnswScanOptions settings = options == null ? HnswScanOptions.defaults() : options;
    try (Statement statement = connection.createStatement()) {
      List<String> statements = new ArrayList<>();
      statements.add(
          "SET hnsw.iterative_scan = " + settings.getIterativeScan().getWireValue());
      // The ivfflat iterative scan is always set to relaxed order, whatever the options say.
      statements.add(
          "SET ivfflat.iterative_scan = " + IterativeScanSetting.RELAXED_ORDER.getValue());
      // Optional tuning values are only set when configured.
      if (settings.getEfSearch() != null) {
        statements.add("SET hnsw.ef_search = " + settings.getEfSearch());
      }
      if (settings.getMaxScanTuples() != null) {
        statements.add("SET hnsw.max_scan_tuples = " + settings.getMaxScanTuples());
      }
      if (settings.getScanMemMultiplier() != null) {
        statements.add("SET hnsw.scan_mem_multiplier = " + settings.getScanMemMultiplier());
      }
      executeAll(statement, statements);
    }
  }

  static void resetScanSettings(Connection connection) throws SQLException {
    try (Statement statement = connection.createStatement()) {
      executeAll(
          statement,
          List.of(
              "RESET hnsw.iterative_scan",
              "RESET ivfflat.iterative_scan",
              "RESET hnsw.ef_search",
              "RESET hnsw.max_scan_tuples",
              "RESET hnsw.scan_mem_multiplier"));
    }
  }

  /**
   * All statements go out in one executeBatch call, and a failing SQLException propagates to the
   * caller.
   */
  private static void executeAll(Statement statement, List<String> statements)
      throws SQLException {
    for (String sql : statements) {
      statement.addBatch(sql);
    }
    statement.executeBatch();
  }
}
