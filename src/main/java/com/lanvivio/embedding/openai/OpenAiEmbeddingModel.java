/*
 * Wraps the OpenAI Java client as an Embedder2 that returns dense vectors only. Each constructor
 * checks its key, model or base URI and builds a client whose HTTP calls go through
 * OpenAiHttpClient. The private constructor then builds one call chain: an OpenAiEmbedder, wrapped
 * in a DimensionFallbackEmbedder when a probe is given, then a RetryingEmbeddingClient, all driven
 * by the AdaptiveBatchEmbedder that embed delegates to. Sparse requests always fail as
 * unimplemented. A static partition helper cuts item arrays into fixed-size chunks, and
 * runBenchmark times repeated calls against a local server.
 */
package com.lanvivio.embedding.openai;

import com.lanvivio.result.ErrorCode;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.tokens.Embedder2;
import com.lanvivio.embed.AdaptiveBatchEmbedder;
import com.lanvivio.embed.BackoffRetryPolicy;
import com.lanvivio.embed.EmbeddingClient;
import com.lanvivio.embed.RetryPolicy;
import com.lanvivio.embed.RetryingEmbeddingClient;
import com.lanvivio.batch.BatchSplitter;
import com.lanvivio.batch.BatchSplitter2;
import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.SparseFloat32Vector;
import com.openai.client.OpenAIClient;
import com.openai.client.okhttp.OpenAIOkHttpClient;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

public final class OpenAiEmbeddingModel implements Embedder2 {
    /**
     * Most texts per request that the AdaptiveBatchEmbedder is given; partition's parameter of the
     * same name hides this field, so it does not limit partition.
     */
    private static final int maxBatchSize = 2500;
    /**
     * Passed to AdaptiveBatchEmbedder as its attempt limit, apart from the retry count handed to
     * BackoffRetryPolicy.
     */
    private static final int maxAttempts = 4;
    /**
     * Lower and upper bounds of the wait between retries in createRetryPolicy.
     */
    private static final Duration initialBackoff = Duration.ofSeconds(1);
    private static final Duration maxBackoff = Duration.ofSeconds(60);

    private final OpenAIClient client;
    private final String model;
    /**
     * Stays null for instances built from an API key alone, so getBaseUri can return null.
     */
    private final URI baseUri;
    /**
     * Handed as is to the primary OpenAiEmbedder; the fallback embedder always gets null instead.
     */
    private final Integer dimensions;
    private final AdaptiveBatchEmbedder embedder;
    /**
     * When non-null, createEmbedder adds the dimension fallback layer; when null, only the primary
     * embedder is used.
     */
    private final EmbedderProbe probe;

    public OpenAiEmbeddingModel(final String apiKey, final String model) {
        this(apiKey, model, (Integer) null, (EmbedderProbe) null);
    }

    /**
     * Every public constructor ends here, with its arguments already checked. createEmbedder must
     * run last because it reads client, model, dimensions and probe, which are assigned in the
     * lines before it.
     */
    private OpenAiEmbeddingModel(
        final OpenAIClient client, 
        final String model, 
        final @Nullable URI baseUri, 
        final @Nullable Integer dimensions,
        final @Nullable EmbedderProbe probe) {
        this.client = client;
        this.model = model;
        this.baseUri = baseUri;
        this.dimensions = dimensions;
        this.probe = probe;
        this.embedder = createEmbedder();
    }

    public OpenAiEmbeddingModel(final String apiKey, final String model, final @Nullable Integer dimensions) {
        this(apiKey, model, dimensions, (EmbedderProbe) null);
    }

    public OpenAiEmbeddingModel(
        final String apiKey, 
        final String model, 
        final @Nullable Integer dimensions,
        final @Nullable EmbedderProbe probe) {
        // Arguments are checked while they are evaluated, before any client is built, so a blank
        // key or model throws IllegalArgumentException and no client is created.
        this(createClient(requireApiKey(apiKey)), requireModel(model), null, dimensions, probe);
    }

    public OpenAiEmbeddingModel(final URI baseUri, final String model) {
        this(baseUri, model, (Integer) null, (EmbedderProbe) null);
    }

    public OpenAiEmbeddingModel(
        final URI baseUri,
        final String model, 
        final @Nullable Integer dimensions,
        final @Nullable EmbedderProbe probe) {
        // The caller gives no key here; the single-argument createClient(URI) sets a fixed key
        // string on the builder.
        this(createClient(requireBaseUri(baseUri)), requireModel(model), requireBaseUri(baseUri), dimensions, probe);
    }

    public OpenAiEmbeddingModel(final URI baseUri, final String apiKey, final String model) {
        this(baseUri, apiKey, model, (Integer) null, (EmbedderProbe) null);
    }

