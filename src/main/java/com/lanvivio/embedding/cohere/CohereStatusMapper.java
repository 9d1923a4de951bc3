/*
 * Lets the adaptive batch embedder classify Cohere errors. It recovers the raw HTTP status from
 * the ApiException that CohereEmbeddingProvider attaches as cause, then passes it with the message
 * to ConstraintFactory or EmbeddingException.
 */
package com.lanvivio.embedding.cohere;

import ai.melteria.cohere4j.client.ApiException;

import com.lanvivio.result.ServiceError;
import com.lanvivio.embed.ConstraintDetector;
import com.lanvivio.batch.BatchStrategy;
import com.lanvivio.batch.ConstraintFactory;
import com.lanvivio.batch.EmbeddingException;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

final class CohereStatusMapper implements ConstraintDetector {

    @Override
    public boolean isConstraintError(ServiceError status) {
        Objects.requireNonNull(status, "status");
        return ConstraintFactory.isConstraintError(getApiCode(status), status.getMessage());
    }

    @Override
    public BatchStrategy toStrategy(ServiceError status) {
        Objects.requireNonNull(status, "status");
        return ConstraintFactory.fromError(getApiCode(status), status.getMessage());
    }

    @Override
    public Exception toException(ServiceError status) {
        Objects.requireNonNull(status, "status");
        return new EmbeddingException(getApiCode(status), status.getMessage());
    }

    /**
     * Errors built without an ApiException cause, such as the provider's row-count mismatch, yield
     * null, so ConstraintFactory and EmbeddingException get only the message.
     */
    private static @Nullable Integer getApiCode(ServiceError status) {
        var cause = status.getCause();
        if (cause instanceof ApiException apiException) {
            return apiException.getCode();
        }
        return null;
    }
}
