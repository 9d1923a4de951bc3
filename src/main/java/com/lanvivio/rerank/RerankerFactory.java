package com.lanvivio.rerank;

import com.lanvivio.convert.EndpointUrls;
import com.lanvivio.convert.TimedCache;
import com.lanvivio.credentials.EndpointAuthenticationUtil;
import com.lanvivio.embedding.openai.UnsupportedDimensionCache;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.store.ProviderType2;
import com.lanvivio.store.RerankerDao;
import com.lanvivio.store.RerankerConfig;
import com.google.common.base.Strings;
import com.google.protobuf.Struct;

import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

import org.jspecify.annotations.Nullable;

/**
 * Builds rerankers from stored records and holds them in a TimedCache keyed by reranker id with a
 * 30 second duration.
 */
public class RerankerFactory {

  private final TimedCache<RerankerConfig, Reranker2> cache;
  private final DataSource dataSource;
  private final UnsupportedDimensionCache unsupportedDimensionCache;

  /**
   * Construct a new RerankerFactory using the provided DataSource.
   *
   * @param dataSource The DataSource used to resolve reranker records
   * @param unsupportedDimensionCache Cache tracking embedder dimensions that exceed limits
   */
  public RerankerFactory(DataSource dataSource, UnsupportedDimensionCache unsupportedDimensionCache) {
    this.cache = new TimedCache<>(Duration.ofSeconds(30));
    this.dataSource = dataSource;
    this.unsupportedDimensionCache = unsupportedDimensionCache;
  }

  /**
   * Get a Reranker for the specified reranker ID.
   *
   * The returned Reranker will have a limited lifetime, and should be considered read-only. In
   * other words, callers must not cache a Reranker, and should always call this method when they
   * need a Reranker. Callers should immediately discard the Reranker after use.
   *
   * @param rerankerId The UUID of the reranker to retrieve
   * @return A Result2 containing the reranker or an error
   */
  public Result2<Reranker2> getReranker(UUID rerankerId) {
    // This check sits outside the try, so a null id throws instead of returning a failure.
    Objects.requireNonNull(rerankerId, "Reranker ID must not be null");

    // Anything thrown by the loader, the comparison or the creator is returned as a failure
    // result. That includes a missing record, a database error or an invalid configuration.
    try {
      // Try to get from cache first
      Reranker2 reranker = cache.getOrCompute(
          rerankerId,

          // Loader - get RerankerConfig from database
          id -> {
            try (Connection conn = dataSource.getConnection()) {
              Result2<Optional<RerankerConfig>> rerankerResult =
                  RerankerDao.findById(conn, id);

              // A DAO error and an absent row both surface as "Reranker not found".
              if (rerankerResult.isError() || rerankerResult.getValue().isEmpty()) {
                throw new RuntimeException("Reranker not found: " + id);
              }

              return rerankerResult.getValue().get();

            } catch (SQLException e) {
              throw new RuntimeException("Database error loading reranker: " + id, e);
            }
          },

          // Equality - compare key configuration fields
          (a, b) -> {
            // Records that agree on endpoint URL, API path, credentials, model identifier and
            // provider type count as the same configuration.
            return Objects.equals(a.getEndpointUrl(), b.getEndpointUrl())
                && Objects.equals(a.getApiPath(), b.getApiPath())
                && Objects.equals(a.getCredentials(), b.getCredentials())
                && Objects.equals(a.getModelIdentifier(), b.getModelIdentifier())
                && a.getProviderType() == b.getProviderType();
          },

          // Creator - create Reranker from RerankerConfig
          this::createReranker);

      return Result2.success(reranker);

    } catch (Exception e) {
      return Result2.failure(e);
    }
  }

  /**
   * Get a Reranker for the specified reranker configuration.
   *
   * This method takes a full RerankerConfig object rather than just the ID.
   *
   * @param rerankerConfig The reranker configuration
   * @return A Result2 containing the reranker or an error
   */
  public Result2<Reranker2> getRerankerForConfig(RerankerConfig rerankerConfig) {
    // Only the id of the given record is used. The configuration is reloaded through getReranker,
    // so other values in the passed record have no effect.
    if (rerankerConfig == null) {
      return Result2.failure(ServiceError.invalidArgument("Reranker must not be null"));
    }

    // Delegate to the ID-based method
    return getReranker(rerankerConfig.getId());
  }

