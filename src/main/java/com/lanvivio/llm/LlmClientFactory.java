/*
 * Builds OpenAI SDK clients for stored LLM configurations and caches them by LLM id. getClient
 * loads the LlmConfig row through LlmRepository on a pooled connection. It hands TimedCache a
 * loader, a comparison predicate that decides whether a cached client still matches the config,
 * and createClient as the factory. createClient checks that the credential kind suits the
 * provider, then calls one builder method per LlmProviderType. Each builder method applies the
 * client config with ProtoConfigurer, sets the base URL resolved by EndpointUrls.chatUrl, and sets
 * either an API key or ADC-based auth, throwing on bad configuration so that getClient can turn
 * the exception into a Result2 failure.
 */
package com.lanvivio.llm;

import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.convert.EndpointUrls;
import com.lanvivio.convert.ProtoConfigurer;
import com.lanvivio.convert.TimedCache;
import com.lanvivio.credentials.AdcCredentialsCache;
import com.lanvivio.credentials.EndpointAuthenticationUtil;
import com.lanvivio.credentials.EndpointCredentials;
import com.lanvivio.embedding.openai.UnsupportedDimensionCache;
import com.lanvivio.store.LlmConfig;
import com.lanvivio.store.LlmProviderType;
import com.lanvivio.store.LlmRepository;
import com.lanvivio.store.LlmProviderType;
import com.lanvivio.store.ProviderType2;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.protobuf.Struct;
import com.openai.client.OpenAIClient;
import com.openai.client.okhttp.OpenAIOkHttpClient;

import lanvivio.v1.Credentials;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Objects;
import java.util.UUID;

import javax.sql.DataSource;

import org.jspecify.annotations.Nullable;

/**
 * Factory for creating cached LLM clients.
 * Handles authentication and provider-specific client construction.
 */
public class LlmClientFactory {
  /**
   * Clients built so far, created with a 30-second duration; getClient supplies the loader,
   * comparison predicate and factory on every lookup.
   */
  private final TimedCache<LlmConfig, ClientProvider> clientCache = new TimedCache<>(Duration.ofSeconds(30));

  private final DataSource dataSource;
  private final AdcCredentialsCache adcCredentialCache;
  private final UnsupportedDimensionCache unsupportedDimensionCache;

  public LlmClientFactory(DataSource dataSource, AdcCredentialsCache adcCredentialCache,
      UnsupportedDimensionCache unsupportedDimensionCache) {
    this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
    this.adcCredentialCache = Objects.requireNonNull(adcCredentialCache, "googleAdcCredentialCache");
    this.unsupportedDimensionCache = Objects.requireNonNull(unsupportedDimensionCache, "dynamicallyDetectedCapabilities");
  }

  /**
   * Returns the cached client for llmId, or a failure, and never lets the exceptions caught below
   * escape to the caller.
   */
  public Result2<ClientProvider> getClient(UUID llmId) {
    Preconditions.checkNotNull(llmId, "llmId");

    try {
      return Result2.success(clientCache.getOrCompute(
              llmId,
              (id) -> {
                // try-with-resources closes the connection whether the lookup returns or throws.
                try(Connection conn = dataSource.getConnection()) {
                  var llmResult = LlmRepository.findById(conn, id);
                  // A repository error and an absent row both raise the same not-found message;
                  // the repository's error detail is not attached to the exception.
                  if (llmResult.isError() || llmResult.value().isEmpty()) {
                    throw new RuntimeException("LLM not found: " + id);
                  }
                  return llmResult.value().get();
                } catch (SQLException sqle) {
                  throw new RuntimeException("Database error loading LLM: " + id, sqle);
                }
              },
              //invalidation logic:
              (left, right) -> {
                // Only the second argument's credentials are checked for GCP ADC auth, and this
                // check runs before any field comparison.
                var gcpAuth = EndpointAuthenticationUtil.getGcpAdcAuth(right.getCredentials());

                //if GCP ADC credentials are used to access this endpoint: ALWAYS refresh
                if (gcpAuth != null) {
                  return false;
                }

                // Reuse requires all five of these fields to match, so a change to any other
                // LlmConfig field alone does not produce a new client.
                return Objects.equals(left.getEndpointUrl(),  right.getEndpointUrl()) &&
                       Objects.equals(left.getCredentials(), right.getCredentials()) &&
                       Objects.equals(left.getModelIdentifier(), right.getModelIdentifier()) &&
                       left.getProviderType() == right.getProviderType() &&
                       //Keep in mind this configuration is passed to the OpenAI SDK
                       Objects.equals(left.getClientConfig(), right.getClientConfig());
              },
              //factory:
              (this::createClient)
          ));
    } catch (IllegalArgumentException iae) {
      // Catches the IllegalArgumentExceptions that createClient throws for ADC on an unsupported
      // provider, a missing endpoint URL or API key, or an unresolvable endpoint URL, and reports
      // them as an invalid-argument error.
      return Result2.failure(ServiceError.invalidArgumentWithCause(iae.getMessage(), iae));
    } catch (Exception ex) {
      // Everything else, including not-found and database RuntimeExceptions from the loader and
      // IllegalStateException from credential setup, is returned as a failure that wraps the
      // exception itself.
      return Result2.failure(ex);
    }
  }

