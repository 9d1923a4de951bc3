package com.lanvivio.embedding.openai;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Tracks providers that reject explicit output dimensions so follow-up calls can skip them.
 */
public final class UnsupportedDimensionCache {

    /**
     * Maps each embedder id to the instant it was marked unsupported.
     */
    private final ConcurrentHashMap<UUID, Instant> unsupportedDimensions = new ConcurrentHashMap<>();
    /**
     * Volatile so that a clock swapped in by setClock is seen by all threads.
     */
    private volatile Clock clock = Clock.systemUTC();
    private final Duration ttl;

    public UnsupportedDimensionCache() {
        // The default ttl is one day.
        this(Duration.ofDays(1));
    }

    public UnsupportedDimensionCache(final Duration ttl) {
        this.ttl = ttl;
    }

    /**
     * Returns whether the caller should attempt to send an explicit dimension.
     */
    public boolean shouldAttempt(final @Nullable UUID embedderId) {
        if (embedderId == null) {
            // Null ids are never tracked, so they always attempt.
            return true;
        }
        final Instant markedAt = unsupportedDimensions.get(embedderId);
        if (markedAt == null) {
            return true;
        }
        // An entry expires only once strictly more than ttl has passed. With the one-day default,
        // a mark made at time T still blocks at T plus one day and is removed just after that.
        if (Instant.now(clock).minus(ttl).isAfter(markedAt)) {
            unsupportedDimensions.remove(embedderId);
            return true;
        }
        return false;
    }

    /**
     * Marks the provider as incapable of handling explicit dimensions.
     */
    public void markUnsupported(final @Nullable UUID embedderId) {
        if (embedderId != null) {
            // Marking again overwrites the instant and restarts the ttl; a null id is ignored.
            unsupportedDimensions.put(embedderId, Instant.now(clock));
        }
    }

    /**
     * Clears the flag for the specified provider, if any.
     *
     * @return {@code true} if an entry was removed
     */
    public boolean forget(final @Nullable UUID embedderId) {
        if (embedderId == null) {
            return false;
        }
        return unsupportedDimensions.remove(embedderId) != null;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("unsupportedDimensionsCacheSize", unsupportedDimensions.size())
                .add("unsupportedTtl", ttl)
                .toString();
    }

    @VisibleForTesting
    void setClock(final Clock clock) {
        this.clock = clock;
    }

    @VisibleForTesting
    void clearAll() {
        unsupportedDimensions.clear();
    }
}
