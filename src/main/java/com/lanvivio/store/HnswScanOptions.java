/*
 * Holds optional HNSW search tuning values and an iterative scan mode, built directly or read from
 * a RetrieveMemoryRequest's HnswOptions via fromProto. The compact constructor checks each
 * non-null value with checkIntRange or checkDoubleRange and requires a non-null scan mode, so
 * every instance holds in-range values. fromProto checks each field as it reads it, then goes
 * through the same constructor. A null numeric component means the option was not set.
 */
package com.lanvivio.store;

import lanvivio.v1.MemoryOuterClass;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/** HNSW search options, validated on construction. */
public record HnswScanOptions(
  @Nullable Integer efSearch,
  @Nullable Integer maxScanTuples,
  @Nullable Double scanMemMultiplier,
  IterativeScanMode iterativeScan
) {
  public HnswScanOptions {
    Objects.requireNonNull(iterativeScan, "iterativeScan");
    if (efSearch != null) {
      checkIntRange("hnsw.ef_search", efSearch, 1, 1000);
    }
    if (maxScanTuples != null) {
      // The upper bound is Integer.MAX_VALUE, so only the lower bound of 1 can fail; 0 or any
      // negative count is rejected.
      checkIntRange("hnsw.max_scan_tuples", maxScanTuples, 1, Integer.MAX_VALUE);
    }
    if (scanMemMultiplier != null) {
      checkDoubleRange("hnsw.scan_mem_multiplier", scanMemMultiplier, 1.0, 1000.0);
    }
  }

  public static HnswScanOptions defaults() {
    return new HnswScanOptions(null, null, null, IterativeScanMode.RELAXED_ORDER);
  }

  public static HnswScanOptions fromProto(MemoryOuterClass.RetrieveMemoryRequest.@Nullable HnswOptions options) {
    if (options == null) {
      return defaults();
    }
    Integer efSearch = null;
    if (options.hasEfSearch()) {
      int value = options.getEfSearch();
      checkIntRange("hnsw.ef_search", value, 1, 1000);
      efSearch = value;
    }

    Integer maxScanTuples = null;
    if (options.hasMaxScanTuples()) {
      int value = options.getMaxScanTuples();
      checkIntRange("hnsw.max_scan_tuples", value, 1, Integer.MAX_VALUE);
      maxScanTuples = value;
    }

    Double scanMemMultiplier = null;
    if (options.hasScanMemMultiplier()) {
      double value = options.getScanMemMultiplier();
      checkDoubleRange("hnsw.scan_mem_multiplier", value, 1.0, 1000.0);
      scanMemMultiplier = value;
    }

    // An absent field and ITERATIVE_SCAN_UNSPECIFIED both give RELAXED_ORDER, the same as
    // defaults(); only UNRECOGNIZED throws.
    IterativeScanMode iterativeScan = IterativeScanMode.RELAXED_ORDER;
    if (options.hasIterativeScan()) {
      iterativeScan = switch (options.getIterativeScan()) {
        case ITERATIVE_SCAN_OFF -> IterativeScanMode.OFF;
        case ITERATIVE_SCAN_STRICT_ORDER -> IterativeScanMode.STRICT_ORDER;
        case ITERATIVE_SCAN_RELAXED_ORDER, ITERATIVE_SCAN_UNSPECIFIED -> IterativeScanMode.RELAXED_ORDER;
        case UNRECOGNIZED -> throw new IllegalArgumentException("hnsw.iterative_scan value is unrecognized");
      };
    }
    return new HnswScanOptions(efSearch, maxScanTuples, scanMemMultiplier, iterativeScan);
  }

  private static void checkIntRange(String field, int value, int min, int max) {
    if (value < min || value > max) {
      throw new IllegalArgumentException(field + " must be between " + min + " and " + max + " (got " + value + ")");
    }
  }

  private static void checkDoubleRange(String field, double value, double min, double max) {
    // NaN is tested explicitly because every comparison with NaN is false, so it would pass the
    // range test. For example, 0.5 fails with "hnsw.scan_mem_multiplier must be between 1.0 and
    // 1000.0 (got 0.5)".
    if (Double.isNaN(value) || Double.isInfinite(value) || value < min || value > max) {
      throw new IllegalArgumentException(field + " must be between " + min + " and " + max + " (got " + value + ")");
    }
  }

  public @Nullable Integer getEfSearch() { return efSearch; }
  public @Nullable Integer getMaxScanTuples() { return maxScanTuples; }
  public @Nullable Double getScanMemMultiplier() { return scanMemMultiplier; }
  public IterativeScanMode getIterativeScan() { return iterativeScan; }
}
