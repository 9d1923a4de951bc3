/*
 * Holds recursive text-chunking settings that convert to and from the RecursiveChunking protobuf
 * message. Conversion of the two enums is delegated to SeparatorKeepMode and LengthMeasurement2.
 */
package com.lanvivio.store;

import lanvivio.v1.Common;

import java.util.List;

/** Recursive chunking configuration */
public record RecursiveChunkingConfig2(
  int chunkSize,
  int chunkOverlap,
  List<String> separators,
  SeparatorKeepMode keepStrategy,
  boolean separatorIsRegex,
  LengthMeasurement2 lengthMeasurement) {

  /**
   * keepStrategy and lengthMeasurement must be non-null, because their toProto methods are called
   * without a check.
   */
  public Common.ChunkingConfig.RecursiveChunking toProto() {
    var builder = Common.ChunkingConfig.RecursiveChunking.newBuilder()
      .setChunkSize(chunkSize)
      .setChunkOverlap(chunkOverlap)
      .setKeepStrategy(keepStrategy.toProto())
      .setSeparatorIsRegex(separatorIsRegex)
      .setLengthMeasurement(lengthMeasurement.toProto());
    // separators can be null only when the record is built directly, because fromProto always
    // passes the proto's list, which protobuf never returns as null. A null list writes no
    // separators.
    if (separators != null) {
      builder.addAllSeparators(separators);
    }
    return builder.build();
  }

  public static RecursiveChunkingConfig2 fromProto(Common.ChunkingConfig.RecursiveChunking proto) {
    return new RecursiveChunkingConfig2(
      proto.getChunkSize(),
      proto.getChunkOverlap(),
      proto.getSeparatorsList(),
      SeparatorKeepMode.fromProto(proto.getKeepStrategy()),
      proto.getSeparatorIsRegex(),
      LengthMeasurement2.fromProto(proto.getLengthMeasurement()));
  }

  // Getters
  public int getChunkSize() { return chunkSize; }
  public int getChunkOverlap() { return chunkOverlap; }
  public List<String> getSeparators() { return separators; }
  public SeparatorKeepMode getKeepStrategy() { return keepStrategy; }
  public boolean getSeparatorIsRegex() { return separatorIsRegex; }
  public LengthMeasurement2 getLengthMeasurement() { return lengthMeasurement; }
}
