/*
 * Binds one embedder id to an UnsupportedDimensionCache, so callers can query and record whether
 * dimensions should still be sent for that embedder without handling the id themselves.
 */
package com.lanvivio.embedding.openai;

import java.util.UUID;

/**
 * Represents an embedder identity for capability detection purposes.
 */
public final class EmbedderProbe {
    private final UUID embedderId;
    private final UnsupportedDimensionCache cache;

    public EmbedderProbe(UUID embedderId, UnsupportedDimensionCache cache) {
        this.embedderId = embedderId;
        this.cache = cache;
    }

    public boolean isSupported() {
        return cache.shouldAttempt(embedderId);
    }

    public void markUnsupported() {
        cache.markUnsupported(embedderId);
    }

    public UUID getEmbedderId() {
        return embedderId;
    }
}
