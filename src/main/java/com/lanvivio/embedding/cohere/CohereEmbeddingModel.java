/*
 * Builds a Cohere-backed dense embedder. The constructor checks its settings against the
 * CohereModel capability table, then creates one shared API client. Each embed call resolves a
 * Cohere input type, either the configured default or one mapped from the task type. It then hands
 * the texts to an AdaptiveBatchEmbedder cached for that input type. Each cached embedder wraps a
 * CohereEmbeddingProvider in a retrying client and uses CohereStatusMapper to classify errors, so
 * every provider call goes through the client built here. Sparse embedding is reported as
 * unimplemented, and splitBatches is a standalone static helper.
 */
package com.lanvivio.embedding.cohere;

import ai.melteria.cohere4j.client.ApiClient;
import ai.melteria.cohere4j.client.api.DefaultApi;
import ai.melteria.cohere4j.client.model.EmbedInputType;
import ai.melteria.cohere4j.client.model.Embedv2Request;

import com.lanvivio.result.ErrorCode;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.tokens.Embedder2;
import com.lanvivio.tokens.EmbeddingTaskType;
import com.lanvivio.embed.AdaptiveBatchEmbedder;
import com.lanvivio.embed.BackoffRetryPolicy;
import com.lanvivio.embed.ConstraintDetector;
import com.lanvivio.embed.RetryPolicy;
import com.lanvivio.embed.RetryingEmbeddingClient;
import com.lanvivio.batch.BatchSplitter;
import com.lanvivio.batch.BatchSplitter2;
import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.SparseFloat32Vector;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * {@link Embedder2} backed by the Cohere v2 Embed API.
 *
 * <p>
 * One adaptive batch embedder is created and cached per input type.
 */
public final class CohereEmbeddingModel implements Embedder2 {

    /**
     * The batch size and concurrency feed every AdaptiveBatchEmbedder; the delay and its cap feed
     * every retry policy this class builds.
     */
    private static final URI DEFAULT_BASE_URI = URI.create("https://api.cohere.com");
    private static final int MAX_BATCH_SIZE = 96;
    private static final int MAX_CONCURRENCY = 4;
    private static final Duration RETRY_DELAY = Duration.ofSeconds(1);
    private static final Duration MAX_RETRY_DELAY = Duration.ofSeconds(60);

    /**
     * The only API client: every per-input-type provider built in createEmbedder shares it,
     * including its base path and bearer token.
     */
    private final DefaultApi api;
    private final URI baseUri;
    private final String model;
    private final String clientName;
    private final EmbedInputType inputType;
    private final @Nullable Integer outputDimension;
    private final @Nullable Integer maxTokens;
    private final Embedv2Request.TruncateEnum truncate;
    /**
     * Keyed by resolved input type, so at most one embedder exists per EmbedInputType value;
     * computeIfAbsent on the concurrent map makes parallel first calls for the same type end up
     * with one instance.
     */
    private final Map<EmbedInputType, AdaptiveBatchEmbedder> embedderCache;

    /**
     * Uses the default base URI and SEARCH_DOCUMENT, and passes null for the rest, so truncation
     * becomes END and no client name is sent.
     */
    public CohereEmbeddingModel(String apiKey, String model) {
        this(DEFAULT_BASE_URI, apiKey, model, EmbedInputType.SEARCH_DOCUMENT, null, null, null, null);
    }

    public CohereEmbeddingModel(String apiKey, String model, EmbedInputType inputType,
            @Nullable Integer outputDimension) {
        this(DEFAULT_BASE_URI, apiKey, model, inputType, outputDimension, null, null, null);
    }

    public CohereEmbeddingModel(URI baseUri, String apiKey, String model) {
        this(baseUri, apiKey, model, EmbedInputType.SEARCH_DOCUMENT, null, null, null, null);
    }

