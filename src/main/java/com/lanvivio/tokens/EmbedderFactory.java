package com.lanvivio.tokens;

import ai.melteria.cohere4j.client.model.EmbedInputType;
import ai.melteria.jina4j.client.ApiClient;
import ai.melteria.jina4j.client.api.SearchFoundationModelsApi;
import ai.melteria.jina4j.client.auth.HttpBearerAuth;

import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.convert.EndpointUrls;
import com.lanvivio.convert.TimedCache;
import com.lanvivio.credentials.EndpointAuthenticationUtil;
import com.lanvivio.store.EmbedderConfig;
import com.lanvivio.store.EmbedderStore;
import com.lanvivio.store.ModelProvider;
import com.lanvivio.embedding.cohere.CohereEmbeddingModel;
import com.lanvivio.embedding.cohere.CohereModel;
import com.lanvivio.embedding.jina.JinaEmbeddingClient;
import com.lanvivio.embedding.jina.JinaModel;
import com.lanvivio.embedding.openai.EmbedderProbe;
import com.lanvivio.embedding.openai.OpenAiEmbeddingModel;
import com.lanvivio.embedding.openai.UnsupportedDimensionCache;
import com.lanvivio.embedding.tei.TeiEmbeddingModel;
import com.google.common.base.Strings;

import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Objects;
import java.util.UUID;

import javax.sql.DataSource;

import org.jspecify.annotations.Nullable;

/**
 * Factory for creating and caching Embedder instances based on embedder configuration.
 * Supports OpenAI, vLLM, TEI, Cohere, Jina and Voyage embedders.
 */
public class EmbedderFactory {

  /**
   * Keyed by embedder ID and constructed with a 30-second duration.
   */
  private final TimedCache<
      EmbedderConfig,
      Embedder2> embedderCache = new TimedCache<>(Duration.ofSeconds(30));
  private final DataSource dataSource;
  /**
   * Passed to every EmbedderProbe this factory builds.
   */
  private final UnsupportedDimensionCache unsupportedDimensionCache;


  /**
   * Constructor with dependency injection for database access.
   *
   * @param dataSource the data source for database access
   * @param unsupportedDimensionCache tracks embedders that reject explicit output dimensions.
   */
  public EmbedderFactory(
      final DataSource dataSource,
      final UnsupportedDimensionCache unsupportedDimensionCache) {
    this.dataSource = dataSource;
    this.unsupportedDimensionCache = unsupportedDimensionCache;
  }

  /**
   * Get an embedder by its ID.
   *
   * @param embedderId the ID of the embedder
   * @return success with the embedder instance, or a failure {@link Result2}
   */
  public Result2<Embedder2> getEmbedder(@Nullable UUID embedderId) {

    // Rejected before the cache is touched, so a null ID never reaches the loader.
    if (embedderId == null) {
      return Result2.error(ServiceError.invalidArgument("Embedder ID must not be null"));
    }

    try {

      // getOrCompute receives the ID, a loader that reads the stored config, a config comparison,
      // and createEmbedder to build the instance. The comparison covers only endpoint URL,
      // credentials, model identifier, provider type, dimensionality and max sequence length.
      return Result2.ok(
          embedderCache.getOrCompute(
              embedderId,
              eid -> {
                try (Connection connection = dataSource.getConnection()) {

                  final var store = EmbedderStore.findById(connection, eid);
                  // A store error and a missing row both become the same not-found exception; the
                  // store error's own detail is not carried over.
                  if (store.isError() || store.getValue().isEmpty()) {
                    throw new RuntimeException("Embedder not found: " + eid);
                  }

                  return store.getValue().get();

                } catch (SQLException e) {
                  // Wrapped unchecked because the loader lambda cannot throw SQLException.
                  throw new RuntimeException("Database error loading embedder: " + eid, e);
                }
              },
              (left, right) -> Objects.equals(
                  left.getEndpointUrl(),
                  right.getEndpointUrl())
                  && Objects.equals(left.getCredentials(), right.getCredentials())
                  && Objects.equals(left.getModelIdentifier(), right.getModelIdentifier())
                  && left.getProviderType() == right.getProviderType()
                  && Objects.equals(left.getDimensionality(), right.getDimensionality())
                  && Objects.equals(left.getMaxSequenceLength(), right.getMaxSequenceLength()),
              this::createEmbedder)
      );
    } catch (IllegalArgumentException e) {
      // IllegalArgumentException thrown by the create methods, including a malformed URI from
      // URI.create, is reported as an invalid argument.
      return Result2.error(ServiceError.invalidArgumentWithCause(e.getMessage(), e));
    } catch (Exception e) {
      // Any other exception, including the not-found and database-error RuntimeExceptions, becomes
      // a generic error result.
      return Result2.error(e);
    }

  }

