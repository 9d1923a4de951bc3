/*
 * Reranks retrieval hits by posting the query, the hit texts and a model name as JSON to a
 * configured Voyage rerank URL with a bearer key, using the JDK HttpClient and Jackson. The
 * constructor fixes the URI, key, model and timeout and builds one HTTP/1.1 client and one
 * ObjectMapper that every call reuses. Each rerank call runs buildRequest, serializes the result,
 * sends it, accepts only status 200, deserializes the body into VoyageResponse and lets mapResults
 * rebuild the hits in response order with their relevance scores. Failures raised inside that
 * sequence are logged and returned as internal ServiceError results instead of being thrown. The
 * nested classes exist only as Jackson mappings for the request and response bodies.
 */
package com.lanvivio.rerank;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.LanvivioResultSet.ResultHit;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;

/**
 * Reranker implementation that executes Voyage rerank requests.
 */
public class VoyageReranker implements Reranker2 {

    private final URI apiUri;
    private final String apiKey;
    private final String model;
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    /**
     * Applied both as the client's connect timeout and as each request's timeout.
     */
    private final Duration requestTimeout;

    /**
     * Uses a 30-second timeout.
     */
    public VoyageReranker(URI apiUri, String apiKey, String model) {
        this(apiUri, apiKey, model, Duration.ofSeconds(30));
    }

    public VoyageReranker(URI apiUri, String apiKey, String model, Duration requestTimeout) {
        this.apiUri = Objects.requireNonNull(apiUri, "apiUri cannot be null");
        this.apiKey = Objects.requireNonNull(apiKey, "apiKey cannot be null");
        this.model = Objects.requireNonNull(model, "model cannot be null");
        this.requestTimeout = Objects.requireNonNull(requestTimeout, "requestTimeout cannot be null");

        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(requestTimeout)
                .version(HttpClient.Version.HTTP_1_1)
                .build();

        this.objectMapper = new ObjectMapper();
    }

    @Override
    public Result2<List<ResultHit>> rerank(String query, List<ResultHit> retrievalResults) {
        // A whitespace-only query returns an invalid-argument failure; an empty hit list returns
        // an empty list without a request.
        if (query.trim().isEmpty()) {
            return Result2.failure(ServiceError.invalidArgument("Query cannot be null or empty"));
        }

        if (retrievalResults.isEmpty()) {
            return Result2.success(new ArrayList<>());
        }

        Stopwatch stopwatch = Stopwatch.createStarted();
        Logger.info("Starting Voyage reranking for {} retrieval results with query: '{}'",
                retrievalResults.size(), query);

        try {
            VoyageRequest request = buildRequest(query, retrievalResults);
            // With three documents the body looks like
            // {"model":…,"query":…,"documents":[…],"top_k":3,"return_documents":false,"truncation":true}.
            String requestBody = objectMapper.writeValueAsString(request);

            // The full body, including every document text, is logged at debug level; the key
            // travels only in the header.
            Logger.debug("Sending rerank request to {}: {}", apiUri, requestBody);

            // The key is sent exactly as passed, with no trimming.
            HttpRequest httpRequest = HttpRequest.newBuilder()
                    .uri(apiUri)
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + apiKey)
                    .timeout(requestTimeout)
                    .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                    .build();

            // Blocks until a response arrives or the timeout expires; a timeout surfaces as an
            // IOException subtype and is handled by the IOException catch below.
            HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

            // Any status other than 200, including other 2xx codes, yields an internal failure;
            // the response body is logged but not returned.
            if (response.statusCode() != 200) {
                long elapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS);
                Logger.error("Voyage reranking failed after {}ms with status {}: {}",
                        elapsed, response.statusCode(), response.body());
                return Result2.failure(ServiceError.internal(
                        "Reranking request failed with status " + response.statusCode()));
            }

            // A default ObjectMapper rejects response properties not declared in the nested
            // classes, which surfaces as a JsonProcessingException caught below.
            VoyageResponse voyageResponse = objectMapper.readValue(response.body(), VoyageResponse.class);
            List<ResultHit> rerankedResults = mapResults(retrievalResults, voyageResponse);