  /**
   * Create a new Reranker instance from RerankerConfig configuration.
   */
  private Reranker2 createReranker(RerankerConfig rerankerRecord) {
    ProviderType2 providerType = rerankerRecord.getProviderType();
    String endpointUrl = rerankerRecord.getEndpointUrl();
    String apiKey =
        EndpointAuthenticationUtil.getApiKeySecret(rerankerRecord.getCredentials());
    Struct additionalConfig = null;
    String modelName = rerankerRecord.getModelIdentifier();

    // Use factory methods based on provider type
    switch (providerType) {
      // Every provider check throws IllegalArgumentException, which getReranker reports as a
      // failure.
      case TEI:
        return createTeiReranker(endpointUrl, apiKey, additionalConfig);
      // LLAMA_CPP shares the vLLM path, and its URL is resolved with the VLLM provider type.
      case VLLM:
      case LLAMA_CPP:
        return createVllmReranker(
            endpointUrl, rerankerRecord.getApiPath(), apiKey, additionalConfig, modelName);
      case JINA:
        return createJinaReranker(endpointUrl, rerankerRecord.getApiPath(), apiKey, additionalConfig, modelName);
      case VOYAGE:
        return createVoyageReranker(endpointUrl, rerankerRecord.getApiPath(), apiKey, additionalConfig, modelName);
      case COHERE:
        return createCohereReranker(endpointUrl, rerankerRecord.getApiPath(), apiKey, additionalConfig, modelName);
      default:
        throw new IllegalArgumentException("Unsupported reranker provider type: " + providerType);
    }
  }

  /**
   * Create a TEI (Text Embeddings Inference) reranker.
   */
  private TeiReranker createTeiReranker(
      String endpointUrl, @Nullable String apiKey, @Nullable Struct config) {
    if (Strings.isNullOrEmpty(endpointUrl)) {
      throw new IllegalArgumentException("TEI provider requires endpoint URL");
    }

    // The endpoint is used as given, with no API path resolution. A malformed URL makes URI.create
    // throw IllegalArgumentException, which is reported like the other configuration errors.
    URI baseUrl = java.net.URI.create(endpointUrl);
    return new TeiReranker(baseUrl, apiKey);
  }

  /**
   * Create a vLLM reranker that uses the shared Jina-compatible rerank client.
   * The endpoint is resolved through {@link EndpointUrls}.
   */
  private JinaCompatibleReranker createVllmReranker(
      String endpointUrl,
      @Nullable String apiPath,
      @Nullable String apiKey,
      @Nullable Struct config,
      String modelIdentifier) {
    if (Strings.isNullOrEmpty(endpointUrl)) {
      throw new IllegalArgumentException("vLLM provider requires endpoint URL");
    }
    // No API key is required here. A null key means no Authorization header is sent.
    if (Strings.isNullOrEmpty(modelIdentifier)) {
      throw new IllegalArgumentException("vLLM provider requires model name");
    }

    // Combines the base URL and the optional API path into the full rerank URI. A resolution error
    // becomes IllegalArgumentException and keeps the original cause.
    Result2<URI> resolved =
        EndpointUrls.rerankUrl(ProviderType2.VLLM, endpointUrl, apiPath);
    if (resolved.isError()) {
      throw new IllegalArgumentException(
          "Invalid reranker endpoint configuration: " + resolved.getError(),
          resolved.getError().getCause());
    }

    URI resolvedEndpoint = resolved.getValue();
    // 30 seconds bounds both connection setup and the full request.
    Duration requestTimeout = Duration.ofSeconds(30);
    return new JinaCompatibleReranker(resolvedEndpoint, apiKey, modelIdentifier, requestTimeout);
  }

