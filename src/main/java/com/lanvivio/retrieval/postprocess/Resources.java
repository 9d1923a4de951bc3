package com.lanvivio.retrieval.postprocess;

import com.lanvivio.llm.ClientProvider;
import com.lanvivio.retrieval.embedding.QueryEmbedder;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Typed resource registry for LOAD_RESOURCE post-processing stages.
 * 
 * <p>
 * Loaded LLMs, rerankers and embedders are stored here under string keys,
 * together with the ID of the model they were loaded for.
 */
public class Resources {

  /**
   * These records pair the loaded client with its model id; the string key is kept only as the map
   * key.
   */
  public record RerankerKey(UUID modelId, ClientProvider inference) {}

  public record LlmKey(UUID modelId, ClientProvider inference) {}

  public record EmbedderKey(UUID modelId, QueryEmbedder embedder) {}

  /**
   * These are plain HashMaps with no synchronization, so one instance should not be shared across
   * threads without outside locking.
   */
  private final Map<String, RerankerKey> rerankers = Maps.newHashMap();

  private final Map<String, LlmKey> llms = Maps.newHashMap();

  private final Map<String, EmbedderKey> embedders = Maps.newHashMap();

  /** Stores a loaded reranker (tracks underlying model id as metadata). */
  public RerankerKey putReranker(String key, UUID modelId, ClientProvider reranker) {
    // An existing entry under the same key is replaced and returned, or null if there was none;
    // the replaced client is not closed.
    return rerankers.put(key, new RerankerKey(modelId, reranker));
  }

  /** Stores a loaded LLM client (tracks underlying model id as metadata). */
  public LlmKey putLlm(String key, UUID modelId, ClientProvider llm) {
    return llms.put(key, new LlmKey(modelId, llm));
  }

  /** Stores a loaded embedder (tracks underlying model id as metadata). */
  public EmbedderKey putEmbedder(String key, UUID modelId, QueryEmbedder embedder) {
    return embedders.put(key, new EmbedderKey(modelId, embedder));
  }

  /** Gets a loaded reranker by key. */
  public Optional<RerankerKey> getReranker(String key) {
    // A missing key gives an empty Optional, never null.
    return Optional.ofNullable(rerankers.get(key));
  }

  /** Gets a loaded LLM by key. */
  public Optional<LlmKey> getLlm(String key) {
    return Optional.ofNullable(llms.get(key));
  }

  /** Gets a loaded embedder by key. */
  public Optional<EmbedderKey> getEmbedder(String key) {
    return Optional.ofNullable(embedders.get(key));
  }

  /** Returns the number of loaded rerankers. */
  public int getRerankerCount() {
    return rerankers.size();
  }

  public int getLlmCount() {
    return llms.size();
  }

  public int getEmbedderCount() {
    return embedders.size();
  }

  /** Checks if a reranker exists for the given key. */
  public boolean hasReranker(String key) {
    return rerankers.containsKey(key);
  }

  /** Checks if a LLM exists for the given key. */
  public boolean hasLlm(String key) {
    return llms.containsKey(key);
  }

  /** Checks if an embedder exists for the given key. */
  public boolean hasEmbedder(String key) {
    return embedders.containsKey(key);
  }

  /** Removes all resources from all typed maps. Note: Does not close resources. */
  public void clear() {
    rerankers.clear();
    llms.clear();
    embedders.clear();
  }

  @Override
  public String toString() {
    // Only counts and keys are printed, never the clients or model ids.
    return MoreObjects.toStringHelper(this)
        .add("rerankers", rerankers.size() + " items: " + rerankers.keySet())
        .add("llms", llms.size() + " items: " + llms.keySet())
        .add("embedders", embedders.size() + " items: " + embedders.keySet())
        .toString();
  }
}
