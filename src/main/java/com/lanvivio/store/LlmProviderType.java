package com.lanvivio.store;

/** Supported LLM provider types. */
public enum LlmProviderType {

  /** OpenAI providers. */
  OPENAI,
  /** LiteLLM proxy providers. */
  LITELLM_PROXY,
  /** OpenRouter providers. */
  OPEN_ROUTER,
  /** vLLM providers. */
  VLLM,
  /** Ollama providers. */
  OLLAMA,
  /** llama.cpp providers. */
  LLAMA_CPP,
  /** OpenAI-compatible providers using a custom endpoint. */
  CUSTOM_OPENAI_COMPATIBLE;

  /**
   * Name of the provider type.
   *
   * @return the enum constant's name
   */
  public String getName() {
    // Returns the declared constant name, such as "OPEN_ROUTER", which fromName maps back to the
    // same constant.
    return name();
  }

  /**
   * Converts a name to a provider enum.
   *
   * @param name provider type name
   * @return provider enum value
   * @throws IllegalArgumentException if the name does not match a known provider
   */
  public static LlmProviderType fromName(String name) {
    // Matching is exact and case-sensitive: "open_router" throws IllegalArgumentException, and
    // null throws NullPointerException.
    return LlmProviderType.valueOf(name);
  }
}