    /**
     * All checks run before the API client is built, so a rejected argument creates no client;
     * failures surface as IllegalArgumentException, or NullPointerException for baseUri and
     * inputType.
     */
    public CohereEmbeddingModel(
            URI baseUri,
            @Nullable String apiKey,
            @Nullable String model,
            @Nullable EmbedInputType inputType,
            @Nullable Integer outputDimension,
            @Nullable Integer maxTokens,
            Embedv2Request.@Nullable TruncateEnum truncate,
            @Nullable String clientName) {
        this.baseUri = Objects.requireNonNull(baseUri, "baseUri");
        // The check trims first, so a key of only spaces is rejected too; the accepted key is
        // still set as the bearer token untrimmed.
        if (apiKey == null || apiKey.trim().isEmpty()) {
            throw new IllegalArgumentException("API key must not be null or empty");
        }
        if (model == null || model.trim().isEmpty()) {
            throw new IllegalArgumentException("Model must not be null or empty");
        }
        this.model = model;
        this.inputType = Objects.requireNonNull(inputType, "inputType");
        if (outputDimension != null && outputDimension <= 0) {
            throw new IllegalArgumentException("outputDimension must be positive when provided");
        }
        // The lookup uses the model string as given, so an unknown or space-padded name yields
        // null and skips the dimension and token-limit checks below, leaving only the positivity
        // checks.
        var cohereModel = CohereModel.fromModelName(model);
        if (maxTokens != null && maxTokens <= 0) {
            throw new IllegalArgumentException("maxTokens must be positive when provided");
        }
        // supportsDimension accepts null, so only an explicit size is checked; for example
        // embed-english-v3.0 with 512 fails because its table lists only 1024.
        if (cohereModel != null && !cohereModel.supportsDimension(outputDimension)) {
            throw new IllegalArgumentException("Model " + model + " supports output dimensions "
                    + cohereModel.getSupportedDimensions() + " (received " + outputDimension + ")");
        }
        // A limit equal to the model's table value passes; only a larger one is rejected.
        if (cohereModel != null && maxTokens != null && maxTokens > cohereModel.getMaxTokens()) {
            throw new IllegalArgumentException("maxTokens " + maxTokens + " exceeds the documented limit of "
                    + cohereModel.getMaxTokens() + " for model " + model);
        }
        this.outputDimension = outputDimension;
        this.maxTokens = maxTokens;
        // Null becomes END, so providers built by this class always receive a truncation mode and
        // set it on every request.
        this.truncate = truncate != null ? truncate : Embedv2Request.TruncateEnum.END;
        // A blank name collapses to null, which the provider passes unchanged to embedv2.
        this.clientName = clientName != null && !clientName.trim().isEmpty() ? clientName.trim() : null;

        var client = new ApiClient();
        client.setBasePath(baseUri.toString());
        client.setBearerToken(apiKey);
        this.api = new DefaultApi(client);
        this.embedderCache = new ConcurrentHashMap<>();
    }

    @Override
    public Result2<List<DenseFloat32Vector>> embed(Embedder2.@Nullable ProgressCallback options, @Nullable String ... texts) {

        // Null or empty input returns an empty list without creating or touching a cached
        // embedder.
        if (texts == null || texts.length == 0) {
            return Result2.ok(Collections.emptyList());
        }

        // Use default input type when no task type is provided
        return embedderFor(inputType).embedAdaptively(Arrays.asList(texts), options);
    }

    @Override
    public Result2<List<DenseFloat32Vector>> embed(EmbeddingTaskType taskType, Embedder2.@Nullable ProgressCallback options,
            @Nullable String ... texts) {
        if (texts == null || texts.length == 0) {
            return Result2.ok(Collections.emptyList());
        }
        // The task type selects the input type, so QUERY and INDEXING calls go through separate
        // cached embedders even for identical texts.
        return embedderFor(resolveInputType(taskType)).embedAdaptively(Arrays.asList(texts), options);
    }

