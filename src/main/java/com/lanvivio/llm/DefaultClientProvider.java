/*
 * Pairs one fixed LlmConfig with a client source, and getClient asks that source on every call, so
 * a supplier that swaps credentials can return a freshly authenticated client each time.
 */
package com.lanvivio.llm;

import com.lanvivio.store.LlmConfig;
import com.openai.client.OpenAIClient;

import java.util.function.Supplier;

public class DefaultClientProvider implements ClientProvider {
  private final LlmConfig settings;
  private final Supplier<OpenAIClient> clientSupplier;

  public DefaultClientProvider(OpenAIClient client, LlmConfig settings) {
    // Wraps the given client in a supplier that returns this same instance on every call.
    this.clientSupplier = () -> client;
    this.settings = settings;
  }

  public DefaultClientProvider(Supplier<OpenAIClient> clientSupplier, LlmConfig settings) {
    this.clientSupplier = clientSupplier;
    this.settings = settings;
  }

  @Override
  public OpenAIClient getClient() {
    return clientSupplier.get();
  }

  @Override
  public LlmConfig getSettings() {
    return settings;
  }
}
