/*
 * Exposes ServiceError values to the batch package's ConstraintDetector. Each method recovers the
 * HTTP status from the error's cause and hands it, with the error message, to ConstraintFactory or
 * to a new EmbeddingException.
 */
package com.lanvivio.embedding.openai;

import com.lanvivio.result.ServiceError;
import com.lanvivio.embed.ConstraintDetector;
import com.lanvivio.batch.BatchStrategy;
import com.lanvivio.batch.ConstraintFactory;
import com.lanvivio.batch.EmbeddingException;

import com.openai.errors.OpenAIServiceException;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

final class StatusErrorFactory implements ConstraintDetector {

    @Override
    public boolean isConstraintError(ServiceError status) {
        Objects.requireNonNull(status, "status");
        return ConstraintFactory.isConstraintError(httpStatusOf(status), status.getMessage());
    }

    @Override
    public BatchStrategy toStrategy(ServiceError status) {
        Objects.requireNonNull(status, "status");
        return ConstraintFactory.fromError(httpStatusOf(status), status.getMessage());
    }

    @Override
    public Exception toException(ServiceError status) {
        Objects.requireNonNull(status, "status");
        return new EmbeddingException(httpStatusOf(status), status.getMessage());
    }

    /**
     * Returns null when the cause is absent or of another type, as for the 401 and 403 errors
     * OpenAiEmbedder builds without a cause. A cause reporting 429 yields 429.
     */
    private static @Nullable Integer httpStatusOf(ServiceError status) {
        // The OpenAIServiceException is stashed as the cause by OpenAiEmbedder.embed()
        if (status.getCause() instanceof OpenAIServiceException oae) {
            return oae.statusCode();
        }
        return null;
    }
}
