/*
 * Sends one batch of texts to the Cohere v2 embed endpoint and turns the returned float rows into
 * DenseFloat32Vector values, in the order the response lists them. Settings are fixed at
 * construction and copied onto each request, and optional ones are set only when present. Failures
 * come back as error results rather than thrown exceptions. API errors are mapped from their HTTP
 * status to ServiceError codes with the ApiException kept as cause, and any other exception is
 * wrapped as is.
 */
package com.lanvivio.embedding.cohere;

import ai.melteria.cohere4j.client.ApiException;
import ai.melteria.cohere4j.client.api.DefaultApi;
import ai.melteria.cohere4j.client.model.EmbedInputType;
import ai.melteria.cohere4j.client.model.EmbeddingType;
import ai.melteria.cohere4j.client.model.Embedv2Request;

import com.lanvivio.result.ErrorCode;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.embed.EmbeddingClient;
import com.lanvivio.vector.DenseFloat32Vector;

import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Embedding client backed by the Cohere v2 embed API.
 */
final class CohereEmbeddingProvider implements EmbeddingClient {

    private final DefaultApi api;
    private final String model;
    private final EmbedInputType inputType;
    private final @Nullable Integer outputDimension;
    private final @Nullable Integer maxTokens;
    private final Embedv2Request.@Nullable TruncateEnum truncate;
    private final @Nullable String clientName;

    /**
     * Only api, model and inputType are required; the others may be null and are then left off the
     * request.
     */
    CohereEmbeddingProvider(
            DefaultApi api,
            String model,
            EmbedInputType inputType,
            @Nullable Integer outputDimension,
            @Nullable Integer maxTokens,
            Embedv2Request.@Nullable TruncateEnum truncate,
            @Nullable String clientName) {
        this.api = Objects.requireNonNull(api, "client");
        this.model = Objects.requireNonNull(model, "model");
        this.inputType = Objects.requireNonNull(inputType, "inputType");
        this.outputDimension = outputDimension;
        this.maxTokens = maxTokens;
        this.truncate = truncate;
        this.clientName = clientName;
    }

    @Override
    public Result2<List<DenseFloat32Vector>> embed(List<String> texts) {
        // Null texts throw rather than return an error result; an empty list returns an empty
        // result without an API call.
        Objects.requireNonNull(texts, "texts");
        if (texts.isEmpty()) {
            return Result2.ok(List.of());
        }
        try {
            var request = new Embedv2Request();
            request.model(model);
            request.inputType(inputType);
            request.texts(texts);
            if (outputDimension != null) {
                request.outputDimension(outputDimension);
            }
            if (maxTokens != null) {
                request.maxTokens(maxTokens);
            }
            if (truncate != null) {
                request.truncate(truncate);
            }
            // Only float embeddings are requested, so getFloat is the only field read from the
            // response.
            request.embeddingTypes(List.of(EmbeddingType.FLOAT));

            // clientName is null here when none was configured.
            var response = api.embedv2(clientName, request);
            var embeddings = response.getEmbeddings();
            // A missing float field becomes an INTERNAL error with no cause, so CohereStatusMapper
            // finds no API code for it.
            if (embeddings.getFloat() == null) {
                return Result2.error(
                        ServiceError.create(ErrorCode.INTERNAL,
                                "Cohere response did not include float embeddings for model " + model));
            }
            var floatRows = embeddings.getFloat();
            // Rows are matched to inputs only by count; for 3 texts and 2 rows the call fails with
            // an INTERNAL error rather than returning a partial list.
            if (floatRows.size() != texts.size()) {
                return Result2.error(
                        ServiceError.create(ErrorCode.INTERNAL,
                                "Cohere returned " + floatRows.size() + " embeddings for " + texts.size() + " inputs"));
            }
            var vectors = new java.util.ArrayList<DenseFloat32Vector>(floatRows.size());
            for (var row : floatRows) {
                // Each row is copied element by element into a primitive array via floatValue,
                // whatever its length.
                var values = new float[row.size()];
                for (int i = 0; i < row.size(); i++) {
                    values[i] = row.get(i).floatValue();
                }
                vectors.add(new DenseFloat32Vector(values));
            }
            return Result2.<List<DenseFloat32Vector>>ok(vectors);
        } catch (ApiException e) {
            // The ApiException stays attached as cause so CohereStatusMapper can read its raw HTTP
            // code.
            return Result2.<List<DenseFloat32Vector>>error(toStatus(e));
        } catch (Exception e) {
            // Any other exception, including runtime exceptions raised above, is returned as an
            // error result rather than rethrown.
            return Result2.<List<DenseFloat32Vector>>error(e);
        }
    }

    /**
     * Maps the HTTP status to an ErrorCode, with several statuses sharing one code, such as 401
     * and 498 both giving UNAUTHENTICATED.
     */
    private ServiceError toStatus(ApiException exception) {
        int code = exception.getCode();
        var message = exception.getMessage();
        return switch (code) {
            case 400, 422 -> ServiceError.createWithCause(ErrorCode.INVALID_ARGUMENT,
                    "Invalid request parameters: " + message, exception);
            case 401, 498 -> ServiceError.createWithCause(ErrorCode.UNAUTHENTICATED, "Authentication failed: " + message,
                    exception);
            case 402, 403 -> ServiceError.createWithCause(ErrorCode.PERMISSION_DENIED, "Permission denied: " + message,
                    exception);
            case 404 -> ServiceError.createWithCause(ErrorCode.NOT_FOUND, "Model not found: " + message, exception);
            case 429 -> ServiceError.createWithCause(ErrorCode.RESOURCE_EXHAUSTED, "Rate limit exceeded: " + message,
                    exception);
            case 499 -> ServiceError.createWithCause(ErrorCode.ABORTED, "Request cancelled: " + message, exception);
            case 500 -> ServiceError.createWithCause(ErrorCode.INTERNAL, "Embedding provider error: " + message, exception);
            case 501 -> ServiceError.createWithCause(ErrorCode.UNIMPLEMENTED, "Not implemented: " + message, exception);
            case 503 -> ServiceError.createWithCause(ErrorCode.UNAVAILABLE, "Service unavailable: " + message, exception);
            case 504 -> ServiceError.createWithCause(ErrorCode.DEADLINE_EXCEEDED, "Gateway timeout: " + message, exception);
            // Any unlisted status, such as 502, becomes UNAVAILABLE, which the retry predicate in
            // CohereEmbeddingModel accepts, while 500 becomes INTERNAL, which it does not.
            default -> ServiceError.createWithCause(ErrorCode.UNAVAILABLE,
                    "Embedding provider returned unexpected status " + code + ": " + message, exception);
        };
    }
}
