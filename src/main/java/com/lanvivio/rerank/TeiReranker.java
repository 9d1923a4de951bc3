/*
 * Sends a query and the texts of retrieval hits to a Text Embeddings Inference rerank endpoint
 * through the generated tei4j client, then rebuilds the hits in the order the server ranked them,
 * each carrying the server's score. The constructors fix the server URI and optional bearer key
 * once; the same ApiClient and API wrapper serve every later rerank call. Errors raised while
 * building, sending or mapping the request are logged and returned as Result2 failures instead of
 * being thrown. ApiExceptions whose root cause is a network-level exception are logged as
 * transport failures, and all logged messages are trimmed and capped by truncateMessage.
 */
package com.lanvivio.rerank;

import ai.melteria.tei4j.client.ApiClient;
import ai.melteria.tei4j.client.ApiException;
import ai.melteria.tei4j.client.api.TextEmbeddingsInferenceApi;
import ai.melteria.tei4j.client.auth.HttpBearerAuth;
import ai.melteria.tei4j.client.model.Rank;
import ai.melteria.tei4j.client.model.RerankRequest;

import com.lanvivio.LanvivioResultSet.ResultHit;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

import com.lanvivio.result.Result2;

/**
 * Reranker implementation that executes text reranking requests against a Text Embeddings Inference (TEI) server.
 */
public class TeiReranker implements Reranker2 {

    /**
     * Maximum number of characters kept by truncateMessage before "..." is appended to a logged
     * message.
     */
    private static final int MAX_TEXT_LENGTH = 256;

    private final URI serverUri;
    private final ApiClient apiClient;
    private final TextEmbeddingsInferenceApi api;
    /**
     * Stored exactly as given for getApiKey; only the trimmed form is handed to the client.
     */
    private final @Nullable String apiKey;

    /**
     * No key is passed, so configureAuth leaves the client without authentication.
     */
    public TeiReranker(URI serverUri) {
        this(serverUri, null);
    }

    public TeiReranker(URI serverUri, @Nullable String apiKey) {
        this.serverUri = Objects.requireNonNull(serverUri, "serverUri cannot be null");
        this.apiKey = apiKey;
        this.apiClient = new ApiClient();

        // The whole URI string becomes the base path, so any path prefix in serverUri is placed
        // before every endpoint path.
        apiClient.setBasePath(serverUri.toString());
        configureAuth(apiClient, apiKey);

        this.api = new TextEmbeddingsInferenceApi(apiClient);
    }

    /**
     * Null, empty or whitespace-only keys leave the client unchanged; otherwise the key is
     * trimmed, so "  abc " gives the token "abc". If the client has an HttpBearerAuth registered
     * under "BearerAuth", the token is supplied through it; otherwise a default "Authorization:
     * Bearer abc" header is added to every request.
     */
    static void configureAuth(ApiClient client, @Nullable String apiKey) {
        if (Strings.isNullOrEmpty(apiKey)) {
            return;
        }

        String trimmed = apiKey.trim();
        if (trimmed.isEmpty()) {
            return;
        }

        if (client.getAuthentication("BearerAuth") instanceof HttpBearerAuth bearerAuth) {
            bearerAuth.setBearerToken(() -> trimmed);
        } else {
            client.addDefaultHeader("Authorization", "Bearer " + trimmed);
        }
    }

    public TeiReranker(String host, int port) {
        this(URI.create(String.format("http://%s:%d", host, port)), null);
    }

