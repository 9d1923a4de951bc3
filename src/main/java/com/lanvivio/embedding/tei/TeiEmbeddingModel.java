package com.lanvivio.embedding.tei;

import ai.melteria.tei4j.client.ApiClient;
import ai.melteria.tei4j.client.ApiException;
import ai.melteria.tei4j.client.api.TextEmbeddingsInferenceApi;
import ai.melteria.tei4j.client.auth.HttpBearerAuth;
import ai.melteria.tei4j.client.model.EmbedRequest;
import ai.melteria.tei4j.client.model.EmbedSparseRequest;
import ai.melteria.tei4j.client.model.Input;
import ai.melteria.tei4j.client.model.InputType;
import ai.melteria.tei4j.client.model.SparseValue;

import com.lanvivio.result.Result2;
import com.lanvivio.tokens.Embedder2;
import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.SparseFloat32Vector;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Text Embeddings Inference server implementation of {@link Embedder2}.
 * <p>
 * Provides embedding capabilities for local and remote TEI endpoints.
 * Automatically fetches the server's <code>max_client_batch_size</code> from
 * the <code>/info</code> endpoint once on the first embedding call and caches it.
 *
 * <p><b>Thread Safety:</b>
 * <ul>
 *   <li>The {@code serverInfo} field uses lazy initialization with double-checked locking
 *       and {@code volatile} ensures proper memory visibility across threads</li>
 * </ul>
 */
public final class TeiEmbeddingModel implements Embedder2 {
    /**
     * Batch size limit taken from the TEI server's {@code /info} endpoint.
     */
    private record BatchLimit(int batchSize) {
        public int getBatchSize() {
            return batchSize;
        }
    }

    private final URI serverUri;
    final TextEmbeddingsInferenceApi api;
    final String apiKey;
    /**
     * Null means no dimensions field is sent and the server picks the size. Otherwise the value is
     * always positive, which the constructor enforces.
     */
    private final Integer outputDimension;

    // Internal defaults
    final boolean truncate = true;
    /**
     * Both flags are fixed and go into every dense request. The sparse request carries only
     * truncate.
     */
    final boolean normalize = true;

    // Cached server batch size - fetched once on first call, then reused
    private volatile BatchLimit serverInfo;

    /**
     * Creates a new TEI embedding model for the specified server URI.
     *
     * @param serverUri the TEI server URI
     */
    public TeiEmbeddingModel(URI serverUri) {
        this(serverUri, null, null);
    }

    public TeiEmbeddingModel(URI serverUri, @Nullable String apiKey) {
        this(serverUri, apiKey, null);
    }

    /**
     * Full constructor; the other constructors delegate here. A zero or negative outputDimension
     * is rejected, while null is allowed.
     */
    public TeiEmbeddingModel(URI serverUri, @Nullable String apiKey, @Nullable Integer outputDimension) {
        this.serverUri = Objects.requireNonNull(serverUri, "serverUri cannot be null");
        if (outputDimension != null && outputDimension <= 0) {
            throw new IllegalArgumentException("outputDimension must be positive when provided");
        }
        // The key is stored exactly as given, but only its trimmed form is ever sent, and only
        // when it is not blank.
        this.apiKey = apiKey;
        this.outputDimension = outputDimension;

        ApiClient apiClient = new ApiClient();
        apiClient.setBasePath(serverUri.toString());
        applyAuthentication(apiClient, apiKey);

        this.api = new TextEmbeddingsInferenceApi(apiClient);
    }

    /**
     * Attaches the key as a bearer token. A null, empty or whitespace-only key leaves the client
     * with no credential. Surrounding whitespace is stripped, so " abc " is sent as "Bearer abc".
     */
    static void applyAuthentication(ApiClient client, @Nullable String apiKey) {
        if (Strings.isNullOrEmpty(apiKey)) {
            return;
        }

        final String token = apiKey.trim();
        if (token.isEmpty()) {
            return;
        }

        // Use the client's registered bearer scheme when it has one of the right type. Otherwise
        // fall back to a default header added to every request.
        Object bearerAuth = client.getAuthentication("BearerAuth");
        if (bearerAuth instanceof HttpBearerAuth httpBearerAuth) {
            httpBearerAuth.setBearerToken(() -> token);
        } else {
            client.addDefaultHeader("Authorization", "Bearer " + token);
        }
    }