  /**
   * Gets the embedder for the given EmbedderConfig record by looking it up through its ID.
   *
   * @param config the embedder configuration
   * @return success with the embedder instance, or a failure {@link Result2}
   */
  public Result2<Embedder2> getEmbedderForSpec(@Nullable EmbedderConfig config) {

    if (config == null) {
      return Result2.error(ServiceError.invalidArgument("Embedder must not be null"));
    }

    // Only the ID is used. The embedder comes from the stored record, so other fields of the
    // passed config have no effect.
    return getEmbedder(config.getId());
  }

  /**
   * Creates an embedder instance based on the embedder configuration.
   *
   * @param config the embedder configuration
   * @return a configured embedder instance
   * @throws IllegalArgumentException if the configuration is invalid or unsupported
   */
  private Embedder2 createEmbedder(final EmbedderConfig config) {
    final var providerType = config.getProviderType();

    return switch (providerType) {
      case OPENAI -> createOpenAiEmbedder(config);
      case VLLM -> createVllmEmbedder(config);
      case TEI -> createTeiEmbedder(config);
      case COHERE -> createCohereEmbedder(config);
      case JINA -> createJinaEmbedder(config);
      case VOYAGE -> createVoyageEmbedder(config);
      // Any provider type without a branch throws IllegalArgumentException, which getEmbedder
      // reports as an invalid argument.
      default -> throw new IllegalArgumentException("Unsupported provider type: " + providerType);
    };

  }

  /**
   * Creates an OpenAI embedder instance for the given configuration.
   *
   * @param config the embedder configuration
   * @return configured OpenAI embedder
   * @throws IllegalArgumentException if API key is missing
   */
  private OpenAiEmbeddingModel createOpenAiEmbedder(final EmbedderConfig config) {

    final var endpointUrl = config.getEndpointUrl();
    final var apiKey = EndpointAuthenticationUtil.getApiKeySecret(config.getCredentials());
    final var modelName = config.getModelIdentifier();
    // Zero or negative dimensionality means unset; null leaves the size to the model.
    final var dimensions = config.getDimensionality() > 0 ? config.getDimensionality() : null;

    // Guava Strings.isNullOrEmpty() checks both null and empty string
    if (Strings.isNullOrEmpty(apiKey)) {
      throw new IllegalArgumentException("OpenAI provider requires API key credentials");
    }

    final var probe = new EmbedderProbe(config.getId(), unsupportedDimensionCache);

    // With no endpoint URL, the constructor variant without a URI is used.
    if (Strings.isNullOrEmpty(endpointUrl)) {
      return new OpenAiEmbeddingModel(apiKey, modelName, dimensions, probe);
    } else {
      // URI.create throws IllegalArgumentException on malformed syntax.
      final var uri = java.net.URI.create(endpointUrl);
      return new OpenAiEmbeddingModel(uri, apiKey, modelName, dimensions, probe);
    }

  }

  /**
   * Creates an OpenAI-compatible embedder instance for vLLM (self-hosted inference server).
   * vLLM may or may not require authentication depending on deployment configuration.
   *
   * @param config the embedder configuration
   * @return configured vLLM embedder
   * @throws IllegalArgumentException if endpoint URL is missing
   */
  private OpenAiEmbeddingModel createVllmEmbedder(final EmbedderConfig config) {

    final var endpointUrl = config.getEndpointUrl();
    final var apiKey = EndpointAuthenticationUtil.getApiKeySecret(config.getCredentials());
    final var modelName = config.getModelIdentifier();
    final var dimensions = config.getDimensionality() > 0 ? config.getDimensionality() : null;

    // Unlike OpenAI, the endpoint is mandatory since no fallback is used here.
    if (Strings.isNullOrEmpty(endpointUrl)) {
      throw new IllegalArgumentException("vLLM provider requires endpoint URL");
    }

    final var uri = java.net.URI.create(endpointUrl);
    final var probe = new EmbedderProbe(config.getId(), unsupportedDimensionCache);

    // The API key is optional; an empty key selects the constructor without a key.
    if (Strings.isNullOrEmpty(apiKey)) {
      return new OpenAiEmbeddingModel(uri, modelName, dimensions, probe);
    } else {
      return new OpenAiEmbeddingModel(uri, apiKey, modelName, dimensions, probe);
    }

  }

