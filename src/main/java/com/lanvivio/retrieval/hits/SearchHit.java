package com.lanvivio.retrieval.hits;

import java.util.UUID;

/**
 * One chunk hit returned by a vector store search.
 *
 */
public record SearchHit(
    UUID chunkId, UUID spaceId, UUID embedderId, double score) {

  /**
   * These accessors return the record components unchanged, as the implicit accessors would.
   */
  public UUID chunkId() {
    return chunkId;
  }

  public UUID spaceId() {
    return spaceId;
  }

  public UUID embedderId() {
    return embedderId;
  }

  public double score() {
    return score;
  }
}
