package com.lanvivio.embedding.jina;

import ai.melteria.jina4j.client.api.SearchFoundationModelsApi;

import com.lanvivio.result.ErrorCode;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.tokens.Embedder2;
import com.lanvivio.embed.AdaptiveBatchEmbedder;
import com.lanvivio.embed.BackoffRetryPolicy;
import com.lanvivio.embed.RetryPolicy;
import com.lanvivio.embed.RetryingEmbeddingClient;
import com.lanvivio.batch.BatchSplitter2;
import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.SparseFloat32Vector;

import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/// Jina AI implementation of the Jina Embeddings API for text embeddings.
///
/// Provides embedding generation services using **Jina AI Embeddings**,
/// supporting both single-text embedding and batch processing. Implements **adaptive batch
/// splitting** to handle Jina AI embedding limits and automatically splits batches when limits
/// are encountered.
///
/// ## Features
///
/// - **Limit handling**: Automatically splits batches that exceed Jina AI embedding limits
/// - **Retries**: Retries requests that fail with resource-exhausted errors
/// - **Variable dimensionality**: Matryoshka models allow different embedding sizes
/// - **Dense vectors**: Sparse embeddings are not supported
///
/// ## Adaptive Splitting
///
/// When embedding requests exceed Jina AI embedding limits, the client automatically splits
/// batches into smaller sub-batches and retries. The splitting algorithm uses conservative token
/// estimation (0.55 tokens/char).
///
/// ## Supported Models
///
/// Jina AI text embedding models include (matryoshka-optimized):
///
/// - **jina-embeddings-v3**: (1024) general-purpose multilingual
/// - **jina-embeddings-v2-base-code**: (768) code-specific
/// - **jina-clip-v1**: (768) multimodal vision-text
public final class JinaEmbeddingClient implements Embedder2 {

  /**
   * The per-batch size handed to AdaptiveBatchEmbedder, together with MAX_RETRIES.
   */
  private static final int MAX_BATCH_SIZE = 512;
  /**
   * This is separate from the per-call retry policy, which uses its own count of 2 in
   * createRetryer.
   */
  private static final int MAX_RETRIES = 4;
  /**
   * These are the backoff bounds for the per-call retry policy only.
   */
  private static final Duration INITIAL_BACKOFF = Duration.ofSeconds(1);
  private static final Duration MAX_BACKOFF = Duration.ofSeconds(30);

  private final SearchFoundationModelsApi embeddingsApi;
  private final String model;
  private final URI baseUri;
  private final @Nullable Integer dimensions;
  private final AdaptiveBatchEmbedder splitter;

  /// Creates a new Jina AI Embedding client with the specified configuration.
  ///
  /// @param baseUri base URI for Jina AI API, must not be null
  /// @param model model name (e.g., "jina-embeddings-v3") must not be null or empty
  /// @param dimensions target embedding dimension or null to use the model default; Matryoshka models
  /// may require specific dimensions within their supported set
  /// @param embeddingsApi client to call, must not be null
  /// @throws NullPointerException if any required parameter is null
  /// @throws IllegalArgumentException if model is blank
  public JinaEmbeddingClient(
      URI baseUri,
      String model,
      @Nullable Integer dimensions,
      SearchFoundationModelsApi embeddingsApi) {
    this.baseUri = Objects.requireNonNull(baseUri, "baseUri");
    // A blank model name is rejected, but a valid name is stored untrimmed.
    this.model = validateModel(model);
    this.dimensions = dimensions;
    this.embeddingsApi = Objects.requireNonNull(embeddingsApi, "embeddingsApi");
    // This must run last because createSplitter reads embeddingsApi, model and dimensions. Called
    // earlier, it would see unset fields.
    this.splitter = createSplitter();
  }

  /// Embeds a variable number of input texts into embedding vectors efficiently.
  ///
  /// Automatically handles batch splitting when Jina AI limits are exceeded.
  ///
  /// @param inputs text strings to embed
  /// @return list of embedding vectors, one per input text, or an empty list for null/empty input
  @Override
  public Result2<List<DenseFloat32Vector>> embed(Embedder2.@Nullable ProgressCallback inputType, @Nullable String... inputs) {
    // Null or empty input succeeds with an empty list and makes no API call.
    if (inputs == null || inputs.length == 0) {
      return Result2.success(Collections.emptyList());
    }
    return splitter.embedAdaptively(Arrays.asList(inputs), inputType);
  }

  @Override
  public Result2<List<SparseFloat32Vector>> embedSparse(
      Embedder2.@Nullable ProgressCallback inputType, @Nullable String... inputs) {
    // This always fails, whatever the input.
    return Result2.failure(
        ServiceError.create(ErrorCode.UNIMPLEMENTED, "Sparse embeddings are not supported."));
  }

  /// Returns the configured model name.
  public String getModel() {
    return model;
  }

  /// Returns the configured base URI.
  public URI getBaseUri() {
    return baseUri;
  }

  /// Returns the configured dimensions, or null if using the model default.
  public @Nullable Integer getDimensions() {
    return dimensions;
  }

  /// Creates the adaptive batch embedder with proper dependency injection.
  private AdaptiveBatchEmbedder createSplitter() {
    // The retry wrapper sits around the model, and the adaptive embedder sits around the wrapper,
    // so backoff applies per call.
    JinaEmbeddingModel embeddingModel = new JinaEmbeddingModel(
        embeddingsApi, model, dimensions);

    // Create the retry policy for core embedding calls
    RetryPolicy retryer = createRetryer();

    // Wrap the embedding model with the retry policy
    RetryingEmbeddingClient embeddingStrategy = new RetryingEmbeddingClient(embeddingModel, retryer);

    // Create the batch splitter
    BatchSplitter2 batchSplitter = new BatchSplitter2();

    // Create error mapper
    JinaErrorMapper errorMapper = new JinaErrorMapper();

    // Return the configured adaptive batch embedder
    return new AdaptiveBatchEmbedder(embeddingStrategy, batchSplitter, errorMapper, MAX_BATCH_SIZE, MAX_RETRIES);
  }

  /// Creates the retry policy that retries on resource-exhausted errors.
  private RetryPolicy createRetryer() {
    // Only RESOURCE_EXHAUSTED is retried. Every other error is returned at once.
    return new BackoffRetryPolicy(
        2, INITIAL_BACKOFF, MAX_BACKOFF, status -> status.getCode() == ErrorCode.RESOURCE_EXHAUSTED);
  }

  /// Validates that the model parameter is valid.
  private static String validateModel(String model) {
    // Whitespace-only names are rejected as well as empty ones.
    if (model == null || model.trim().isEmpty()) {
      throw new IllegalArgumentException("Model must not be null or empty");
    }
    return model;
  }
}
