/*
 * Posts a query and the texts of retrieval hits as JSON to a rerank endpoint, then returns the
 * hits the response scores, in the order the response lists them, each carrying its returned
 * relevance score. rerank validates its input and calls buildRequest to turn the hits into one
 * document string per hit. It then sends the request over the shared HTTP client, and mapResults
 * maps each response index back to the original hit. Non-200 statuses and JSON, I/O, interrupt and
 * runtime errors raised during the exchange come back as Result2 failures rather than exceptions.
 * Logged error text is capped in length.
 */
package com.lanvivio.rerank;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.LanvivioResultSet;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.UnresolvedAddressException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Reranker implementation that posts to an HTTP endpoint exposing a Jina-compatible
 * rerank contract.
 */
public class JinaCompatibleReranker implements Reranker2 {

  /**
   * Character cap applied by sanitizeMessage to logged exception messages; longer text is cut and
   * gets "..." appended.
   */
  private static final int MAX_MESSAGE_LENGTH = 256;
  /**
   * Character cap on the error-body preview that is embedded in failure messages.
   */
  private static final int MAX_BODY_PREVIEW_LENGTH = 256;

  private final URI apiUri;
  private final @Nullable String apiKey;
  private final String model;
  private final HttpClient httpClient;
  private final ObjectMapper objectMapper;
  /**
   * Used both as the client's connect timeout and as each request's timeout, so one value bounds
   * connecting and also waiting for the response.
   */
  private final Duration requestTimeout;

  /**
   * Construct a Jina-compatible reranker.
   *
   * @param apiUri Resolved Jina-compatible rerank endpoint
   * @param model Model identifier expected by the endpoint
   */
  public JinaCompatibleReranker(URI apiUri, String model) {
    // Delegates with a null key, so no Authorization header is ever sent, and with a 30-second
    // timeout.
    this(apiUri, null, model, Duration.ofSeconds(30));
  }

  /**
   * Construct a Jina-compatible reranker.
   *
   * @param apiUri Resolved Jina-compatible rerank endpoint
   * @param apiKey Bearer token for Authorization header (optional)
   * @param model Model identifier expected by the endpoint
   */
  public JinaCompatibleReranker(URI apiUri, @Nullable String apiKey, String model) {
    this(apiUri, apiKey, model, Duration.ofSeconds(30));
  }

  /**
   * Construct a Jina-compatible reranker with an explicit request timeout.
   */
  public JinaCompatibleReranker(
      URI apiUri,
      @Nullable String apiKey,
      String model,
      Duration requestTimeout) {
    this.apiUri = Objects.requireNonNull(apiUri, "apiUri cannot be null");
    this.apiKey = apiKey;
    this.model = Objects.requireNonNull(model, "model cannot be null");
    this.requestTimeout = Objects.requireNonNull(requestTimeout, "requestTimeout cannot be null");

    // Built once per instance and reused by every rerank call; pinned to HTTP/1.1.
    this.httpClient = HttpClient.newBuilder()
        .connectTimeout(requestTimeout)
        .version(HttpClient.Version.HTTP_1_1)
        .build();
    this.objectMapper = new ObjectMapper();
  }

