package com.lanvivio.retrieval.fusion;

import com.lanvivio.retrieval.candidates.CandidateFinder.EmbedderSpaceKey;
import com.lanvivio.retrieval.hits.SearchHit;
import com.lanvivio.retrieval.hits.VectorStore;
import com.lanvivio.retrieval.hits.VectorStore.ScoreKey;
import com.lanvivio.vector.Float32Vector;
import com.google.errorprone.annotations.DoNotCall;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.tinylog.Logger;

/**
 * Fuses the {@link SearchHit}s produced by one or more embedders into a single ranked list.
 *
 * <ul>
 *   <li>The fusion logic is agnostic to chunk multiplicity. We treat <code>(embedder, chunk)</code> as
 *       <strong>unique</strong> and make no assumptions about the number of hits.
 *   <li>Weight lookup is a single {@link Map#getOrDefault(Object, Object)} keyed by
 *       <code>EmbedderSpaceKey</code> (<code>embedderId</code>, <code>spaceId</code>); we avoid string
 *       concatenation or boxing tricks.
 *   <li>{@link VectorStore#scoreAll(Map, Map, Collection)} is used via {@link #mergeWithOptimizedFusion}.
 *       When the fusion matrix has missing cells and more than one embedder is involved, a single database
 *       call computes the missing (chunk, embedder) scores, then the scores are linearly combined. For
 *       single-embedder queries only the existing scores are used.
 * </ul>
 */
public final class ResultMerger {
  public ResultMerger() {}

  /**
   * Sort direction for the final score list.
   */
  public enum ScoreOrder {
    /**
     * Use when <strong>smaller</strong> scores mean <em>more</em> relevant (cosine/l2 distance).
     */
    SMALLER_IS_MORE_RELEVANT,
    /**
     * Use when <strong>larger</strong> scores mean <em>more</em> relevant (similarity metrics,
     * hybrid search, re-rank models …).
     */
    LARGER_IS_MORE_RELEVANT
  }

  /**
   * Unique identifier for chunk-embedder pairs for score cache.
   */
  record EmbedderChunkKey(UUID embedderId, UUID chunkId) {}

  /**
   * Intermediate fused representation for a single chunk before we map it back to {@link SearchHit}.
   * <p>
   * Lightweight record kept in a priority queue; never leaves this class.
   */
  record ScoredHit(UUID chunkId, UUID spaceId, double score, Set<UUID> embedders) { }


  /**
   * Always throws IllegalStateException and ignores its arguments; use mergeWithOptimizedFusion
   * instead.
   */
  @DoNotCall
  public List<SearchHit> merge(List<SearchHit> hits,
      Map<EmbedderSpaceKey, Float> weights, int topK ,
      ScoreOrder order) {
    throw new IllegalStateException(
        "Use mergeWithOptimizedFusion() method which handles both single and multi-embedder cases efficiently. This old method is deprecated for maintenance clarity.");
  }