  /**
   * Only the id of llm is used, because the config is reloaded from the database, so unsaved
   * changes to the passed object have no effect.
   */
  public Result2<ClientProvider> getClientForLlm(LlmConfig llm) {
    Preconditions.checkNotNull(llm, "llm");

    return getClient(llm.getId());
  }

  /**
   * Creates a new LLM client based on the LLM configuration.
   */
  private ClientProvider createClient(LlmConfig llm) {
    LlmProviderType providerType = llm.getProviderType();
    String endpointUrl = llm.getEndpointUrl();
    var additionalConfig = llm.getClientConfig();

    // Only OPENAI and CUSTOM_OPENAI_COMPATIBLE receive the whole credentials object, which lets
    // them use ADC; the other providers below get just the API key secret, which may be null.
    var credentials = new EndpointCredentials(llm.getCredentials());

    // Google ADC is only accepted for OpenAI and custom OpenAI-compatible endpoints.
    // Reject it early for every other provider.
    if (credentials.isGcpAdc()
        && providerType != LlmProviderType.OPENAI
        && providerType != LlmProviderType.CUSTOM_OPENAI_COMPATIBLE) {
      throw new IllegalArgumentException(
          providerType + " provider does not support Google ADC credentials");
    }

    // The switch has no default, so adding a LlmProviderType constant without a case here fails
    // compilation.
    return switch (providerType) {
      case OPENAI -> createOpenAiProvider(endpointUrl, credentials, additionalConfig, llm);
      // Each of these five providers wraps a client built from the API key alone, since any ADC
      // credentials were already rejected above.
      case LITELLM_PROXY -> new DefaultClientProvider(
          createLiteLlmClient(endpointUrl, credentials.getApiKeySecret(), additionalConfig), llm);
      case OPEN_ROUTER -> new DefaultClientProvider(createOpenRouterClient(
          endpointUrl, credentials.getApiKeySecret(), additionalConfig), llm);
      case VLLM -> new DefaultClientProvider(
          createVllmClient(endpointUrl, credentials.getApiKeySecret(), additionalConfig), llm);
      case OLLAMA -> new DefaultClientProvider(createOllamaClient(
          endpointUrl, credentials.getApiKeySecret(), additionalConfig), llm);
      case LLAMA_CPP -> new DefaultClientProvider(createLlamaCppClient(
          endpointUrl, credentials.getApiKeySecret(), additionalConfig), llm);
      case CUSTOM_OPENAI_COMPATIBLE -> createCustomOpenAiProvider(endpointUrl, credentials, additionalConfig, llm);
    };
  }

  /**
   * For OPENAI the endpoint URL is optional; when it is blank, the builder keeps whatever base URL
   * the SDK default or the applied client config gives it.
   */
  private DefaultClientProvider createOpenAiProvider(@Nullable String endpointUrl, EndpointCredentials credentials, @Nullable Struct additionalConfig, LlmConfig forLlm) {
    // Apply the additional client configuration to a fresh OpenAI client builder.
    OpenAIOkHttpClient.Builder builder = ProtoConfigurer.configure(
        OpenAIOkHttpClient.builder(), additionalConfig);


    // Override base URL if provided.
    if (!Strings.isNullOrEmpty(endpointUrl)) {
      // This runs after ProtoConfigurer, so a stored endpoint URL overrides any base URL that
      // additionalConfig may have set.
      var result = EndpointUrls.chatUrl(ProviderType2.OPENAI, endpointUrl);
      if (result.isError()) {
        throw new IllegalArgumentException("OpenAI endpoint_url is not a valid OpenAI SDK base URL: " + result.error(), result.error().getCause());
      }

      builder.baseUrl(result.value().toString());
    }


    // Configure authentication based on credential type
    if (credentials.isGcpAdc()) {
      // An ADC credential that carries no GcpAdcAuth of its own falls back to the scope from
      // defaultGcpAdcAuth.
      var gcpAuth = credentials.getGcpAdcAuth();
      if (gcpAuth == null) {
        gcpAuth = defaultGcpAdcAuth();
      }

      var credsResult = adcCredentialCache.getScopedCredentials(gcpAuth);
      if (credsResult.isError()) {
        throw new IllegalStateException("Failed to construct ADC credential supplier: " + credsResult.error());
      }

      // The builder already holds the client config and the base URL when it is handed to
      // AdcClientSupplier, because nothing more is set on it after this call.
      var payload = AdcClientSupplier.create(builder, credsResult.value());

      if (!payload.isSuccess()) {
        throw new IllegalStateException("Failed to construct OpenAI client: " + payload.error());
      }

      return new DefaultClientProvider(payload.value(), forLlm);
    }
    // For API key credentials the secret must be non-empty; unlike the self-hosted providers,
    // OPENAI uses no placeholder key.
    if (credentials.isApiKey()) {
      String authToken = credentials.getApiKeySecret();
      if (Strings.isNullOrEmpty(authToken)) {
        throw new IllegalArgumentException("OpenAI provider requires API key credentials");
      }

      builder.apiKey(authToken);

      return new DefaultClientProvider(builder.build(), forLlm);
    }
    // Credentials that are neither ADC nor API key raise IllegalStateException, which getClient
    // returns as a generic failure rather than an invalid-argument error.
    throw new IllegalStateException("Unsupported credentials: " + credentials);
  }