  /**
   * Creates a Text Embeddings Inference (TEI) embedder instance.
   * TEI may or may not require authentication depending on deployment configuration.
   *
   * @param config the embedder configuration
   * @return configured TEI embedder
   * @throws IllegalArgumentException if endpoint URL is missing
   */
  private TeiEmbeddingModel createTeiEmbedder(final EmbedderConfig config) {

    final var endpointUrl = config.getEndpointUrl();
    final var apiKey = EndpointAuthenticationUtil.getApiKeySecret(config.getCredentials());
    final var dimensions = config.getDimensionality() > 0 ? config.getDimensionality() : null;

    if (Strings.isNullOrEmpty(endpointUrl)) {
      throw new IllegalArgumentException("TEI provider requires endpoint URL");
    }

    final var uri = java.net.URI.create(endpointUrl);

    if (Strings.isNullOrEmpty(apiKey)) {
      // An empty key is passed as null, so the model never sees an empty-string key.
      return new TeiEmbeddingModel(uri, null, dimensions);
    } else {
      return new TeiEmbeddingModel(uri, apiKey, dimensions);
    }

  }

  /**
   * Creates a Cohere embedder instance.
   *
   * <p>Validates model-specific dimensionality and sequence length when the model is recognized.
   *
   * <p>If an unrecognized model is provided, the configured dimensionality is passed through
   * unchanged.
   *
   * @param config the embedder configuration
   * @return configured Cohere embedder
   * @throws IllegalArgumentException if API key is missing or validation fails
   */
  private CohereEmbeddingModel createCohereEmbedder(final EmbedderConfig config) {

    // The API key is checked first, so a missing key is reported before any model validation.
    final var apiKey = EndpointAuthenticationUtil.getApiKeySecret(config.getCredentials());
    if (Strings.isNullOrEmpty(apiKey)) {
      throw new IllegalArgumentException("Cohere provider requires API key credentials");
    }

    final var endpointUrl = config.getEndpointUrl();
    final var modelName = config.getModelIdentifier();
    final var maxSequenceLength = config.getMaxSequenceLength();
    final var configuredDimension
        = config.getDimensionality() > 0 ? config.getDimensionality() : null;
    var dimensions = configuredDimension;
    final var model = CohereModel.fromModelName(modelName);

    if (model != null) {
      // Known model: validate dimensionality and sequence length
      if (!model.supportsDimension(configuredDimension)) {
        throw new IllegalArgumentException(
            "Dimensionality " + configuredDimension + " is not supported by Cohere model "
            + modelName + ". Supported values: " + model.getSupportedDimensions());
      }

      // A null length skips the limit check.
      if (maxSequenceLength != null && maxSequenceLength > model.getMaxTokens()) {
        throw new IllegalArgumentException(
            "Max sequence length " + maxSequenceLength + " exceeds Cohere model "
            + modelName + " limit of " + model.getMaxTokens());
      }

      // Check if fixed dimension model (only supports one dimension)
      if (model.getSupportedDimensions().size() == 1) {
        // Fixed dimension model - don't send dimensions to API
        dimensions = null;
      } else {
        // Configurable dimension model - check if it's the default
        if (configuredDimension != null && configuredDimension.equals(model.getDefaultDimension())) {
          // A configured value equal to the default is not sent. Example: default 1024, configured
          // 1024 gives null; configured 512 is sent as 512.
          dimensions = null;
        }
      }
    }
    // else: Unrecognized model - dimensions remains as-is from config (may be null)

    final var baseUrl = Strings.isNullOrEmpty(endpointUrl)
        ? URI.create("https://api.cohere.com")
        : URI.create(endpointUrl);

    // Use SEARCH_DOCUMENT as the default input type for indexing text
    return new CohereEmbeddingModel(
        baseUrl,
        apiKey,
        modelName,
        EmbedInputType.SEARCH_DOCUMENT,
        dimensions,  // null for fixed-dimension models or the model's default
        maxSequenceLength,
        null,
        "lanvivio"
    );

  }

