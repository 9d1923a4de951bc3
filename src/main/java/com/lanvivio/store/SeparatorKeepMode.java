package com.lanvivio.store;

import lanvivio.v1.Common;

/**
 * Strategies for retaining separators that terminate a chunk.
 *
 * <p>Maps to {@link Common.ChunkingConfig.SeparatorKeepStrategy}.</p>
 */
public enum SeparatorKeepMode {
    @Deprecated    KEEP_NONE,
    KEEP_START,
    KEEP_END;

  /**
   * Get the name of this enum constant.
   *
   * @return the name of this enum constant
   */
  public String getName() {
    return name();
  }

  /**
   * Parse a keep-mode value, defaulting to {@link #KEEP_END} if null.
   * The deprecated {@link #KEEP_NONE} is also mapped to {@link #KEEP_END}.
   *
   * @param value name of the keep mode
   * @return matching enum
   */
  public static SeparatorKeepMode fromString(String value) {
    if (value == null) return KEEP_END;
    // valueOf is case-sensitive and throws IllegalArgumentException for any name that is not an
    // exact constant name.
    SeparatorKeepMode mode = SeparatorKeepMode.valueOf(value);
    // The deprecated KEEP_NONE is folded into KEEP_END, so callers of this method never receive
    // it.
    return mode == KEEP_NONE ? KEEP_END : mode;
  }

  /**
   * Map a protobuf {@link Common.ChunkingConfig.SeparatorKeepStrategy} to this enum.
   *
   * @param strategy protobuf enum value
   * @return corresponding {@link SeparatorKeepMode}
   */
  public static SeparatorKeepMode fromProto(Common.ChunkingConfig.SeparatorKeepStrategy strategy) {
    return ChunkingMappers.toKeepStrategy(strategy, ChunkingMappers.ParseMode.LENIENT_DEFAULT);
  }

  /**
   * Convert to the corresponding protobuf {@link Common.ChunkingConfig.SeparatorKeepStrategy}.
   *
   * @return protobuf enum value
   */
  public Common.ChunkingConfig.SeparatorKeepStrategy toProto() {
    return switch (this) {
      // KEEP_NONE is written out as KEEP_END, so a round trip through protobuf turns it into
      // KEEP_END.
      case KEEP_NONE, KEEP_END -> Common.ChunkingConfig.SeparatorKeepStrategy.KEEP_END;
      case KEEP_START -> Common.ChunkingConfig.SeparatorKeepStrategy.KEEP_START;
    };
  }
}
