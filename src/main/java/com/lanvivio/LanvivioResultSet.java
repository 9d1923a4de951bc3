/*
 * Joins search hits to their stored chunks and optional memories, then exposes the joined hits
 * read-only. The main constructor indexes the chunks by chunk key, looks each SearchHit's chunkId
 * up in that index and in the memory map, and drops hits with no chunk. The kept hits stay in
 * input order in an unmodifiable list. Sorting, filtering, grouping, best and limit all read that
 * list and never change it. A lower score counts as better: best() takes the minimum and
 * filterByMaxScore keeps scores at or below the bound.
 */
package com.lanvivio;

import com.lanvivio.retrieval.hits.SearchHit;
import com.lanvivio.store.MemoryChunk2;

import lanvivio.v1.MemoryOuterClass;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

public class LanvivioResultSet implements Iterable<LanvivioResultSet.ResultHit> {


    private final UUID resultId;

    /**
     * Unmodifiable, in SearchHit order; holds only hits whose chunk was found, so it can be
     * shorter than the input.
     */
    private final List<ResultHit> hits;
    /**
     * Keyed by chunkKey; if two chunks share a key, the later one in memoryChunks wins because
     * HashMap.put overwrites.
     */
    private final Map<UUID, MemoryChunk2> chunksById;
    private final int size;


    public LanvivioResultSet(final UUID resultId,
                            final List<SearchHit> chunkHitSearches,
                            final Map<UUID, MemoryOuterClass.Memory> chunkIdToMemoryMap,
                            final List<MemoryChunk2> memoryChunks
    ) {

        Objects.requireNonNull(resultId, "id cannot be null");
        Objects.requireNonNull(chunkHitSearches, "chunkHits cannot be null");
        Objects.requireNonNull(chunkIdToMemoryMap, "chunkIdToMemoryMap cannot be null");
        Objects.requireNonNull(memoryChunks, "memoryChunks cannot be null");
        Objects.requireNonNull(memoryChunks, "warnings cannot be null");

        this.resultId = resultId;
        this.chunksById = memoryChunks.stream()
                .collect(
                        HashMap::new,
                        (map, chunk) -> map.put(chunk.chunkKey(), chunk),
                        HashMap::putAll
                );

        final List<ResultHit> resultHits = new ArrayList<>();
        for (SearchHit searchHit : chunkHitSearches) {

            // A SearchHit's chunkId is matched against chunkKey, the key chunksById is built with.
            MemoryChunk2 chunk = chunksById.get(searchHit.chunkId());


            // May be null when the map has no entry; ResultHit marks memory as @Nullable for this
            // reason.
            MemoryOuterClass.Memory memory = chunkIdToMemoryMap.get(searchHit.chunkId());

            // A hit whose chunk is missing is logged and skipped rather than failing construction.
            if (chunk != null) {
                // memoryId is taken from the chunk, not from the memory, so it is set even when
                // memory is null.
                resultHits.add(new ResultHit(
                        chunk,
                        memory,
                        searchHit.score(),
                        chunk.memoryId(),
                        searchHit.chunkId()
                ));
            } else {
                Logger.warn("No MemoryChunk found for ChunkHit with chunkId: {}", searchHit.chunkId());
            }
        }

        this.hits = List.copyOf(resultHits);
        this.size = this.hits.size();

        Logger.debug("Created LanvivioResultSet with {} results from {} chunk hits",
                size, chunkHitSearches.size());
    }


    public UUID getId() {
        return resultId;
    }


    /**
     * Creates a set with no hits: size is 0 and every view is empty.
     */
    public LanvivioResultSet(final UUID resultId) {
        this.resultId = resultId;
        this.hits = List.of();
        this.chunksById = Map.of();
        this.size = 0;
    }

    @Override
    public Iterator<ResultHit> iterator() {
        return hits.iterator();
    }

    public Stream<ResultHit> stream() {
        return hits.stream();
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to size-1.
     */
    public ResultHit get(final int index) {
        return hits.get(index);
    }


    public List<ResultHit> getHits() {
        return hits;
    }


    /**
     * Returns a new list and leaves hits in search order; the sort is stable, so hits that compare
     * equal keep their relative order.
     */
    public List<ResultHit> sortedBy(Comparator<ResultHit> comparator) {
        Objects.requireNonNull(comparator, "comparator cannot be null");
        return hits.stream().sorted(comparator).toList();
    }


    /**
     * The bound is inclusive: with maxScore 0.5, scores of 0.3 and 0.5 are kept and 0.7 is
     * dropped.
     */
    public List<ResultHit> filterByMaxScore(double maxScore) {
        return hits.stream()
                .filter(h -> h.score() <= maxScore)
                .toList();
    }


    /**
     * Groups by the chunk's memoryId. For hits built here this is the same value as the memoryId
     * component that groupByMemoryId uses.
     */
    public Map<UUID, List<ResultHit>> groupByMemory() {
        return hits.stream()
                .collect(java.util.stream.Collectors.groupingBy(h -> h.chunk().memoryId()));
    }

    /**
     * Collects every hit on the same chunk into one list, keeping search order inside each list.
     */
    public Map<UUID, List<ResultHit>> groupByChunk() {
        return hits.stream()
                .collect(java.util.stream.Collectors.groupingBy(ResultHit::chunkId));
    }

    public Map<UUID, List<ResultHit>> groupByMemoryId() {
        return hits.stream()
                .collect(java.util.stream.Collectors.groupingBy(ResultHit::memoryId));
    }


    /**
     * Empty when there are no hits; when scores tie, the first hit in search order is returned.
     */
    public Optional<ResultHit> best() {
        return hits.stream().min(Comparator.comparingDouble(ResultHit::score));
    }


    /**
     * With 5 hits, limit(3) gives a view of the first three, limit(10) gives the whole list, and
     * limit(0) or a negative value gives an empty list.
     */
    public List<ResultHit> limit(int maxResults) {
        if (maxResults <= 0) return List.of();
        if (maxResults >= size) return hits;
        return hits.subList(0, maxResults);
    }

    @Override
    public String toString() {
        // Prints at most three hits; with 5 hits the first three are shown, followed by "... (+2
        // more)".
        return String.format("LanvivioResultSet{size=%d, results=%s}",
                size,
                hits.size() <= 3 ? hits :
                        hits.subList(0, 3) + "... (+" + (hits.size() - 3) + " more)");
    }

    /**
     * Holds one joined hit. memory may be null, while the get accessors read text, index, memory
     * id and key from the chunk.
     */
    public record ResultHit(
            MemoryChunk2 chunk,
            MemoryOuterClass.@Nullable Memory memory,
            double score,
            UUID memoryId,
            UUID chunkId
    ) {
        public double getScore() {
            return score;
        }

        public @Nullable String getText() {
            return chunk.text();
        }

        public @Nullable Integer getChunkIndex() {
            return chunk.chunkIndex();
        }

        public UUID getChunkMemoryId() {
            return chunk.memoryId();
        }

        public UUID getChunkKey() {
            return chunk.chunkKey();
        }

        /**
         * Copies every component except score into a new hit, because records are immutable.
         */
        public static ResultHit withScore(ResultHit original, double newScore) {
            return new ResultHit(
                    original.chunk(),
                    original.memory(),
                    newScore,
                    original.memoryId(),
                    original.chunkId()
            );
        }
    }
}