  /**
   * Create a Jina reranker.
   * API key is required in the Authorization header.
   */
  private JinaCompatibleReranker createJinaReranker(
      String endpointUrl,
      @Nullable String apiPath,
      @Nullable String apiKey,
      @Nullable Struct config,
      String modelIdentifier) {
    // Unlike the vLLM path, the key is mandatory here and is checked before the model and URL.
    if (Strings.isNullOrEmpty(apiKey)) {
      throw new IllegalArgumentException("Jina provider requires API key");
    }
    if (Strings.isNullOrEmpty(modelIdentifier)) {
      throw new IllegalArgumentException("Jina provider requires model name");
    }
    if (Strings.isNullOrEmpty(endpointUrl)) {
      throw new IllegalArgumentException("Jina provider requires endpoint URL");
    }

    Result2<URI> resolved =
        EndpointUrls.rerankUrl(ProviderType2.JINA, endpointUrl, apiPath);
    if (resolved.isError()) {
      throw new IllegalArgumentException(
          "Invalid reranker endpoint configuration: " + resolved.getError(),
          resolved.getError().getCause());
    }

    URI resolvedEndpoint = resolved.getValue();
    Duration requestTimeout = Duration.ofSeconds(30);
    return new JinaCompatibleReranker(resolvedEndpoint, apiKey, modelIdentifier, requestTimeout);
  }

  /**
   * Create a Voyage AI reranker.
   * API key is required in the Authorization header.
   */
  private VoyageReranker createVoyageReranker(
      String endpointUrl,
      @Nullable String apiPath,
      @Nullable String apiKey,
      @Nullable Struct config,
      String modelIdentifier) {
    if (Strings.isNullOrEmpty(endpointUrl)) {
      throw new IllegalArgumentException("Voyage provider requires endpoint URL");
    }
    if (Strings.isNullOrEmpty(modelIdentifier)) {
      throw new IllegalArgumentException("Voyage provider requires model name");
    }
    if (Strings.isNullOrEmpty(apiKey)) {
      throw new IllegalArgumentException("Voyage provider requires API key");
    }

    Result2<URI> resolved =
        EndpointUrls.rerankUrl(ProviderType2.VOYAGE, endpointUrl, apiPath);
    if (resolved.isError()) {
      throw new IllegalArgumentException(
          "Invalid reranker endpoint configuration: " + resolved.getError(),
          resolved.getError().getCause());
    }

    URI resolvedEndpoint = resolved.getValue();
    Duration requestTimeout = Duration.ofSeconds(30);
    return new VoyageReranker(resolvedEndpoint, apiKey, modelIdentifier, requestTimeout);
  }

  /**
   * Create a Cohere reranker.
   * Uses https://api.cohere.com by default, but a custom endpoint URL pointing to a
   * Cohere-compatible server can be specified.
   * API key is required in the Authorization header.
   */
  private JinaCompatibleReranker createCohereReranker(
      String endpointUrl,
      @Nullable String apiPath,
      @Nullable String apiKey,
      @Nullable Struct config,
      String modelIdentifier) {
    if (Strings.isNullOrEmpty(apiKey)) {
      throw new IllegalArgumentException("Cohere provider requires API key");
    }
    if (Strings.isNullOrEmpty(modelIdentifier)) {
      throw new IllegalArgumentException("Cohere provider requires model name");
    }

    // Default endpoint for Cohere's hosted service
    String actualEndpoint = endpointUrl;
    // A null or empty endpoint falls back to the hosted service. A configured URL is kept, so
    // compatible servers can be used.
    if (Strings.isNullOrEmpty(actualEndpoint)) {
      actualEndpoint = "https://api.cohere.com";
    }

    Result2<URI> resolved =
        EndpointUrls.rerankUrl(ProviderType2.COHERE, actualEndpoint, apiPath);
    if (resolved.isError()) {
      throw new IllegalArgumentException(
          "Invalid reranker endpoint configuration: " + resolved.getError(),
          resolved.getError().getCause());
    }

    URI resolvedEndpoint = resolved.getValue();
    Duration requestTimeout = Duration.ofSeconds(30);
    // This provider is served by the same client, so the request body and response parsing follow
    // the Jina-compatible format.
    return new JinaCompatibleReranker(resolvedEndpoint, apiKey, modelIdentifier, requestTimeout);
  }
}