            long elapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS);
            Logger.info("Voyage reranking completed in {}ms. Reranked {} results", elapsed, rerankedResults.size());

            return Result2.success(rerankedResults);
        } catch (JsonProcessingException e) {
            long elapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS);
            Logger.error(e, "JSON processing error during reranking after {}ms", elapsed);
            return Result2.failure(ServiceError.internal("JSON processing error: " + e.getMessage()));
        } catch (IOException e) {
            long elapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS);
            Logger.error(e, "IO error during reranking after {}ms", elapsed);
            return Result2.failure(ServiceError.internal("Network error: " + e.getMessage()));
        } catch (InterruptedException e) {
            long elapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS);
            Logger.error(e, "Request interrupted after {}ms", elapsed);
            // Restores the thread's interrupt flag, which catching InterruptedException clears, so
            // callers can still see the interruption.
            Thread.currentThread().interrupt();
            return Result2.failure(ServiceError.internal("Request interrupted"));
        } catch (Exception e) {
            long elapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS);
            Logger.error(e, "Unexpected error during reranking after {}ms", elapsed);
            return Result2.failure(ServiceError.internal("Unexpected error: " + e.getMessage()));
        }
    }

    /**
     * Documents are added in input order, so a response index i refers to retrievalResults.get(i);
     * blank texts are replaced by a chunk-key label to keep that alignment.
     */
    private VoyageRequest buildRequest(String query, List<ResultHit> retrievalResults) {
        List<String> documents = new ArrayList<>();

        for (ResultHit result : retrievalResults) {
            String text = result.getText();
            if (text == null || text.trim().isEmpty()) {
                Logger.warn("Empty chunk text for result {}, using chunk ID as fallback", result.getChunkKey());
                text = "Chunk ID: " + result.getChunkKey();
            }
            documents.add(text);
        }

        return new VoyageRequest(model, query, documents);
    }

    /**
     * Response order is kept: items (index 1, 0.8) then (index 0, 0.3) give hit 1 then hit 0, and
     * indices outside the list, such as 5 for two hits, are logged and skipped.
     */
    private List<ResultHit> mapResults(List<ResultHit> originalResults, VoyageResponse response) {
        List<ResultHit> rerankedResults = new ArrayList<>();

        for (VoyageResultItem item : response.data) {
            int index = item.index;
            if (index >= 0 && index < originalResults.size()) {
                double score = item.relevanceScore;
                rerankedResults.add(ResultHit.withScore(originalResults.get(index), score));
            } else {
                Logger.warn("Invalid index {} in rerank response, skipping", index);
            }
        }

        return rerankedResults;
    }

    public URI getApiUri() {
        return apiUri;
    }

    public String getModel() {
        return model;
    }

    private static class VoyageRequest {
        @JsonProperty("model")
        String model;
        @JsonProperty("query")
        String query;
        @JsonProperty("documents")
        List<String> documents;
        /**
         * Set to the number of documents, so five documents send top_k 5 and ask for every
         * document to be scored.
         */
        @JsonProperty("top_k")
        Integer topK;
        @JsonProperty("return_documents")
        boolean returnDocuments;
        @JsonProperty("truncation")
        boolean truncation;

        /**
         * Leaves both booleans false and top_k at 0; only the three-argument constructor sets
         * truncation to true.
         */
        VoyageRequest() {
            this.model = "";
            this.query = "";
            this.documents = List.of();
            this.topK = 0;
        }

        VoyageRequest(String model, String query, List<String> documents) {
            this.model = model;
            this.query = query;
            this.documents = documents;
            this.topK = documents.size();
            this.returnDocuments = false;
            this.truncation = true;
        }
    }

    /**
     * Jackson creates this through the no-argument constructor and overwrites only the properties
     * present in the body, so a body without "data" leaves an empty list and yields an empty
     * result.
     */
    private static class VoyageResponse {
        @JsonProperty("object")
        String objectType;
        @JsonProperty("data")
        List<VoyageResultItem> data;
        @JsonProperty("model")
        String model;
        @JsonProperty("usage")
        VoyageUsage usage;

        VoyageResponse() {
            this.objectType = "";
            this.data = new ArrayList<>();
            this.model = "";
            this.usage = new VoyageUsage();
        }
    }

    private static class VoyageUsage {
        @JsonProperty("total_tokens")
        int totalTokens;

        VoyageUsage() {
        }
    }

    private static class VoyageResultItem {
        @JsonProperty("index")
        int index;
        @JsonProperty("relevance_score")
        double relevanceScore;
        /**
         * Read by Jackson if present, but mapResults uses only index and relevanceScore.
         */
        @JsonProperty("document")
        String document;

        VoyageResultItem() {
            this.document = "";
        }
    }
}
