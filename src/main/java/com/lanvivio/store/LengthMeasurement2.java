/*
 * Ways of measuring chunk length, converted to and from stored names and the protobuf
 * ChunkingConfig.LengthMeasurement enum.
 */
package com.lanvivio.store;

import lanvivio.v1.Common;

public enum LengthMeasurement2 {
  CHARACTER_COUNT,
  TOKEN_COUNT,
  CUSTOM,
;

  public String wireName() {
    return name();
  }

  public static LengthMeasurement2 fromWireName(String wireName) {
    // A missing name falls back to CHARACTER_COUNT, while unknown text still makes valueOf throw
    // IllegalArgumentException.
    if (wireName == null) {
      return CHARACTER_COUNT;
    }
    return valueOf(wireName);
  }

  public static LengthMeasurement2 fromProto(Common.ChunkingConfig.LengthMeasurement measurement) {
    return ChunkingMappers.toLengthMeasurement(
          measurement,
          ChunkingMappers.ParseMode.LENIENT_DEFAULT);
  }

  public Common.ChunkingConfig.LengthMeasurement toProto() {
    // The switch covers all three constants, each mapping to the protobuf value with the same
    // name.
    return switch (this) {
      case CHARACTER_COUNT -> Common.ChunkingConfig.LengthMeasurement.CHARACTER_COUNT;
      case TOKEN_COUNT -> Common.ChunkingConfig.LengthMeasurement.TOKEN_COUNT;
      case CUSTOM -> Common.ChunkingConfig.LengthMeasurement.CUSTOM;
    };
  }
}