    /**
     * Builds one dense request. Inputs keep the order of texts, and callers pair each returned
     * vector with the input at the same position.
     */
    static EmbedRequest buildEmbedRequest(
            String[] texts,
            boolean truncate,
            boolean normalize,
            @Nullable Integer outputDimension
    ) {
        EmbedRequest request = new EmbedRequest();
        // Leaving dimensions unset lets the server choose the vector size.
        if (outputDimension != null) {
            request.dimensions(outputDimension);
        }
        request.truncate(truncate);
        request.normalize(normalize);
        java.util.List<InputType> inputTypes = new java.util.ArrayList<>(texts.length);
        for (String text : texts) {
            inputTypes.add(new InputType(text));
        }
        request.setInputs(new Input(inputTypes));
        return request;
    }

    /**
     * Creates a new TEI embedding model for the specified host and port.
     *
     * @param host the host address (e.g., "http://localhost")
     * @param port the port number (e.g., 8080)
     */
    public TeiEmbeddingModel(String host, int port) {
        this(URI.create(String.format("%s:%d", host, port)), null, null);
    }

    /**
     * Returns the configured output dimension, if any.
     *
     * @return dimension value or {@code null} when defaults are used
     */
    public @Nullable Integer getOutputDimension() {
        return outputDimension;
    }

    /**
     * Fetches server info from the /info endpoint and extracts max_client_batch_size.
     * This is called once and the result is cached for all future calls.
     *
     * @return Result containing the BatchLimit
     */
    private Result2<BatchLimit> loadBatchLimit() {
        // If already loaded, return cached result
        if (serverInfo != null) {
            // Fast path without locking. serverInfo is volatile, so a non-null value read here is
            // fully published.
            return Result2.success(serverInfo);
        }

        // Lazy initialization with synchronization to ensure only one load attempt
        synchronized (this) {
            // Double-check after acquiring lock
            if (serverInfo != null) {
                return Result2.success(serverInfo);
            }

            // Every outcome below caches a limit and returns success. A zero or negative size from
            // the server, an ApiException, or any other exception all become 32. That value is
            // kept for the life of this instance, so /info is never queried again, even after a
            // transient failure.
            try {
                // Call GET /info endpoint
                var info = api.getModelInfo();

                // Extract max_client_batch_size from the response
                int batchSize = info.getMaxClientBatchSize();

                // Validate the result
                if (batchSize <= 0) {
                    Logger.warn("Invalid max_client_batch_size from server: {}, using default: 32", batchSize);
                    batchSize = 32;
                }

                Logger.info("Retrieved server info: max_client_batch_size={}", batchSize);

                // Cache the result
                BatchLimit batchLimit = new BatchLimit(batchSize);
                // Publish only after the value is final, so later callers take the fast path
                // above.
                this.serverInfo = batchLimit;
                return Result2.success(batchLimit);

            } catch (ApiException e) {
                // Failed to fetch info - use default batch size and cache it
                Logger.error(e, "Failed to fetch server info from /info endpoint: {}", e.getMessage());
                BatchLimit batchLimit = new BatchLimit(32);  // Default fallback
                this.serverInfo = batchLimit;
                return Result2.success(batchLimit);
            } catch (Exception e) {
                // Unexpected error - use default batch size and cache it
                Logger.error(e, "Unexpected error fetching server info: {}", e.getMessage());
                BatchLimit batchLimit = new BatchLimit(32);  // Default fallback
                this.serverInfo = batchLimit;
                return Result2.success(batchLimit);
            }
        }
    }

