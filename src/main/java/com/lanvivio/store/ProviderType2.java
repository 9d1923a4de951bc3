/*
 * Names the provider kinds an endpoint can use, each carried on the wire by its exact constant
 * name, so wireName and fromWireName round-trip every constant.
 */
package com.lanvivio.store;

/**
 * Provider of an embedder, reranker or LLM endpoint: the model providers of {@link ModelProvider}
 * together with the LLM-only ones of {@link LlmProviderType}.
 */
public enum ProviderType2 {
  OPENAI,
  VLLM,
  TEI,
  LLAMA_CPP,
  VOYAGE,
  COHERE,
  JINA,
  LITELLM_PROXY,
  OPEN_ROUTER,
  OLLAMA,
  CUSTOM_OPENAI_COMPATIBLE;

  /**
   * The wire name is exactly the constant name, so renaming a constant changes the wire format.
   */
  public String wireName() {
    return name();
  }

  /**
   * valueOf is case-sensitive and throws IllegalArgumentException for an unknown name.
   */
  public static ProviderType2 fromWireName(String value) {
    return ProviderType2.valueOf(value);
  }
}