    /**
     * Cohere embeddings are dense-only for this provider.
     */
    @Override
    public Result2<List<SparseFloat32Vector>> embedSparse(Embedder2.@Nullable ProgressCallback options,
            @Nullable String ... texts) {
        // Returns an error result rather than throwing, for any input including null or empty
        // texts.
        return Result2.error(ServiceError.unimplemented("Sparse embeddings are not supported."));
    }

    public String getModel() {
        return model;
    }

    public URI getBaseUri() {
        return baseUri;
    }

    public EmbedInputType getInputType() {
        return inputType;
    }

    public @Nullable Integer getOutputDimension() {
        return outputDimension;
    }

    /**
     * Splits text items into batches of at most {@code maxBatchSize} items.
     */
    public static List<BatchSplitter.TextItem[]> splitBatches(BatchSplitter.@Nullable TextItem[] items, int maxBatchSize) {
        // Null or empty input returns before the size check, so maxBatchSize 0 with no items does
        // not throw.
        if (items == null || items.length == 0) {
            return List.of();
        }
        if (maxBatchSize <= 0) {
            throw new IllegalArgumentException("maxBatchSize must be positive");
        }
        var batches = new ArrayList<BatchSplitter.TextItem[]>();
        // For 250 items and a size of 96, start takes 0, 96 and 192, giving batches of 96, 96 and
        // 58; the last batch holds the remainder.
        for (int start = 0; start < items.length; start += maxBatchSize) {
            var end = Math.min(start + maxBatchSize, items.length);
            // Each batch is a new array, so replacing an element in a batch leaves the caller's
            // array unchanged, though the item objects are shared.
            batches.add(Arrays.copyOfRange(items, start, end));
        }
        // Hands back an unmodifiable list of the batches.
        return List.copyOf(batches);
    }

    private AdaptiveBatchEmbedder createEmbedder(EmbedInputType inputType) {

        // Each input type gets its own provider, but all share the one API client and the settings
        // fixed at construction.
        var provider = new CohereEmbeddingProvider(api, model, inputType, outputDimension, maxTokens, truncate, clientName);
        var retryPolicy = retryPolicy();
        var retryingClient = new RetryingEmbeddingClient(provider, retryPolicy);
        var splitter = new BatchSplitter2();
        ConstraintDetector mapper = new CohereStatusMapper();
        return new AdaptiveBatchEmbedder(retryingClient, splitter, mapper, MAX_BATCH_SIZE, MAX_CONCURRENCY);
    }

    private RetryPolicy retryPolicy() {
        // The predicate accepts only RESOURCE_EXHAUSTED, UNAVAILABLE, ABORTED and
        // DEADLINE_EXCEEDED, which CohereEmbeddingProvider.toStatus produces for HTTP 429, 499,
        // 503, 504 and any unlisted status; a 500 maps to INTERNAL and a 400 to INVALID_ARGUMENT,
        // so neither is accepted.
        return new BackoffRetryPolicy(3, RETRY_DELAY, MAX_RETRY_DELAY, status -> {
            var code = status.getCode();
            return code == ErrorCode.RESOURCE_EXHAUSTED || code == ErrorCode.UNAVAILABLE || code == ErrorCode.ABORTED
                    || code == ErrorCode.DEADLINE_EXCEEDED;
        });
    }

    private AdaptiveBatchEmbedder embedderFor(EmbedInputType inputType) {

        // Builds the embedder on first use of a type and returns the same instance on every later
        // call.
        return embedderCache.computeIfAbsent(inputType, this::createEmbedder);
    }

    private EmbedInputType resolveInputType(@Nullable EmbeddingTaskType taskType) {
        // A null task type falls back to the configured default.
        if (taskType == null) {
            return inputType;
        }
        return switch (taskType) {
            case QUERY -> EmbedInputType.SEARCH_QUERY;
            case INDEXING -> EmbedInputType.SEARCH_DOCUMENT;
            // DIAGNOSTIC and OTHER keep the configured default and so share its cached embedder;
            // the switch has no default branch, so every EmbeddingTaskType constant must be listed
            // for it to compile.
            case DIAGNOSTIC, OTHER -> inputType;
        };
    }
}
