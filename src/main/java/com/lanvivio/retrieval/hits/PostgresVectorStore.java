/*
 * Implements VectorStore over a JDBC DataSource, borrowing one connection per call and delegating
 * the SQL to DenseChunkPointers for dense vectors and SparseChunkStore for sparse ones, always
 * with inner-product scoring. search runs a top-K query for one embedder across the given spaces.
 * scoreAll splits per-embedder query vectors into dense and sparse groups, scores the requested
 * chunks with at most one call per group, and merges both into one map keyed by chunk and
 * embedder. Store-level failure results are logged or dropped, while SQL errors become unchecked
 * RuntimeExceptions.
 */
package com.lanvivio.retrieval.hits;

import com.lanvivio.store.DenseChunkPointers;
import com.lanvivio.store.DistanceMetric;
import com.lanvivio.store.HnswScanOptions;
import com.lanvivio.store.SparseChunkStore;
import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.Float32Vector;
import com.lanvivio.vector.SparseFloat32Vector;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.tinylog.Logger;

public final class PostgresVectorStore implements VectorStore {

    /**
     * This is the only state; each method opens and closes its own connection from it, so no
     * connection is held between calls.
     */
    private final DataSource dataSource;

    public PostgresVectorStore(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public List<SearchHit> search(
            UUID embedderId,
            Float32Vector queryVector,
            List<SpaceFilter> spaceFilters,
            int topK,
            HnswScanOptions scanOptions)
            throws Exception {
        Logger.debug(
                "PostgresVectorStore.search() Starting vector search (embedderId={}, spaces={}, topK={})",
                embedderId,
                spaceFilters.size(),
                topK);

        // Try-with-resources closes the connection on every path, including the
        // IllegalArgumentException for an unsupported vector type. A failure in getConnection
        // itself is caught below as an SQLException.
        try (var conn = dataSource.getConnection()) {
            final var hits = new ArrayList<SearchHit>();

            if (queryVector instanceof DenseFloat32Vector dq) {
                Logger.debug("PostgresVectorStore.search() Searching dense vectors for embedder {}", embedderId);
                long searchStart = System.currentTimeMillis();

                // The dense path takes scanOptions as tuning and topK as its limit. Each result
                // carries a pointer whose chunk, space and embedder ids are copied into the
                // SearchHit along with its score.
                var denseResult =
                DenseChunkPointers.vectorSearchWithSpacesAndTuning(
                    conn, dq, embedderId, spaceFilters, DistanceMetric.INNER_PRODUCT, scanOptions, topK);

                long searchTime = System.currentTimeMillis() - searchStart;
                if (denseResult.isOk()) {
                Logger.debug("PostgresVectorStore.search() Dense vector search completed in {}ms, found {} results", searchTime, denseResult.value().size());
                for (var st : denseResult.value()) {
                hits.add(
                    new SearchHit(
                        st.getPointer().chunkId(), st.getPointer().spaceId(), st.getPointer().embedderId(), st.getScore()));
                }
                } else {
                    // A failed store result is only logged, so the method returns an empty list
                    // instead of throwing; callers cannot tell this apart from a search that
                    // matched nothing.
                    Logger.warn("PostgresVectorStore.search() Dense vector search failed after {}ms: {}", searchTime, denseResult.error().message());
                }
            } else if (queryVector instanceof SparseFloat32Vector sq) {
                Logger.debug("PostgresVectorStore.search() Searching sparse vectors for embedder {}", embedderId);
                long searchStart = System.currentTimeMillis();

                var sparseResult =
                SparseChunkStore.vectorSearchWithSpaces(
                    conn, sq, embedderId, spaceFilters, DistanceMetric.INNER_PRODUCT, scanOptions, topK);

                long searchTime = System.currentTimeMillis() - searchStart;
                if (sparseResult.isOk()) {
                Logger.debug("PostgresVectorStore.search() Sparse vector search completed in {}ms, found {} results", searchTime, sparseResult.value().size());
                for (var sh : sparseResult.value()) {
                hits.add(
                    new SearchHit(
                        sh.getHit().chunkId(),
                        sh.getHit().spaceId(),
                        sh.getHit().embedderId(),
                        sh.getScore()));
                }
                } else {
                    Logger.warn("PostgresVectorStore.search() Sparse vector search failed after {}ms: {}", searchTime, sparseResult.error().message());
                }
            } else {
                // Any Float32Vector that is neither dense nor sparse is refused. This exception is
                // not an SQLException, so it reaches the caller unwrapped.
                throw new IllegalArgumentException("Unsupported vector type: " + queryVector.getClass());
            }

            Logger.debug("PostgresVectorStore.search() Returning {} total hits", hits.size());
            return hits;
        } catch (SQLException e) {
            Logger.error(e, "PostgresVectorStore.search() Database error during vector search");
            throw new RuntimeException("Database error during vector search", e);
        }
    }

    /**
     * Chunks are scored only if attached to one of allowedSpaceIds, which is passed unchanged to
     * both store calls.
     */
    @Override
    public Map<VectorStore.ScoreKey, Double> scoreAll(
            Map<UUID, Float32Vector> queryVectorsByEmbedder,
            Map<UUID, Collection<UUID>> chunkIdsByEmbedder,
            Collection<UUID> allowedSpaceIds)
            throws Exception {

        // Returns before borrowing a connection when there is nothing to score. An empty
        // queryVectorsByEmbedder is not checked here, but it leaves both groups empty and yields
        // an empty result.
        if (chunkIdsByEmbedder.isEmpty() || allowedSpaceIds.isEmpty()) {
            return Map.of();
        }

        try (var conn = dataSource.getConnection()) {
            // Separate dense and sparse chunk scoring
            final var denseQueryVectorsByEmbedder = new HashMap<UUID, DenseFloat32Vector>();
            final var denseChunkIdsByEmbedder = new HashMap<UUID, Collection<UUID>>();
            final var sparseQueryVectorsByEmbedder = new HashMap<UUID, SparseFloat32Vector>();
            final var sparseChunkIdsByEmbedder = new HashMap<UUID, Collection<UUID>>();
            
            // Only embedders with both a query vector and a non-empty chunk list are scored.
            // Example: with A dense and chunks c1 and c2, B sparse with no chunks, and C with
            // chunks but no query vector, only A lands in the dense group, so the sparse call is
            // skipped. Vectors of other types are skipped silently.
            for (var entry : queryVectorsByEmbedder.entrySet()) {
                final var embedderId = entry.getKey();
                final var queryVector = entry.getValue();
                final var chunkIds = chunkIdsByEmbedder.get(embedderId);
                
                if (chunkIds != null && !chunkIds.isEmpty()) {
                    if (queryVector instanceof DenseFloat32Vector dq) {
                        denseQueryVectorsByEmbedder.put(embedderId, dq);
                        denseChunkIdsByEmbedder.put(embedderId, chunkIds);
                    } else if (queryVector instanceof SparseFloat32Vector sq) {
                        sparseQueryVectorsByEmbedder.put(embedderId, sq);
                        sparseChunkIdsByEmbedder.put(embedderId, chunkIds);
                    }
                }
            }
            
            final var allScores = new HashMap<VectorStore.ScoreKey, Double>();
            
            // Score dense chunks if any
            if (!denseChunkIdsByEmbedder.isEmpty()) {
                var denseResult =
                    DenseChunkPointers.scoreChunks(
                        conn, 
                        denseQueryVectorsByEmbedder, 
                        denseChunkIdsByEmbedder, 
                        allowedSpaceIds, 
                        DistanceMetric.INNER_PRODUCT);
                
                // As in search, a failed result is ignored here, which leaves those embedders
                // without scores rather than raising an error.
                if (denseResult.isOk()) {
                    for (var entry : denseResult.value().entrySet()) {
                        // Convert DenseChunkPointers.ChunkKey to VectorStore.ScoreKey
                        allScores.put(
                            new VectorStore.ScoreKey(entry.getKey().chunkId(), entry.getKey().embedderId()),
                            entry.getValue());
                    }
                }
            }
            
            // Score sparse chunks if any
            if (!sparseChunkIdsByEmbedder.isEmpty()) {
                var sparseResult =
                    SparseChunkStore.scoreChunks(
                        conn, 
                        sparseQueryVectorsByEmbedder, 
                        sparseChunkIdsByEmbedder, 
                        allowedSpaceIds, 
                        DistanceMetric.INNER_PRODUCT);
                
                if (sparseResult.isOk()) {
                    for (var entry : sparseResult.value().entrySet()) {
                        // Convert SparseChunkStore.SparseScoreKey to VectorStore.ScoreKey
                        allScores.put(
                            new VectorStore.ScoreKey(entry.getKey().chunkId(), entry.getKey().embedderId()),
                            entry.getValue());
                    }
                }
            }
            
            // Map.copyOf returns an unmodifiable copy and would throw NullPointerException if a
            // store returned a null key or value.
            return Map.copyOf(allScores);
        } catch (SQLException e) {
            throw new RuntimeException("Database error during bulk chunk scoring", e);
        }
    }
}
