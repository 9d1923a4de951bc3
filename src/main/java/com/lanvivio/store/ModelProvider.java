/*
 * Model providers whose wire form is the constant name; fromWireName throws
 * IllegalArgumentException on unknown names.
 */
package com.lanvivio.store;

public enum ModelProvider {
  OPENAI,
  VLLM,
  TEI,
  LLAMA_CPP,
  VOYAGE,
  COHERE,
  JINA;

  public String wireName() {
    return name();
  }

  public static ModelProvider fromWireName(String value) {
    return ModelProvider.valueOf(value);
  }
}
