package com.lanvivio.rerank;

import com.lanvivio.LanvivioResultSet;
import com.lanvivio.result.Result2;

import java.util.List;

/**
 * Interface for reranking retrieval results.
 *
 * <p>Rerankers take a list of retrieval result hits and reorder them based on
 * relevance to the query.
 */
public interface Reranker2 {

  /**
   * Rerank a list of retrieval results based on the query.
   *
   * @param query The original user query
   * @param results The initial retrieval results
   * @return A list of reordered result hits with relevance scores
   */
  Result2<List<LanvivioResultSet.ResultHit>> rerank(String query, List<LanvivioResultSet.ResultHit> results);
}
