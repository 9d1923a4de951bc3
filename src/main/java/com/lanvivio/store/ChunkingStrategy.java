/*
 * Models the three chunking choices as a sealed interface of records, each wrapping its own
 * config, and converts them to and from the Common.ChunkingConfig protobuf oneof. toProto
 * dispatches on the concrete record to set the matching oneof branch, and fromProto does the
 * reverse on the message's strategy case.
 */
package com.lanvivio.store;

import lanvivio.v1.Common;

public sealed interface ChunkingStrategy
    permits ChunkingStrategy.NoneStrategy,
        ChunkingStrategy.RecursiveStrategy,
        ChunkingStrategy.SentenceStrategy {
  record NoneStrategy(NoChunkingConfig2 config) implements ChunkingStrategy {
    /**
     * Builds a no-chunking strategy with a default NoChunkingConfig2, as fromProto does when the
     * message sets no strategy.
     */
    public NoneStrategy() {
      this(new NoChunkingConfig2());
    }
  }
  record RecursiveStrategy(RecursiveChunkingConfig2 config) implements ChunkingStrategy {}
  record SentenceStrategy(SentenceChunkConfig config) implements ChunkingStrategy {}

  default Common.ChunkingConfig toProto() {
    Common.ChunkingConfig.Builder builder = Common.ChunkingConfig.newBuilder();
    // The switch needs no default because the interface is sealed to exactly these three records.
    switch (this) {
      case NoneStrategy none -> builder.setNone(none.config().toProto());
      case RecursiveStrategy recursive -> builder.setRecursive(recursive.config().toProto());
      case SentenceStrategy sentence -> builder.setSentence(sentence.config().toProto());
    }
    return builder.build();
  }

  /**
   * Creates a typed {@link ChunkingStrategy} from the corresponding protobuf representation. Falls
   * back to {@link NoneStrategy} when the input does not declare a concrete strategy.
   */
  static ChunkingStrategy fromProto(Common.ChunkingConfig proto) {
    return switch (proto.getStrategyCase()) {
      case NONE -> new NoneStrategy(NoChunkingConfig2.fromProto(proto.getNone()));
      case RECURSIVE -> new RecursiveStrategy(RecursiveChunkingConfig2.fromProto(proto.getRecursive()));
      case SENTENCE -> new SentenceStrategy(SentenceChunkConfig.fromProto(proto.getSentence()));
      case STRATEGY_NOT_SET -> new NoneStrategy();
    };
  }
}
