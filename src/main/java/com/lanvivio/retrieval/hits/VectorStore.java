package com.lanvivio.retrieval.hits;

import com.lanvivio.store.HnswScanOptions;
import com.lanvivio.vector.Float32Vector;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The storage backend which actually assists in vector search.
 */
public interface VectorStore {

  /**
   * Key for scoreAll results. Equality uses both components, so one chunk scored by two embedders
   * gives two separate entries.
   */
  record ScoreKey(UUID chunkId, UUID embedderId) {

    public UUID chunkId() {
      return chunkId;
    }
  }

  /** Search for top K most relevant chunks across multiple spaces using the specified vector */
  List<SearchHit> search(
      UUID embedderId, Float32Vector queryVector, List<SpaceFilter> spaceFilters, int topK, HnswScanOptions scanOptions)
      throws Exception;

  /**
   * Bulk-score many chunks against multiple query vectors.
   * 
   * @param chunkIdsByEmbedder Mapping from embedder id to the chunk ids to score
   * @param queryVectorsByEmbedder Mapping from embedder id to query vector
   * @param allowedSpaceIds Spaces to which the chunks must be attached
   * @return The resulting chunk scores
   */
  Map<ScoreKey, Double> scoreAll(
      Map<UUID, Float32Vector> queryVectorsByEmbedder,
      Map<UUID, Collection<UUID>> chunkIdsByEmbedder,
      Collection<UUID> allowedSpaceIds)
      throws Exception;
}
