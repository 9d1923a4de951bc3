/*
 * Wraps an embedding client that requests a fixed dimension count and switches to a client without
 * that parameter when the provider rejects it. embed first asks the EmbedderProbe whether this
 * embedder may still be sent dimensions, and if the cache says no, the delegate is skipped
 * entirely. Otherwise the delegate runs once. Only a failure that reads as a rejected dimensions
 * argument marks the probe and triggers a single retry through the dimension-less client. Any
 * other result, success or failure, is returned unchanged.
 */
package com.lanvivio.embedding.openai;

import com.lanvivio.result.ErrorCode;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.embed.EmbeddingClient;
import com.lanvivio.vector.DenseFloat32Vector;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;

import org.tinylog.Logger;

final class DimensionFallbackEmbedder implements EmbeddingClient {
    private final EmbeddingClient delegate;
    private final EmbedderProbe embedderProbe;
    /**
     * get() is called on each fallback request, not once at construction.
     */
    private final Supplier<EmbeddingClient> dimensionlessTransportSupplier;

    DimensionFallbackEmbedder(
            EmbeddingClient delegate,
            EmbedderProbe embedderProbe,
            Supplier<EmbeddingClient> dimensionlessTransportSupplier) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.embedderProbe = Objects.requireNonNull(embedderProbe, "embedderProbe");
        this.dimensionlessTransportSupplier =
                Objects.requireNonNull(dimensionlessTransportSupplier, "dimensionlessTransportSupplier");
    }

    @Override
    public Result2<List<DenseFloat32Vector>> embed(List<String> texts) {
        if (!embedderProbe.isSupported()) {
            Logger.debug("Skipping dimensions for embedder {} due to cached unsupported capability",
                    embedderProbe.getEmbedderId());
            return dimensionlessTransportSupplier.get().embed(texts);
        }

        Result2<List<DenseFloat32Vector>> firstAttempt = delegate.embed(texts);
        if (!isDimensionsUnsupported(firstAttempt)) {
            return firstAttempt;
        }

        Logger.info("Detected dimensions unsupported for embedder {}; marking cache and retrying without dimensions",
                embedderProbe.getEmbedderId());
        // Marked before the retry, so the cache records the rejection even if the retry itself
        // fails.
        embedderProbe.markUnsupported();
        return dimensionlessTransportSupplier.get().embed(texts);
    }

    /**
     * Example: a failure with INVALID_ARGUMENT and message "Invalid request parameters:
     * Unrecognized request argument supplied: dimensions" is true after lowercasing. The same text
     * under another code, or a null message, is false.
     */
    private boolean isDimensionsUnsupported(Result2<?> result) {
        if (result.isSuccess()) {
            return false;
        }
        ServiceError error = result.getError();
        if (error.getCode() != ErrorCode.INVALID_ARGUMENT) {
            return false;
        }
        String message = error.getMessage();
        if (message == null) {
            return false;
        }
        String normalized = message.toLowerCase(Locale.ROOT);
        return normalized.contains("unrecognized") && normalized.contains("dimensions");
    }
}
