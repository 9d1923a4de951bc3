package com.lanvivio.retrieval.embedding;

import com.lanvivio.vector.Float32Vector;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Interface for embedding query text to vector representations during retrieval operations.
 *
 * <p>
 * This interface abstracts the embedding computation logic that converts query text into Float32Vector representations for vector similarity
 * search. Embedding configurations are loaded from the metadata
 * store using the embedder ID, providing dynamic configuration management rather than hardcoded values.
 * </p>
 *
 * <p>
 * Implementations are responsible for:
 * <ul>
 * <li>Loading embedder configurations from the metadata store by embedder ID</li>
 * <li>Delegating to inference service clients for actual embedding computation</li>
 * <li>Handling error cases (embedder not found, service failures)</li>
 * </ul>
 * </p>
 */
public interface QueryEmbedder {

  /**
   * Embeds the given query text using the specified embedder configuration.
   *
   * @param embedderId the unique identifier of the embedder to use
   * @param text       the query text to embed
   * @return a Float32Vector containing the embedded representation
   * @throws Exception if embedding computation fails (embedder not found, service error)
   */
  Float32Vector embed(UUID embedderId, String text) throws Exception;

  /**
   * Asynchronously embeds the given query text.
   *
   * <p>
   * Default implementation wraps synchronous embed in CompletableFuture.
   * Subclasses can override for native async support.
   * </p>
   *
   * @param embedderId the unique identifier of the embedder to use
   * @param text       the query text to embed
   * @return CompletableFuture containing the embedded vector
   */
  default CompletableFuture<Float32Vector> embedAsync(UUID embedderId, String text) {
    // With no executor given, this runs on the common ForkJoinPool, and the blocking embed call
    // holds a pool thread until it returns.
    return CompletableFuture.supplyAsync(() -> {
      try {
        return embed(embedderId, text);
      } catch (Exception e) {
        // Checked exceptions are wrapped here, so the future fails with a CompletionException
        // whose cause wraps the original exception.
        throw new RuntimeException(e);
      }
    });
  }
}
