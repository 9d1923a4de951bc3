/*
 * Caches, per UUID, a loaded source value together with a result mapped from it, and refreshes
 * each entry after a fixed time-to-live. On a miss it loads and maps. Within the ttl it returns
 * the stored result without calling the loader. After the ttl it reloads, and if areSame reports
 * the source unchanged it keeps the old result. Otherwise it maps again. Entries are never
 * removed.
 */
package com.lanvivio.convert;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Function;

public class TimedCache<T, I> {
    private final Duration ttl;
    private final Map<UUID, CacheEntry<T, I>> entries;

    public TimedCache(Duration ttl) {
        this.ttl = ttl;
        this.entries = new ConcurrentHashMap<>();
    }

    public I getOrComputeAt(
            UUID id, Function<UUID, T> loader, BiPredicate<T, T> areSame, Function<T, I> mapper, Instant now) {
        if (entries.containsKey(id)) {
            var entry = entries.get(id);
            // Expiry is strict: with a 60 s ttl, a call exactly 60 s after storedAt still returns
            // the cached result, and a call 1 ms later reloads.
            if (now.isAfter(entry.storedAt().plus(ttl))) {
                T loaded = loader.apply(id);
                // Unchanged source keeps the previously mapped result
                if (areSame.test(entry.value(), loaded)) {
                    // Storing now restarts the ttl window, and storing loaded makes the newest
                    // source the value for the next comparison.
                    entries.put(id, new CacheEntry<>(now, loaded, entry.result()));
                    return entry.result();
                }
                var result = mapper.apply(loaded);
                entries.put(id, new CacheEntry<>(now, loaded, result));
                return result;
            } else {
                return entry.result();
            }
        } else {
            T loaded = loader.apply(id);
            var result = mapper.apply(loaded);
            entries.put(id, new CacheEntry<>(now, loaded, result));
            return result;
        }
    }

    /**
     * Uses the wall clock; getOrComputeAt takes an explicit instant so expiry can be driven by a
     * given time.
     */
    public I getOrCompute(UUID id, Function<UUID, T> loader, BiPredicate<T, T> areSame, Function<T, I> mapper) {
        return getOrComputeAt(id, loader, areSame, mapper, Instant.now());
    }

    record CacheEntry<T, I>(Instant storedAt, T value, I result) {}
}
