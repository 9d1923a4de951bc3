/*
 * Converts the protobuf chunking enums for separator keep strategy and length measurement into the
 * store's own enums, under one of two parse modes. Each public mapper sends a null input or the
 * protobuf UNRECOGNIZED value to a private helper. In LENIENT_DEFAULT that helper falls back to
 * KEEP_END or CHARACTER_COUNT, and in STRICT it throws IllegalArgumentException. Every other value
 * maps the same way in both modes.
 */
package com.lanvivio.store;

import lanvivio.v1.Common;

/**
 * Translation helpers between Java enums and protobuf notions for chunking
 * configurations.
 */
public final class ChunkingMappers {

  private ChunkingMappers() {
  }

  /**
   * The mode affects only null and UNRECOGNIZED inputs; recognized values, including the
   * UNSPECIFIED ones, map the same way in both modes.
   */
  public enum ParseMode {
    LENIENT_DEFAULT,
    STRICT
  }

  public static SeparatorKeepMode toKeepStrategy(
      Common.ChunkingConfig.SeparatorKeepStrategy strategy,
      ParseMode mode) {
    if (strategy == null) {
      return defaultKeepStrategy(mode);
    }
    return switch (strategy) {
      case KEEP_START -> SeparatorKeepMode.KEEP_START;
      // KEEP_END, KEEP_NONE and the UNSPECIFIED value all produce KEEP_END, which is also the
      // lenient fallback for null and UNRECOGNIZED.
      case KEEP_END, KEEP_NONE, SEPARATOR_KEEP_STRATEGY_UNSPECIFIED -> SeparatorKeepMode.KEEP_END;
      case UNRECOGNIZED -> unrecognizedKeepStrategy(mode);
    };
  }

  public static LengthMeasurement2 toLengthMeasurement(
      Common.ChunkingConfig.LengthMeasurement measurement,
      ParseMode mode) {
    if (measurement == null) {
      return defaultLengthMeasurement(mode);
    }
    return switch (measurement) {
      case TOKEN_COUNT -> LengthMeasurement2.TOKEN_COUNT;
      // An unset (UNSPECIFIED) measurement is treated as CHARACTER_COUNT, matching the lenient
      // fallback for null and UNRECOGNIZED.
      case CHARACTER_COUNT, LENGTH_MEASUREMENT_UNSPECIFIED -> LengthMeasurement2.CHARACTER_COUNT;
      case CUSTOM -> LengthMeasurement2.CUSTOM;
      case UNRECOGNIZED -> unrecognizedLengthMeasurement(mode);
    };
  }

  private static SeparatorKeepMode defaultKeepStrategy(ParseMode mode) {
    if (mode == ParseMode.LENIENT_DEFAULT) {
      return SeparatorKeepMode.KEEP_END;
    }
    throw new IllegalArgumentException("Unrecognized separator keep strategy: null");
  }

  private static LengthMeasurement2 defaultLengthMeasurement(ParseMode mode) {
    if (mode == ParseMode.LENIENT_DEFAULT) {
      return LengthMeasurement2.CHARACTER_COUNT;
    }
    throw new IllegalArgumentException("Unrecognized length measurement: null");
  }

  private static SeparatorKeepMode unrecognizedKeepStrategy(ParseMode mode) {
    if (mode == ParseMode.LENIENT_DEFAULT) {
      return SeparatorKeepMode.KEEP_END;
    }
    throw new IllegalArgumentException("Unrecognized separator keep strategy: UNRECOGNIZED");
  }

  private static LengthMeasurement2 unrecognizedLengthMeasurement(ParseMode mode) {
    if (mode == ParseMode.LENIENT_DEFAULT) {
      return LengthMeasurement2.CHARACTER_COUNT;
    }
    throw new IllegalArgumentException("Unrecognized length measurement: UNRECOGNIZED");
  }
}