    /**
     * The int is boxed, so this overload always sets an explicit dimension, unlike the
     * three-argument form, which leaves it null.
     */
    public OpenAiEmbeddingModel(final URI baseUri, final String apiKey, final String model, final int dimensions) {
        this(baseUri, apiKey, model, (Integer) dimensions, (EmbedderProbe) null);
    }

    public OpenAiEmbeddingModel(
        final URI baseUri,
        final String apiKey,
        final String model, 
        final @Nullable Integer dimensions,
        final @Nullable EmbedderProbe probe) {
        this(createClient(requireBaseUri(baseUri), requireApiKey(apiKey)), requireModel(model),
            requireBaseUri(baseUri), dimensions, probe);
    }

    @Override
    public Result2<List<DenseFloat32Vector>> embed(
        final Embedder2.@Nullable ProgressCallback listener,
        final @Nullable String... texts) {
        // Null or empty input returns an immutable empty list without any request being sent.
        if (texts == null || texts.length == 0) {
            return Result2.success(Collections.emptyList());
        }
        // Arrays.asList wraps the array without copying it, so null elements reach the batch
        // embedder as they are.
        return embedder.embedAdaptively(Arrays.asList(texts), listener);
    }

    @Override
    public Result2<List<SparseFloat32Vector>> embedSparse(
        final Embedder2.@Nullable ProgressCallback listener,
        final @Nullable String... texts) {
        // Fails for every input, including empty input, unlike embed.
        return Result2.failure(ServiceError.unimplemented("Sparse embeddings are not supported."));
    }

    public String getModel() {
        return model;
    }

    public URI getBaseUri() {
        return baseUri;
    }

    public @Nullable Integer getDimensions() {
        return dimensions;
    }

    /**
     * Splits items into consecutive arrays of at most maxBatchSize, in order: 5 items with size 2
     * give [0,1], [2,3], [4]. Null or empty input returns an empty list before the size is
     * checked, so a size of zero or less is only rejected when there are items. The outer list is
     * unmodifiable, and each chunk is a fresh copy.
     */
    public static List<BatchSplitter.TextItem[]> partition(
        final BatchSplitter.TextItem @Nullable [] items, 
        final int maxBatchSize
    ) {
        if (items == null || items.length == 0) {
            return List.of();
        }
        if (maxBatchSize <= 0) {
            throw new IllegalArgumentException("maxBatchSize must be positive");
        }

        final List<BatchSplitter.TextItem[]> batches = new ArrayList<>();
        for (int i = 0; i < items.length; i += maxBatchSize) {
            // Math.min cuts the last chunk short: with 5 items and size 2, i=4 gives end 5.
            final int end = Math.min(i + maxBatchSize, items.length);
            batches.add(Arrays.copyOfRange(items, i, end));
        }
        return List.copyOf(batches);
    }

    private AdaptiveBatchEmbedder createEmbedder() {
        final EmbeddingClient primaryClient = new OpenAiEmbedder(client, model, dimensions);
        final EmbeddingClient baseClient;
        if (probe != null) {
            // Uses the same client and model but null dimensions. The supplier returns this one
            // instance each time and does not build a new one.
            final OpenAiEmbedder fallbackClient = new OpenAiEmbedder(client, model, null);
            baseClient = new DimensionFallbackEmbedder(primaryClient, probe, () -> fallbackClient);
        } else {
            baseClient = primaryClient;
        }
        final RetryPolicy policy = createRetryPolicy();
        // Retries wrap the fallback layer, so each retried attempt runs the primary-then-fallback
        // logic again.
        final RetryingEmbeddingClient retryingClient = new RetryingEmbeddingClient(baseClient, policy);
        final BatchSplitter2 splitter = new BatchSplitter2();
        // Handed to AdaptiveBatchEmbedder as its constraint detector.
        final StatusErrorFactory constraintDetector = new StatusErrorFactory();
        return new AdaptiveBatchEmbedder(
            retryingClient,
            splitter,
            constraintDetector,
            maxBatchSize,
            maxAttempts);
    }

    /**
     * The predicate allows retries only for RESOURCE_EXHAUSTED errors; this policy does not retry
     * errors with any other code.
     */
    private RetryPolicy createRetryPolicy() {
        return new BackoffRetryPolicy(
            2,
            initialBackoff,
            maxBackoff,
            error -> error.getCode() == ErrorCode.RESOURCE_EXHAUSTED);
    }

    private static String requireApiKey(final String apiKey) {
        // Whitespace-only keys are rejected, but the key is returned untrimmed, so surrounding
        // spaces reach the client.
        if (apiKey == null || apiKey.trim().isEmpty()) {
            throw new IllegalArgumentException("API key must not be null or empty");
        }
        return apiKey;
    }

    private static String requireModel(final String model) {
        if (model == null || model.trim().isEmpty()) {
            throw new IllegalArgumentException("Model must not be null or empty");
        }
        return model;
    }

