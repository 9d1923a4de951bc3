/*
 * Field-less record standing for "no chunking"; toProto builds an empty NoChunking message, and
 * fromProto ignores its argument.
 */
package com.lanvivio.store;

import lanvivio.v1.Common;

public record NoChunkingConfig2(
) {
  public Common.ChunkingConfig.NoChunking toProto() {
    return Common.ChunkingConfig.NoChunking.newBuilder().build();
  }

  public static NoChunkingConfig2 fromProto(Common.ChunkingConfig.NoChunking ignored) {
    return new NoChunkingConfig2();
  }
}