    @Override
    public Result2<List<DenseFloat32Vector>> embed(
        final Embedder2.@Nullable ProgressCallback listener,
        final @Nullable String... texts) {
        if (texts == null || texts.length == 0) {
            return Result2.success(new ArrayList<>());
        }

        // Load batch size capability (once per instance)
        Result2<BatchLimit> info = loadBatchLimit();
        if (!info.isSuccess()) {
            return Result2.failure(info.getError());
        }

        final int maxBatchSize = info.getValue().getBatchSize();

        // Total texts for progress tracking
        int totalTexts = texts.length;

        // Always process in chunks - no conditional logic
        List<DenseFloat32Vector> allEmbeddings = new ArrayList<>(totalTexts);
        int processedCount = 0;

        // The elapsed time given to the listener is measured from here, so it grows across chunks
        // rather than resetting per chunk.
        Stopwatch stopwatch = Stopwatch.createStarted();

        // Process in chunks
        for (int i = 0; i < texts.length; i += maxBatchSize) {
            // Chunks hold at most maxBatchSize texts. With 70 texts and a limit of 32 they cover
            // 0–32, 32–64 and 64–70, and progress is reported with processed counts 32, 64 and 70.
            int endIdx = Math.min(i + maxBatchSize, texts.length);
            String[] chunk = Arrays.copyOfRange(texts, i, endIdx);

            // Capture any failure
            Result2<List<DenseFloat32Vector>> chunkResult = embedDenseBatch(chunk);
            // A failed chunk ends the call with that error. Vectors from earlier chunks are
            // dropped, although the listener has already been told about them.
            if (!chunkResult.isSuccess()) {
                return chunkResult;
            }

            allEmbeddings.addAll(chunkResult.getValue());
            processedCount += chunk.length;

            // Report progress
            if (listener != null) {
                long elapsedMillis = stopwatch.elapsed(TimeUnit.MILLISECONDS);
                listener.onProgress(chunk.length, processedCount, totalTexts, elapsedMillis);
            }
        }

        return Result2.success(allEmbeddings);
    }

    /**
     * Generates dense embeddings for a single batch of texts.
     * This is the core API call used by the chunking logic.
     */
    private Result2<List<DenseFloat32Vector>> embedDenseBatch(String[] batch) {
        EmbedRequest request = buildEmbedRequest(batch, truncate, normalize, outputDimension);

        try {
            // Execute the API call
            List<List<Float>> response = api.embed(request);

            // One vector per response row, in response order.
            List<DenseFloat32Vector> embedding = new ArrayList<>(response.size());
            for (List<Float> item : response) {
                embedding.add(new DenseFloat32Vector(item));
            }

            return Result2.success(embedding);
        } catch (ApiException e) {
            // Only ApiException becomes a failure result; any other exception from the call
            // propagates to the caller.
            return Result2.failure(e);
        }
    }

    @Override
    public Result2<List<SparseFloat32Vector>> embedSparse(
        final Embedder2.@Nullable ProgressCallback listener,
        final @Nullable String... texts) {
        if (texts == null || texts.length == 0) {
            return Result2.success(new ArrayList<>());
        }

        // Load batch size capability (once per instance)
        Result2<BatchLimit> info = loadBatchLimit();
        if (!info.isSuccess()) {
            return Result2.failure(info.getError());
        }

        final int maxBatchSize = info.getValue().getBatchSize();

        // Total texts for progress tracking
        int totalTexts = texts.length;

        // Always process in chunks - no conditional logic
        List<SparseFloat32Vector> allEmbeddings = new ArrayList<>(totalTexts);
        int processedCount = 0;

        Stopwatch stopwatch = Stopwatch.createStarted();

        // Process in chunks
        for (int i = 0; i < texts.length; i += maxBatchSize) {
            // Same chunking as embed, using the same cached limit.
            int endIdx = Math.min(i + maxBatchSize, texts.length);
            String[] chunk = Arrays.copyOfRange(texts, i, endIdx);

            // Capture any failure
            Result2<List<SparseFloat32Vector>> chunkResult = embedSparseBatch(chunk);
            // As in embed, an error discards earlier chunks after their progress was already
            // reported.
            if (!chunkResult.isSuccess()) {
                return chunkResult;
            }

            allEmbeddings.addAll(chunkResult.getValue());
            processedCount += chunk.length;

            // Report progress
            if (listener != null) {
                long elapsedMillis = stopwatch.elapsed(TimeUnit.MILLISECONDS);
                listener.onProgress(chunk.length, processedCount, totalTexts, elapsedMillis);
            }
        }

        return Result2.success(allEmbeddings);
    }

