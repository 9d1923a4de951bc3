package com.lanvivio.retrieval.candidates;

import lanvivio.v1.MemoryOuterClass;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * SPI for determining which embedders should be searched for a {@code RetrieveMemoryRequest}, and with
 * which retrieval weights.
 *
 * <p>The weights are derived from the Spaces referenced by the request: each {@code SpaceKey} points at a
 * Space whose per-embedder weight is used unless the {@code SpaceKey} carries an explicit embedder weight.</p>
 */
public interface CandidateFinder {

    /**
     * Returns the embedder IDs that should be searched for the given retrieval request.
     *
     * @param spec the retrieval request
     * @return de-duplicated list of embedder identifiers, in the order they were found
     */
    List<UUID> embedderIds(MemoryOuterClass.RetrieveMemoryRequest spec);

    /**
     * Returns per-(embedder, space) retrieval weights for the embedders of the Spaces in the request.
     *
     * <p>Each entry's weight is the embedder's weight on the owning Space; explicit embedder weights given
     * in the request's {@code SpaceKey} replace it.</p>
     *
     * @param spec the retrieval request
     * @return map keyed by {@link EmbedderSpaceKey}
     */
    Map<EmbedderSpaceKey, Float> embedderWeights(MemoryOuterClass.RetrieveMemoryRequest spec);

    /**
     * Composite key identifying a single (embedder, space) pairing in a retrieval request.
     *
     * @param embedderId registered embedder identifier
     * @param spaceId    owning Space identifier
     */
    record EmbedderSpaceKey(UUID embedderId, UUID spaceId) {}
}
