package com.lanvivio.llm;

import com.lanvivio.store.LlmConfig;
import com.openai.client.OpenAIClient;

/**
 * Interface for providing OpenAI clients and their associated settings.
 */
public interface ClientProvider {

  /**
   * Get the OpenAI client for LLM operations.
   *
   * @return The OpenAI client instance
   */
  OpenAIClient getClient();

  /**
   * Get the LLM settings associated with this client.
   *
   * @return The LLM configuration settings
   */
  LlmConfig getSettings();
}