  @Override
  public Result2<List<LanvivioResultSet.ResultHit>> rerank(String query, List<LanvivioResultSet.ResultHit> results) {
    // Whitespace-only queries count as empty: "  " trims to "" and fails as an invalid argument
    // before any network call.
    if (query.trim().isEmpty()) {
      return Result2.failure(ServiceError.invalidArgument("Query cannot be null or empty"));
    }

    // An empty hit list returns an empty mutable list at once, without contacting the endpoint.
    if (results.isEmpty()) {
      return Result2.success(new ArrayList<>());
    }

    // Started before the request is built, so every elapsed time logged below includes
    // serialization as well as the network exchange.
    Stopwatch stopwatch = Stopwatch.createStarted();
    Logger.info("Starting reranking via Jina-compatible API {} for {} retrieval results (queryLen={})",
        apiUri, results.size(), query.length());

    try {
      RerankRequest2 rerankRequest = buildRequest(query, results);

      Logger.debug("Sending rerank request to {} (model={}, queryLen={}, docCount={}, maxDocLen={})",
          apiUri,
          model,
          query.length(),
          rerankRequest.documents.size(),
          maxDocumentLength(rerankRequest.documents));
      String requestBody = objectMapper.writeValueAsString(rerankRequest);

      HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
          .uri(apiUri)
          .header("Content-Type", "application/json")
          .timeout(requestTimeout)
          .POST(HttpRequest.BodyPublishers.ofString(requestBody));

      // A blank or whitespace-only key skips the header entirely instead of sending "Bearer " with
      // an empty token.
      if (apiKey != null && !apiKey.trim().isEmpty()) {
        requestBuilder.header("Authorization", "Bearer " + apiKey);
      }

      HttpRequest httpRequest = requestBuilder.build();
      // Blocks until the full body has been read as a string or the request timeout elapses; a
      // timeout surfaces as an IOException subtype and is handled below.
      HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

      // Only exactly 200 counts as success; any other code, including other 2xx codes, becomes a
      // failure.
      if (response.statusCode() != 200) {
        long elapsedMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        // A null body yields "", so the ": preview" part of the message is left out.
        String preview = truncate(response.body(), MAX_BODY_PREVIEW_LENGTH);
        // The vLLM model-name hint is added only when the preview mentions "model" together with
        // "not found" or "not exist".
        String hint = isModelNotFoundError(preview)
            ? " Hint: ensure the exact model name loaded on vLLM (e.g., Qwen3/Qwen3-Reranker-0.6B). "
                + "GET /v1/models on the vLLM endpoint lists available models."
            : "";
        String errorMessage = String.format(
            "Reranking via Jina-compatible API %s failed after %dms (status %d, model=%s)%s%s",
            apiUri, elapsedMs, response.statusCode(), model,
            preview.isEmpty() ? "" : ": " + preview,
            hint);
        Logger.error(errorMessage);
        return Result2.failure(ServiceError.internal(errorMessage));
      }

      // Unknown fields are ignored and absent ones keep their defaults; a malformed body throws
      // JsonProcessingException, which is caught below.
      RerankResponse rerankResponse = objectMapper.readValue(response.body(), RerankResponse.class);
      List<LanvivioResultSet.ResultHit> rerankedResults = mapResults(results, rerankResponse);

      long elapsedMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
      Logger.info("Reranking via Jina-compatible API {} completed in {}ms. Reranked {} results",
          apiUri, elapsedMs, rerankedResults.size());
      return Result2.success(rerankedResults);

    } catch (JsonProcessingException e) {
      // JsonProcessingException extends IOException, so this handler must stay ahead of the
      // IOException one; it covers both writing the request and parsing the response.
      long elapsedMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
      Logger.error(e, "JSON processing error during reranking after {}ms", elapsedMs);
      return Result2.failure(ServiceError.internal("JSON processing error: " + e.getMessage()));
    } catch (IOException e) {
      long elapsedMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
      // Connect, DNS, closed-channel and timeout failures are logged at warn level with only the
      // root cause's class and message, and the full stack goes to debug; any other IOException is
      // logged at error level with its stack.
      if (isTransportError(e)) {
        Throwable cause = rootCause(e);
        String causeMessage = sanitizeMessage(cause.getMessage());
        Logger.warn(
            "Transport error during reranking via Jina-compatible API {} after {}ms ({}: {})",
            apiUri,
            elapsedMs,
            cause.getClass().getSimpleName(),
            causeMessage);
        Logger.debug(e, "Detailed transport error stack trace for Jina-compatible API {}", apiUri);
      } else {
        Logger.error(e, "IO error during reranking after {}ms", elapsedMs);
      }
      // Both branches return the same "Network error" failure; only the logging differs.
      return Result2.failure(ServiceError.internal("Network error: " + e.getMessage()));
    } catch (InterruptedException e) {
      long elapsedMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
      Logger.warn("Request interrupted during reranking via Jina-compatible API {} after {}ms", apiUri,
          elapsedMs);
      Logger.debug(e, "Detailed interruption stack trace for Jina-compatible API {}", apiUri);
      // Re-sets the interrupt flag, which was cleared when the exception was thrown, so code
      // further up the call stack can still see it.
      Thread.currentThread().interrupt();
      return Result2.failure(ServiceError.internal("Request interrupted"));
    } catch (Exception e) {
      // Catch-all for runtime exceptions raised inside the try, turning them into failures as
      // well.
      long elapsedMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
      Logger.error(e, "Unexpected error during reranking after {}ms", elapsedMs);
      return Result2.failure(ServiceError.internal("Unexpected error: " + e.getMessage()));
    }
  }

  /**
   * Trims before measuring, so the cap applies to the trimmed text; for example, a 300-character
   * body becomes its first 256 characters plus "...", 259 in total.
   */
  private static String truncate(@Nullable String value, int maxLength) {
    if (value == null) {
      return "";
    }
    String trimmed = value.trim();
    if (trimmed.length() <= maxLength) {
      return trimmed;
    }
    return trimmed.substring(0, maxLength) + "...";
  }

  /**
   * Case-insensitive substring test; for example, "The model `x` does not exist" matches.
   */
  private static boolean isModelNotFoundError(@Nullable String message) {
    if (message == null || message.isEmpty()) {
      return false;
    }
    String normalized = message.toLowerCase(Locale.ROOT);
    return normalized.contains("model")
        && (normalized.contains("not exist") || normalized.contains("not found"));
  }

  /**
   * Classifies by the deepest cause, so a ConnectException wrapped inside another IOException
   * still counts as a transport error.
   */
  private static boolean isTransportError(Throwable throwable) {
    Throwable cause = rootCause(throwable);
    return cause instanceof ConnectException
        || cause instanceof UnknownHostException
        || cause instanceof UnresolvedAddressException
        || cause instanceof ClosedChannelException
        || cause instanceof SocketTimeoutException
        || cause instanceof HttpTimeoutException;
  }