  private OpenAIClient createLiteLlmClient(String endpointUrl, @Nullable String apiKey, @Nullable Struct additionalConfig) {
    if (Strings.isNullOrEmpty(endpointUrl)) {
      throw new IllegalArgumentException("LiteLLM proxy provider requires endpoint URL");
    }

    // Apply the additional client configuration to a fresh OpenAI client builder.
    OpenAIOkHttpClient.Builder builder = ProtoConfigurer.configure(
        OpenAIOkHttpClient.builder(), additionalConfig);

    // A null or empty key is replaced by a placeholder string, so the builder always receives a
    // key, even for a proxy configured without one.
    builder.apiKey(Strings.isNullOrEmpty(apiKey) ? "dummy-api-key" : apiKey);

    // The stored URL is resolved to the SDK base URL for this provider type, and the cause of a
    // resolution error is kept on the thrown exception.
    var result = EndpointUrls.chatUrl(ProviderType2.LITELLM_PROXY, endpointUrl);
    if (result.isError()) {
      throw new IllegalArgumentException("LiteLLM proxy endpoint_url is not a valid OpenAI SDK base URL: " + result.error(), result.error().getCause());
    }

    builder.baseUrl(result.value().toString());

    return builder.build();
  }


  private OpenAIClient createOpenRouterClient(@Nullable String endpointUrl, @Nullable String apiKey, @Nullable Struct additionalConfig) {
    // OpenRouter has no placeholder key, so a key is mandatory; the endpoint URL is optional and
    // overrides the base URL only when it is set.
    if (Strings.isNullOrEmpty(apiKey)) {
      throw new IllegalArgumentException("OpenRouter provider requires API key credentials");
    }

    // Apply the additional client configuration to a fresh OpenAI client builder.
    OpenAIOkHttpClient.Builder builder = ProtoConfigurer.configure(
            OpenAIOkHttpClient.builder(), additionalConfig)
            .apiKey(apiKey);


    // Only override the base URL when a custom endpoint URL is provided.
    if (!Strings.isNullOrEmpty(endpointUrl)) {
      var result = EndpointUrls.chatUrl(ProviderType2.OPEN_ROUTER, endpointUrl);
      if (result.isError()) {
        throw new IllegalArgumentException("OpenRouter endpoint_url is not a valid OpenAI SDK base URL: " + result.error(), result.error().getCause());
      }

      builder.baseUrl(result.value().toString());
    }

    return builder.build();
  }

  /**
   * The rules match LiteLLM: endpoint URL required, and a placeholder key when none is stored.
   */
  private OpenAIClient createVllmClient(String endpointUrl, @Nullable String apiKey, @Nullable Struct additionalConfig) {
    if (Strings.isNullOrEmpty(endpointUrl)) {
      throw new IllegalArgumentException("vLLM provider requires endpoint URL");
    }

    // Apply the additional client configuration to a fresh OpenAI client builder.
    OpenAIOkHttpClient.Builder builder = ProtoConfigurer.configure(
        OpenAIOkHttpClient.builder(), additionalConfig);

    builder.apiKey(Strings.isNullOrEmpty(apiKey) ? "dummy-api-key" : apiKey);

    var result = EndpointUrls.chatUrl(ProviderType2.VLLM, endpointUrl);
    if (result.isError()) {
      throw new IllegalArgumentException("vLLM endpoint_url is not a valid OpenAI SDK base URL: " + result.error(), result.error().getCause());
    }

    builder.baseUrl(result.value().toString());

    return builder.build();
  }