  /**
   * Score fusion with the {@link VectorStore#scoreAll(Map,Map,Collection)} method.
   * <p>
   * Leverages existing {@link SearchHit} scores from vector searches where available,
   * and executes a single
   * UNION query only for missing (chunk, embedder) score pairs.
   * <p>
   * Architecture:
   * <ol>
   *   <li>Build the fusion matrix from existing hit scores</li>
   *   <li>Identify sparse cells (chunk-embedder pairs with missing scores per embedder based on
   *       the chunk's source space)</li>
   *   <li>Execute single {@code VectorStore.scoreAll()} call to fill ALL missing scores</li>
   *   <li>Apply linear score combining: result = Σ (score × weight)</li>
   * </ol>
   * <p>
   * Sparse Detection Logic:
   * A (chunk, embedder) cell counts as missing only when the embedder produced hits in the chunk's
   * source space (via {@code chunk->space mapping}) but has no score for that chunk.
   */
  public List<SearchHit> mergeWithOptimizedFusion(List<SearchHit> hits,
                                                  Map<EmbedderSpaceKey, Float> weights,
                                                  Map<UUID,Float32Vector> vectors,
                                                  VectorStore store,
                                                  Collection<UUID> candidateEmbedders,
                                                  int topK,
                                                  ScoreOrder order) throws Exception {
    // Empty input returns at once, before any logging or store call; topK and order are not
    // checked.
    if (hits.isEmpty())
      return Collections.emptyList();

    Logger.debug("ResultMerger.mergeWithOptimizedFusion() Starting fusion: {} hits, {} embedders, top-{}",
        hits.size(), vectors.size(), topK);

    // Step 1: Collect chunks, embedders, chunk spaces and existing scores
    Set<UUID> chunks = new HashSet<>();
    Set<UUID> embedders = new HashSet<>();
    Map<UUID, UUID> chunkToSpace = new HashMap<>();

    // If two hits share an (embedder, chunk) pair, the later hit's score overwrites the earlier
    // one.
    Map<EmbedderChunkKey, Double> scoreCache = new HashMap<>();
    for (SearchHit h : hits) {
      chunks.add(h.chunkId());
      embedders.add(h.embedderId());
      // If a chunk shows up under several spaces, its last hit's space is the one used for
      // missing-cell detection and for weight lookup.
      chunkToSpace.put(h.chunkId(), h.spaceId());
      scoreCache.put(new EmbedderChunkKey(h.embedderId(), h.chunkId()), h.score());
    }

    Logger.debug("ResultMerger.mergeWithOptimizedFusion() Fusion matrix: {} unique chunks, {} embedders",
        chunks.size(), embedders.size());

    // A copy, so step 3 sees only the scores from the hits, while scores from the store go only
    // into this map.
    Map<EmbedderChunkKey, Double> finalScoreCache = new HashMap<>(scoreCache);
    // Step 2: Build spaceId -> embedders map
    Map<UUID, Set<UUID>> spaceIdToEmbedders = new HashMap<>();
    for (SearchHit h : hits) {
      spaceIdToEmbedders.computeIfAbsent(h.spaceId(), k -> new HashSet<>()).add(h.embedderId());
    }

    // Step 3: Identify missing scores based on original source space
    Map<UUID, Collection<UUID>> missingChunksByEmbedder = new HashMap<>();
    for (UUID embedderId : embedders) {
      Set<UUID> missingChunks = chunks.stream()
          .filter(chunk -> {
            UUID sourceSpace = chunkToSpace.get(chunk);
            Set<UUID> embeddersInSourceSpace = spaceIdToEmbedders.getOrDefault(sourceSpace, Set.of());
            // A cell is missing only if this embedder had some hit in the chunk's source space and
            // no score for this chunk. Example: A hit c1 and c2 in space S, and B hit only c2 in
            // S. Then (B, c1) is missing. An embedder with no hits in S is never asked about c1.
            return embeddersInSourceSpace.contains(embedderId) &&
                !scoreCache.containsKey(new EmbedderChunkKey(embedderId, chunk));
          })
          .collect(Collectors.toSet());

      if (!missingChunks.isEmpty()) {
        missingChunksByEmbedder.put(embedderId, missingChunks);
      }
    }

    // Step 4: Single database query to fill ALL missing fusion matrix cells
    if (!missingChunksByEmbedder.isEmpty() && embedders.size() > 1) {
      // Reached only with two or more embedders. With one embedder every chunk already has its one
      // score, so the store is never called.
      Map<ScoreKey, Double> missingScores = store.scoreAll(vectors, missingChunksByEmbedder, candidateEmbedders);

      // Add fresh scores to fusion matrix
      for (Map.Entry<ScoreKey, Double> entry :  missingScores.entrySet()) {
        // A returned score replaces any cell with the same key, including one taken from an
        // original hit.
        finalScoreCache.put(new EmbedderChunkKey(entry.getKey().embedderId(),entry.getKey().chunkId()), entry.getValue());
      }

      if (!missingScores.isEmpty()) {
        Logger.debug("ResultMerger.mergeWithOptimizedFusion() UNION query computed {} missing scores in single database call",
            missingScores.size());
      }
    } else if (embedders.size() == 1) {
      Logger.debug(
          "ResultMerger.mergeWithOptimizedFusion() Single embedder detected, using existing scores only (no fusion needed)");
    }


    // Step 5: Calculate weighted scores and apply heap selection.
    // Choose comparator based on scoring order
    Comparator<ScoredHit> cmp = order == ScoreOrder.SMALLER_IS_MORE_RELEVANT ?
        Comparator.<ScoredHit>comparingDouble(r -> r.score).reversed() :
        Comparator.<ScoredHit>comparingDouble(r -> r.score);
    // The head is the least relevant entry, so each poll drops the worst one and the heap keeps
    // the best topK. For SMALLER_IS_MORE_RELEVANT the comparator is reversed, so the largest score
    // sits at the head.
    PriorityQueue<ScoredHit> pq = new PriorityQueue<>(cmp);

    for (UUID chunkId : chunks) {
      // A cell with no score adds nothing, so a chunk scored by fewer embedders gets a sum over
      // fewer terms. Example: scores 0.8 and 0.5 with weights 2 and 1 give 2.1.
      double weightedSum = 0;
      Set<UUID> usedEmbedders = new HashSet<>();
      UUID chunkSpaceId = chunkToSpace.get(chunkId);

      for (UUID embedderId : embedders) {
        EmbedderChunkKey key = new EmbedderChunkKey(embedderId, chunkId);
        Double score = finalScoreCache.get(key);
        if (score != null) {
          // Looked up by the chunk's space, not by where the embedder searched. A pair with no
          // entry in weights gets weight 1.0.
          float weight = weights.getOrDefault(new EmbedderSpaceKey(embedderId, chunkSpaceId), 1.0F);
          weightedSum = Math.fma(score, weight, weightedSum);
          usedEmbedders.add(embedderId);
        }
      }

      // usedEmbedders is never empty here, because each chunk came from a hit whose own cell is in
      // the cache.
      pq.add(new ScoredHit(chunkId, chunkSpaceId, weightedSum, usedEmbedders));
      // If topK is 0 or negative, every add is followed by a poll, so the result is empty. Among
      // equal scores, which one survives is unspecified.
      if (pq.size() > topK) {
        pq.poll();
      }
    }

    // Step 6: Convert to final results
    //Choose comparator based on scoring order
    Comparator<ScoredHit> finalCmp = order == ScoreOrder.SMALLER_IS_MORE_RELEVANT ?
        Comparator.comparingDouble(r -> r.score) :
        Comparator.<ScoredHit>comparingDouble(r -> r.score).reversed();
    // Streaming a PriorityQueue gives no order, so the explicit sort is required. The embedder
    // reported for a hit is just whichever one the HashSet iterator gives first.
    List<SearchHit> out = pq.stream()
        .sorted(finalCmp)
        .map(r -> new SearchHit(r.chunkId, r.spaceId, r.embedders.iterator().next(), r.score))
        .toList();

    Logger.debug("ResultMerger.mergeWithOptimizedFusion() Score fusion complete: {} → {} results", chunks.size(),
        out.size());
    return out;
  }
}
