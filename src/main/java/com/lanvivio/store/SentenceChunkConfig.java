/*
 * Sentence-chunking settings record that copies field-for-field to and from the SentenceChunking
 * protobuf message.
 */
package com.lanvivio.store;

import com.lanvivio.convert.ChunkingDefaults;

import lanvivio.v1.Common;

/** Sentence-based chunking config. */
public record SentenceChunkConfig(
    int maxChunkSize,
    int minChunkSize,
    boolean enableLanguageDetection,
    LengthMeasurement2 lengthMeasurement) {
  public Common.ChunkingConfig.SentenceChunking toProto() {
    return Common.ChunkingConfig.SentenceChunking.newBuilder()
        .setMaxChunkSize(maxChunkSize)
        .setMinChunkSize(minChunkSize)
        .setEnableLanguageDetection(enableLanguageDetection)
        .setLengthMeasurement(lengthMeasurement.toProto())
        .build();
  }

  /** Factory method to create from proto. */
  public static SentenceChunkConfig fromProto(Common.ChunkingConfig.SentenceChunking proto) {
    // The language-detection flag comes from ChunkingDefaults rather than the raw message field,
    // so any default for an unset flag is decided there. toProto writes the stored value as is.
    return new SentenceChunkConfig(
        proto.getMaxChunkSize(),
        proto.getMinChunkSize(),
        ChunkingDefaults.languageDetectionEnabled(proto),
        LengthMeasurement2.fromProto(proto.getLengthMeasurement()));
  }
}