    @Override
    public Result2<List<ResultHit>> rerank(String query, List<ResultHit> retrievalResults) {
        // A whitespace-only query such as "  " returns an invalid-argument failure without
        // contacting the server.
        if (query.trim().isEmpty()) {
            return Result2.failure(com.lanvivio.result.ServiceError.invalidArgument("Query cannot be null or empty"));
        }

        // An empty input returns a fresh empty list with no server call and no timing log.
        if (retrievalResults.isEmpty()) {
            return Result2.success(new ArrayList<>());
        }

        Stopwatch stopwatch = Stopwatch.createStarted();
        Logger.info("Starting reranking for {} retrieval results with query: '{}'",
                retrievalResults.size(), query);

        try {
            // Texts are added in input order, so position i in textList matches
            // retrievalResults.get(i), which is what the returned rank indices point back to.
            List<String> textList = new ArrayList<>(retrievalResults.size());
            for (ResultHit result : retrievalResults) {
                String chunkText = result.getText();
                // A blank text is replaced by a label built from the chunk key so the list keeps
                // one entry per hit and the indices stay aligned.
                if (chunkText == null || chunkText.trim().isEmpty()) {
                    Logger.warn("Empty chunk text for result {}, using memory chunk ID as fallback", result.getChunkKey());
                    chunkText = "Chunk ID: " + result.getChunkKey().toString();
                }
                textList.add(chunkText);
            }

            // The server is asked not to echo the texts back, since only each rank's index and
            // score are read.
            RerankRequest request = new RerankRequest()
                    .query(query)
                    .texts(textList)
                    .returnText(false);

            List<Rank> ranks = api.rerank(request);
            List<ResultHit> rerankedResults = new ArrayList<>();

            // The output follows the server's order: with three hits and ranks (index 2, 0.9) then
            // (index 0, 0.4), the result is hit 2 then hit 0, and hit 1 is left out.
            for (Rank rankEntry : ranks) {
                int index = rankEntry.getIndex();
                // An index outside 0..size-1, such as 3 for three hits, is logged and skipped, so
                // the result can be shorter than the input.
                if (index >= 0 && index < retrievalResults.size()) {
                    ResultHit original = retrievalResults.get(index);
                    // The score is narrowed to float before it is attached to a copy of the
                    // original hit.
                    float score = rankEntry.getScore().floatValue();

                    ResultHit reranked = ResultHit.withScore(original, score);
                    rerankedResults.add(reranked);
                } else {
                    Logger.warn("Invalid index {} in rerank response, skipping", index);
                }
            }

            long elapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS);
            Logger.info("Reranking completed in {}ms. Reranked {} results", elapsed, rerankedResults.size());

            return Result2.success(rerankedResults);
        } catch (ApiException e) {
            long elapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS);
            // Transport failures are logged by root-cause type and message, since no HTTP response
            // code applies to them; other API errors are logged with their code. In both cases the
            // ApiException itself becomes the failure.
            if (isTransportFailure(e)) {
                Throwable rootCause = rootCause(e);
                Logger.warn("TEI reranking transport failure after {}ms against {} ({}: {})",
                        elapsed, serverUri, rootCause.getClass().getSimpleName(),
                        truncateMessage(rootCause.getMessage()));
                Logger.debug(e, "Detailed TEI transport failure stack trace for endpoint {}", serverUri);
            } else {
                Logger.warn("TEI reranking failed after {}ms against {} (code={}): {}",
                        elapsed, serverUri, e.getCode(), truncateMessage(e.getMessage()));
                Logger.debug(e, "Detailed TEI reranking exception stack trace for endpoint {}", serverUri);
            }
            return Result2.failure(e);
        } catch (Exception e) {
            long elapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS);
            Logger.error(e, "Unexpected error during reranking after {}ms: {}", elapsed, e.getMessage());
            return Result2.failure(e);
        }
    }

    public URI getServerUri() {
        return serverUri;
    }

    public @Nullable String getApiKey() {
        return apiKey;
    }

    /**
     * Only the deepest cause is tested; because IOException is listed, any root cause that is an
     * IOException counts, as does UnresolvedAddressException.
     */
    private static boolean isTransportFailure(Throwable throwable) {
        Throwable root = rootCause(throwable);
        return (root instanceof ConnectException)
                || (root instanceof UnknownHostException)
                || (root instanceof UnresolvedAddressException)
                || (root instanceof ClosedChannelException)
                || (root instanceof SocketTimeoutException)
                || (root instanceof HttpTimeoutException)
                || (root instanceof IOException);
    }

    /**
     * Walks getCause until it is null or points to itself, returning the throwable unchanged when
     * it has no cause.
     */
    private static Throwable rootCause(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Null or blank messages become "<no message>"; a 300-character message becomes its first 256
     * characters plus "...", 259 characters in total.
     */
    private static String truncateMessage(@Nullable String message) {
        if (message == null) {
            return "<no message>";
        }

        String trimmed = message.trim();
        if (trimmed.isEmpty()) {
            return "<no message>";
        }

        return trimmed.length() <= MAX_TEXT_LENGTH
                ? trimmed
                : trimmed.substring(0, MAX_TEXT_LENGTH) + "...";
    }
}
