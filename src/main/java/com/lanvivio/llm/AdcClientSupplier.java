package com.lanvivio.llm;

import com.lanvivio.credentials.ScopedAdcCredentials;
import com.lanvivio.result.Result2;
import com.openai.client.OpenAIClient;
import com.openai.client.okhttp.OpenAIOkHttpClient;
import com.openai.credential.BearerTokenCredential;

import java.util.Objects;
import java.util.function.Supplier;

import org.tinylog.Logger;

/**
 * Builds an {@link OpenAIClient} that uses {@link ScopedAdcCredentials} for authentication while rotating access
 * tokens automatically when they change.
 */
class AdcClientSupplier implements Supplier<OpenAIClient> {
  /**
   * Set once. get() compares each fresh token against this seed token.
   */
  private final ScopedAdcCredentials tokenSource;
  /**
   * The token the wrapped client was built with. It is never replaced.
   */
  private final String cachedToken;
  /**
   * Built with the seed token and never reassigned. Derived clients from get() are not stored.
   */
  private final OpenAIClient client;

  public AdcClientSupplier(OpenAIClient client, String cachedToken, ScopedAdcCredentials tokenSource) {
    this.client = client;
    this.cachedToken = cachedToken;
    this.tokenSource = tokenSource;
  }

  /**
   * Create a new {@link AdcClientSupplier} that uses the provided {@link ScopedAdcCredentials} for authentication.
   * 
   * @param builder A pre-configured {@link OpenAIOkHttpClient.Builder} with any custom settings (e.g., base URL)
   * @param tokenSource The {@link ScopedAdcCredentials} to acquire access tokens from
   * @return Result containing the AdcClientSupplier on success, or the error on failure
   */
  public static Result2<AdcClientSupplier> create(OpenAIOkHttpClient.Builder builder, ScopedAdcCredentials tokenSource) {

    // Creation fails unless an initial token can be fetched, so the supplier always starts with a
    // working credential.
    var tokenResult = tokenSource.getAccessToken();

    if (tokenResult.isFailure()) {
      Logger.error("Failed to seed ADC-backed OpenAI client: {}", tokenResult.getError().getMessage());
      return Result2.failure(tokenResult.getError());
    }

    var apiKey = tokenResult.getValue();

    // This sets the credential on the caller's builder as well.
    builder.credential(BearerTokenCredential.create(apiKey));
    // Logs only the hash, so log lines can be correlated without printing the token.
    Logger.debug("Initialized OpenAI client with ADC credentials (token hash={})", apiKey.hashCode());

    return Result2.success(new AdcClientSupplier(builder.build(), apiKey, tokenSource));
  }

  @Override
  public OpenAIClient get() {
    // refresh access token from ADC source
    var accessTokenResult = tokenSource.getAccessToken();
    // A refresh failure never throws. It falls back to the client holding the seed token.
    if (accessTokenResult.isFailure()) {
      Logger.warn("Failed to refresh ADC credential, reusing previous client: {}",
          accessTokenResult.getError().getMessage());
      return client;
    }

    var accessToken = accessTokenResult.getValue();
    if (Objects.equals(cachedToken, accessToken)) {
      Logger.debug("ADC credentials unchanged; reusing cached OpenAI client");
      return client;
    }

    Logger.info("ADC credentials rotated; rebuilding OpenAI client credential handle");
    // withOptions derives a new client with the fresh token and leaves the stored client as it
    // was.
    return client.withOptions(clientOptions -> clientOptions.credential(BearerTokenCredential.create(accessToken)));
  }
}