  /**
   * Follows getCause to the last non-null link; the self-reference check stops on a throwable
   * whose cause is itself.
   */
  private static Throwable rootCause(Throwable throwable) {
    Throwable current = throwable;
    while (current.getCause() != null && current.getCause() != current) {
      current = current.getCause();
    }
    return current;
  }

  /**
   * Same trimming and cap as truncate, but returns "<no message>" for null or blank input so the
   * log line always shows some text.
   */
  private static String sanitizeMessage(@Nullable String message) {
    if (message == null) {
      return "<no message>";
    }
    String trimmed = message.trim();
    if (trimmed.isEmpty()) {
      return "<no message>";
    }
    if (trimmed.length() <= MAX_MESSAGE_LENGTH) {
      return trimmed;
    }
    return trimmed.substring(0, MAX_MESSAGE_LENGTH) + "...";
  }

  /**
   * Feeds only the debug log; null entries are skipped, and a null or empty list gives 0.
   */
  private static int maxDocumentLength(@Nullable List<@Nullable String> documents) {
    if (documents == null || documents.isEmpty()) {
      return 0;
    }

    int max = 0;
    for (@Nullable String doc : documents) {
      if (doc != null && doc.length() > max) {
        max = doc.length();
      }
    }
    return max;
  }

  /**
   * Builds exactly one document per hit at the same position, so response index i refers back to
   * results.get(i). Blank text is replaced with "Chunk ID: <key>" rather than dropped, because
   * dropping it would shift every later index.
   */
  private RerankRequest2 buildRequest(String query, List<LanvivioResultSet.ResultHit> results) {
    List<String> chunkTexts = new ArrayList<>();

    for (LanvivioResultSet.ResultHit result : results) {
      String text = result.getText();
      if (text == null || text.trim().isEmpty()) {
        Logger.warn("Empty chunk text for result {}, using chunk ID as fallback", result.getChunkKey());
        text = "Chunk ID: " + result.getChunkKey();
      }
      chunkTexts.add(text);
    }

    // return_documents is false, so the response is expected to carry indices and scores rather
    // than echoed texts.
    return new RerankRequest2(model, query, chunkTexts, false);
  }

  /**
   * Indices outside 0..size-1 are skipped with a warning, so the output can be shorter than the
   * input. A hit that the response never mentions is left out, and a repeated index produces that
   * hit twice.
   */
  private List<LanvivioResultSet.ResultHit> mapResults(
      List<LanvivioResultSet.ResultHit> originalResults,
      RerankResponse response) {

    List<LanvivioResultSet.ResultHit> rerankedResults = new ArrayList<>();

    for (ResultItem item : response.results) {
      int index = item.index;
      if (index >= 0 && index < originalResults.size()) {
        rerankedResults.add(LanvivioResultSet.ResultHit.withScore(originalResults.get(index), item.relevanceScore));
      } else {
        Logger.warn("Invalid index {} in rerank response, skipping", index);
      }
    }

    return rerankedResults;
  }

  /**
   * Get the configured model name.
   */
  public String getModel() {
    return model;
  }

  /**
   * Get the configured endpoint URI.
   */
  public URI getApiUri() {
    return apiUri;
  }

  /**
   * JSON body of the rerank call; each field is serialized under the snake_case name in its
   * annotation.
   */
  private static class RerankRequest2 {
    @JsonProperty("model")
    String model;

    @JsonProperty("query")
    String query;

    @JsonProperty("documents")
    List<String> documents;

    @JsonProperty("return_documents")
    boolean returnDocuments;

    @JsonProperty("top_n")
    Integer topN;

    RerankRequest2() {
      this.documents = List.of();
      this.topN = 0;
      this.model = "";
      this.query = "";
    }

    RerankRequest2(String model, String query, List<String> documents, boolean returnDocuments) {
      this.model = model;
      this.query = query;
      this.documents = documents;
      this.returnDocuments = returnDocuments;
      // top_n equals the number of documents sent; for example, 5 hits give top_n 5, asking for as
      // many results as there are documents.
      this.topN = documents.size();
    }
  }

  /**
   * Response shape; ignoreUnknown lets provider-specific extra fields pass without failing the
   * parse.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class RerankResponse {
    @JsonProperty("id")
    String id = "";

    @JsonProperty("model")
    String model = "";

    @JsonProperty("usage")
    Usage usage = new Usage();

    /**
     * The only response field this class reads; when it is absent it stays an empty list, and a
     * 200 reply then yields an empty success.
     */
    @JsonProperty("results")
    List<ResultItem> results = new ArrayList<>();
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class Usage {
    @JsonProperty("total_tokens")
    int totalTokens;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class ResultItem {
    /**
     * Position in the documents list that was sent, which mapResults uses to find the original
     * hit.
     */
    @JsonProperty("index")
    int index;

    @JsonProperty("document")
    RerankDocument document = new RerankDocument();

    /**
     * Stays 0.0 when the field is absent from an item.
     */
    @JsonProperty("relevance_score")
    double relevanceScore;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class RerankDocument {
    @JsonProperty("text")
    String text = "";

    @JsonProperty("image")
    String image = "";
  }
}