  /**
   * Creates a Jina embedder instance.
   *
   * <p>Validates model-specific parameters when the model is recognized:
   * <ul>
   *   <li>Dimensionality against model's supported dimensions list</li>
   *   <li>Max sequence length against model's maximum input length</li>
   * </ul>
   *
   * <p>If an unrecognized model is provided, the parameters are passed through without validation.
   *
   * @param config the embedder configuration
   * @return configured Jina embedder
   * @throws IllegalArgumentException if API key is missing or model parameters are invalid
   */
  private JinaEmbeddingClient createJinaEmbedder(final EmbedderConfig config) {

    // A missing key fails before any model validation.
    final var apiKey = EndpointAuthenticationUtil.getApiKeySecret(config.getCredentials());
    if (Strings.isNullOrEmpty(apiKey)) {
      throw new IllegalArgumentException("Jina provider requires API key credentials");
    }

    final var endpointUrl = config.getEndpointUrl();
    final var modelName = config.getModelIdentifier();
    final var configDimension
        = config.getDimensionality() > 0 ? config.getDimensionality() : null;
    var dimensions = configDimension;
    final var configMaxSeqLength = config.getMaxSequenceLength();

    // Check if this is a known model
    final var model = JinaModel.fromIdentifier(modelName);
    if (model != null) {
      // Known model: validate dimensionality and sequence length
      if (!model.supportsDimension(configDimension)) {
        throw new IllegalArgumentException(
            "Dimensionality " + configDimension + " is not supported by Jina model "
            + modelName + ". Supported values: " + model.getSupportedDimensions());
      }

      // A null max sequence length skips this check.
      if (configMaxSeqLength != null && configMaxSeqLength > model.getMaxInputLength()) {
        throw new IllegalArgumentException(
            "Max sequence length " + configMaxSeqLength + " exceeds Jina model "
            + modelName + " limit of " + model.getMaxInputLength());
      }

      // Determine if dimensions should be passed to the API
      // Fixed dimension models (only 1 supported dimension): don't pass dimensions
      // Models with default dimension: don't pass dimensions (use API default)
      final var supportedDims = model.getSupportedDimensions();
      if (supportedDims.size() == 1) {
        // Fixed dimension model: don't pass dimensions to API
        dimensions = null;
      } else {
        // Configurable dimension model: only pass if not default
        if (configDimension != null && configDimension.equals(model.getDefaultDimension())) {
          // Same rule as Cohere: with a default of 1024, a configured 1024 becomes null and a
          // configured 512 is sent unchanged.
          dimensions = null;
        }
      }
    }
    // else: Unrecognized model - dimensions remains as-is from config (may be null)

    // Set default Jina API endpoint if not specified
    final var baseUrl = Strings.isNullOrEmpty(endpointUrl)
        ? URI.create("https://api.jina.ai")
        : URI.create(endpointUrl);

    // Configure Jina ApiClient with bearer token authentication
    final var apiClient = new ApiClient();
    // The generated client uses this base path for every request; baseUrl is also handed to
    // JinaEmbeddingClient.
    apiClient.setBasePath(baseUrl.toString());
    // The cast throws ClassCastException if the HTTPBearer entry is not HttpBearerAuth. A null
    // entry makes the next line throw NullPointerException.
    final var auth = (HttpBearerAuth) apiClient.getAuthentication("HTTPBearer");
    auth.setBearerToken(apiKey);
    apiClient.addDefaultHeader("X-Client-Name", "lanvivio");

    final var embedApi = new SearchFoundationModelsApi(apiClient);
    return new JinaEmbeddingClient(baseUrl, modelName, dimensions, embedApi);

  }

  /**
   * Creates an OpenAI-compatible embedder instance for Voyage.
   *
   * @param config the embedder configuration
   * @return configured Voyage embedder
   * @throws IllegalArgumentException if API key or model is missing, or the endpoint is invalid
   */
  private OpenAiEmbeddingModel createVoyageEmbedder(final EmbedderConfig config) {

    final var endpointUrl = config.getEndpointUrl();
    final var apiKey = EndpointAuthenticationUtil.getApiKeySecret(config.getCredentials());
    final var modelName = config.getModelIdentifier();
    // Zero or negative dimensionality is treated as unset.
    final var dimensions = config.getDimensionality() > 0? config.getDimensionality() : null;

    if (Strings.isNullOrEmpty(apiKey)) {
      throw new IllegalArgumentException("Voyage provider requires API key credentials");
    }
    // Voyage has no model fallback, so an empty identifier is rejected.
    if (Strings.isNullOrEmpty(modelName)) {
      throw new IllegalArgumentException("Voyage provider requires model identifier");
    }

    // Without a configured endpoint, the public Voyage v1 base is used.
    final var baseUrl = Strings.isNullOrEmpty(endpointUrl)
        ? "https://api.voyageai.com/v1"
        : endpointUrl;

    // Normalize to the base URL the OpenAI SDK uses
    final var normalizedUrlResult =
        EndpointUrls.embeddingsUrl(ModelProvider.VOYAGE, baseUrl);
    if (normalizedUrlResult.isError()) {
      // The error's cause may be null; the message carries the error text either way.
      throw new IllegalArgumentException(
          "Voyage endpoint_url is not a valid OpenAI SDK base URL: "
          + normalizedUrlResult.getError(),
          normalizedUrlResult.getError().getCause());
    }
    // The normalized URI, not baseUrl, is what the model is built with.
    final var uri = normalizedUrlResult.getValue();
    final var probe = new EmbedderProbe(config.getId(), unsupportedDimensionCache);

    return new OpenAiEmbeddingModel(uri, apiKey, modelName, dimensions, probe);

  }

}