    /**
     * Generates sparse embeddings for a single batch of texts.
     * This is the core API call used by the chunking logic.
     */
    private Result2<List<SparseFloat32Vector>> embedSparseBatch(String[] batch) {
        // Unlike the dense request, only truncate is set here; normalize and outputDimension are
        // never sent.
        EmbedSparseRequest request = new EmbedSparseRequest();

        request.truncate(truncate);
        java.util.List<InputType> inputTypes = new java.util.ArrayList<>(batch.length);
        for (String text : batch) {
            inputTypes.add(new InputType(text));
        }
        request.setInputs(new Input(inputTypes));

        try {
            // Execute the API call
            List<List<SparseValue>> response = api.embedSparse(request);

            List<SparseFloat32Vector> embedding = new ArrayList<>(response.size());
            for (List<SparseValue> item : response) {
                embedding.add(toSparseEmbedding(item));
            }

            return Result2.success(embedding);
        } catch (ApiException e) {
            return Result2.failure(e);
        }
    }

    private SparseFloat32Vector toSparseEmbedding(List<SparseValue> values) {
        // Every sparse vector gets this same fixed size, whatever the server returns. Only the
        // indices the server lists are set.
        SparseFloat32Vector sparseEmbedding = new SparseFloat32Vector(1232896);
        for (SparseValue value : values) {
            sparseEmbedding.set(value.getIndex(), value.getValue());
        }
        return sparseEmbedding;
    }

    /**
     * Runs a simple performance benchmark with the TEI embedder.
     * Measures latency over multiple iterations and reports statistics.
     *
     * @param args command line arguments (not used)
     */
    public static void runBenchmark(String[] args) {
        // Expects a TEI server on local port 8010 and prints to standard output. A failure is
        // printed for its run rather than thrown.
        final var serverURI = URI.create("http://localhost:8010");
        final var embedder = new TeiEmbeddingModel(serverURI);

        final String[] testTexts = {
            "hello world",
            "The quick brown fox jumps over the lazy dog"
        };
        final int iterations = 5;

        List<Long> latencies = new ArrayList<>();

        System.out.println("=".repeat(80));
        System.out.println("Text Embeddings Inference Performance Test");
        System.out.println("Server: " + serverURI);
        System.out.println("Texts: " + String.join(", ", testTexts));
        System.out.println("Iterations: " + iterations);
        System.out.println("=".repeat(80));
        System.out.println();

        for (int i = 0; i < iterations; i++) {
            System.out.printf("Run %d/%d: ", i + 1, iterations);

            long startTime = System.nanoTime();
            Result2<List<DenseFloat32Vector>> result = embedder.embed(testTexts);
            long endTime = System.nanoTime();

            // Integer division truncates to whole milliseconds, so 1_999_999 ns is recorded as 1
            // ms.
            long latencyMs = (endTime - startTime) / 1_000_000;
            latencies.add(latencyMs);

            if (result.isSuccess()) {
                List<DenseFloat32Vector> embeddings = result.getValue();
                System.out.printf("✓ Success - %d embeddings, %dms%n",
                    embeddings.size(), latencyMs);

                // Print vector info on the first run
                if (i == 0) {
                    System.out.println("  First embedding dimensions:");
                    for (int j = 0; j < embeddings.size(); j++) {
                        System.out.printf("    Text %d: %d dimensions%n",
                            j + 1, embeddings.get(j).dimension());
                    }
                }
            } else {
                System.out.printf("✗ Failed - %s, %dms%n",
                    result.getError().getMessage(), latencyMs);
            }
        }

        // Calculate statistics
        System.out.println();
        System.out.println("=".repeat(80));
        System.out.println("Performance Statistics");
        System.out.println("=".repeat(80));

        double mean = latencies.stream().mapToLong(Long::longValue).average().orElse(0.0);
        // Population variance, dividing by the run count. For example, latencies 10 and 20 give
        // mean 15 and variance 25.
        double variance = latencies.stream()
            .mapToDouble(l -> Math.pow(l - mean, 2))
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
        System.out.println("Individual latencies: " +
            latencies.stream()
                .map(l -> l + "ms")
                .reduce((a, b) -> a + ", " + b)
                .orElse("none"));
    }

    public URI getServerUri() {
        return serverUri;
    }

    /**
     * Returns the key as passed to the constructor, untrimmed and possibly null.
     */
    public String getApiKey() {
        return apiKey;
    }
}