    /**
     * Throws IllegalArgumentException rather than NullPointerException, the same as the key and
     * model checks.
     */
    private static URI requireBaseUri(final URI baseUri) {
        if (baseUri == null) {
            throw new IllegalArgumentException("Base URL must not be null");
        }
        return baseUri;
    }

    private static OpenAIClient createClient(final String apiKey) {
        return buildClient(OpenAIOkHttpClient.builder()
            .apiKey(apiKey));
    }

    private static OpenAIClient createClient(final URI baseUri) {
        return buildClient(OpenAIOkHttpClient.builder()
            .baseUrl(baseUri.toString())
            .apiKey("dummy-key"));
    }

    private static OpenAIClient createClient(final URI baseUri, final String apiKey) {
        return buildClient(OpenAIOkHttpClient.builder()
            .baseUrl(baseUri.toString())
            .apiKey(apiKey));
    }

    /**
     * All three createClient variants end here, so every instance swaps in OpenAiHttpClient after
     * the builder's own build.
     */
    private static OpenAIClient buildClient(final OpenAIOkHttpClient.Builder builder) {
        return builder.build()
            .withOptions(options -> options
                .httpClient(new com.lanvivio.embedding.openai.OpenAiHttpClient()));
    }

    /**
     * Ignores args and sends five requests of two texts to a fixed local server, then prints
     * per-run results and latency statistics.
     */
    public static void runBenchmark(final String[] args) {
        final URI baseURI = URI.create("http://localhost:8010");
        final String modelName = "sentence-transformers/all-MiniLM-L6-v2";
        
        final OpenAiEmbeddingModel embedder = new OpenAiEmbeddingModel(baseURI, modelName);

        final String[] testTexts = {
                "hello world",
                "The quick brown fox jumps over the lazy dog"};
        final int iterations = 5;
        final List<Long> latencies = new ArrayList<>();

        System.out.println("=".repeat(80));
        System.out.println("OpenAI-Compatible Embedding Performance Test");
        System.out.println("Server: " + baseURI);
        System.out.println("Model: " + modelName);
        System.out.println("Texts: " + String.join(", ", testTexts));
        System.out.println("Iterations: " + iterations);
        System.out.println("=".repeat(80));
        System.out.println();

        for (int index = 0; index < iterations; index++) {
            System.out.printf("Run %d/%d: ", index + 1, iterations);

            long startTime = System.nanoTime();
            Result2<List<DenseFloat32Vector>> result = embedder.embed(testTexts);
            long endTime = System.nanoTime();

            // Integer division truncates toward zero, so a run shorter than one millisecond is
            // recorded as 0.
            long latencyMillis = (endTime - startTime) / 1_000_000;
            latencies.add(latencyMillis);

            if (result.isSuccess()) {
                List<DenseFloat32Vector> embeddings = result.getValue();
                System.out.printf("✓ Success - %d embeddings, %dms%n",
                        embeddings.size(), latencyMillis);

                // Vector dimensions are printed only after the first successful run.
                if (index == 0) {
                    System.out.println("  First embedding dimensions:");
                    for (int embeddingIndex = 0; embeddingIndex < embeddings.size(); ++embeddingIndex) {
                        System.out.printf("    Text %d: %d dimensions%n",
                                embeddingIndex + 1, embeddings.get(embeddingIndex).dimension());
                    }
                }
            } else {
                System.out.printf("✗ Failed - %s, %dms%n",
                        result.getError().getMessage(), latencyMillis);
            }
        }

        System.out.println();
        System.out.println("=".repeat(80));
        System.out.println("Performance Statistics");
        System.out.println("=".repeat(80));

        // The variance is the population form, dividing by the count: latencies 10 and 20 give a
        // mean of 15, a variance of 25 and a standard deviation of 5. The orElse defaults matter
        // only when the list is empty.
        double mean = latencies.stream().mapToLong(Long::longValue).average().orElse(0.0);
        double variance = latencies.stream()
                .mapToDouble(latency -> Math.pow(latency - mean, 2))
                .average()
                .orElse(0.0);
        double stdDev = Math.sqrt(variance);
        long min = latencies.stream().mapToLong(Long::longValue).min().orElse(0);
        long max = latencies.stream().mapToLong(Long::longValue).max().orElse(0);

        System.out.printf("Mean latency:     %.2f ms%n", mean);
        System.out.printf("Std deviation:    %.2f ms%n", stdDev);
        System.out.printf("Variance:         %.2f ms²%n", variance);
        System.out.printf("Min latency:      %d ms%n", min);
        System.out.printf("Max latency:      %d ms%n", max);
        System.out.println();
        // Joins the latencies in run order with ", "; "none" appears only when no runs were
        // recorded.
        System.out.println("Individual latencies: " +
                latencies.stream()
                        .map(latency -> latency + "ms")
                        .reduce((left, right) -> left + ", " + right)
                        .orElse("none"));
    }
}