  /**
   * The rules match LiteLLM: endpoint URL required, and a placeholder key when none is stored.
   */
  private OpenAIClient createOllamaClient(String endpointUrl, @Nullable String apiKey, @Nullable Struct additionalConfig) {
    if (Strings.isNullOrEmpty(endpointUrl)) {
      throw new IllegalArgumentException("Ollama provider requires endpoint URL");
    }

    // Apply the additional client configuration to a fresh OpenAI client builder.
    OpenAIOkHttpClient.Builder builder = ProtoConfigurer.configure(
        OpenAIOkHttpClient.builder(), additionalConfig);

    builder.apiKey(Strings.isNullOrEmpty(apiKey) ? "dummy-api-key" : apiKey);

    var result = EndpointUrls.chatUrl(ProviderType2.OLLAMA, endpointUrl);
    if (result.isError()) {
      throw new IllegalArgumentException("Ollama endpoint_url is not a valid OpenAI SDK base URL: " + result.error(), result.error().getCause());
    }

    builder.baseUrl(result.value().toString());

    return builder.build();
  }

  /**
   * The rules match LiteLLM: endpoint URL required, and a placeholder key when none is stored.
   */
  private OpenAIClient createLlamaCppClient(String endpointUrl, @Nullable String apiKey, @Nullable Struct additionalConfig) {
    if (Strings.isNullOrEmpty(endpointUrl)) {
      throw new IllegalArgumentException("llama-cpp provider requires endpoint URL");
    }

    // Apply the additional client configuration to a fresh OpenAI client builder.
    OpenAIOkHttpClient.Builder builder = ProtoConfigurer.configure(
        OpenAIOkHttpClient.builder(), additionalConfig);

    builder.apiKey(Strings.isNullOrEmpty(apiKey) ? "dummy-api-key" : apiKey);

    var result = EndpointUrls.chatUrl(ProviderType2.LLAMA_CPP, endpointUrl);
    if (result.isError()) {
      throw new IllegalArgumentException("llama-cpp endpoint_url is not a valid OpenAI SDK base URL: " + result.error(), result.error().getCause());
    }

    builder.baseUrl(result.value().toString());

    return builder.build();
  }

  /**
   * Unlike OPENAI, the endpoint URL is mandatory here, and it is applied before authentication so
   * that the ADC branch hands over a builder that already has its base URL.
   */
  private DefaultClientProvider createCustomOpenAiProvider(String endpointUrl, EndpointCredentials credentials, @Nullable Struct additionalConfig, LlmConfig forLlm) {
    if (Strings.isNullOrEmpty(endpointUrl)) {
      throw new IllegalArgumentException("Custom provider requires endpoint URL");
    }

    // Apply the additional client configuration to a fresh OpenAI client builder.
    OpenAIOkHttpClient.Builder builder = ProtoConfigurer.configure(
        OpenAIOkHttpClient.builder(), additionalConfig);

    var result = EndpointUrls.chatUrl(ProviderType2.CUSTOM_OPENAI_COMPATIBLE, endpointUrl);
    if (result.isError()) {
      throw new IllegalArgumentException("Custom provider endpoint_url is not a valid OpenAI SDK base URL: " + result.error(), result.error().getCause());
    }
    builder.baseUrl(result.value().toString());

    // Configure authentication based on credential type
    if (credentials.isGcpAdc()) {
      var gcpAuth = credentials.getGcpAdcAuth();
      if (gcpAuth == null) {
          gcpAuth = defaultGcpAdcAuth();
      }

      var credsResult = adcCredentialCache.getScopedCredentials(gcpAuth);
      if (credsResult.isError()) {
        throw new IllegalStateException("Failed to construct ADC credential supplier: " + credsResult.error());
      }

      var payload = AdcClientSupplier.create(builder, credsResult.value());

      if (!payload.isSuccess()) {
        throw new IllegalStateException("Failed to construct client: " + payload.error());
      }

      return new DefaultClientProvider(payload.value(), forLlm);
    }
    if (credentials.isApiKey()) {
      // The API key secret is passed on as it is, without the emptiness check that the OPENAI path
      // makes.
      builder.apiKey(credentials.getApiKeySecret());
    } else {
      throw new IllegalStateException("Unsupported credentials: " + credentials);
    }

    return new DefaultClientProvider(builder.build(), forLlm);
  }

  /**
   * Supplies the single platform-wide Google Cloud scope, used when ADC credentials arrive without
   * their own GcpAdcAuth.
   */
  private static Credentials.GcpAdcAuth defaultGcpAdcAuth() {
    return Credentials.GcpAdcAuth.newBuilder().addScopes("https://www.googleapis.com/auth/cloud-platform").build();
  }
}
