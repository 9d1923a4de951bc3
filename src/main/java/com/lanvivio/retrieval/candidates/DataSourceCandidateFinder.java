package com.lanvivio.retrieval.candidates;

import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.store.SpaceEmbedding;
import com.lanvivio.store.SpaceRecord;
import com.lanvivio.store.SpaceStore;

import lanvivio.v1.MemoryOuterClass;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import org.tinylog.Logger;

/**
 * {@link CandidateFinder} implementation backed by a {@link DataSource} and the {@link SpaceStore} methods.
 * It uses a new connection, skips invalid or missing spaces and aggregates embedder IDs
 * across all requested spaces.
 */
public final class DataSourceCandidateFinder implements CandidateFinder {
    private final DataSource dataSource;

    /**
     * Creates a new DataSourceCandidateFinder.
     *
     * @param dataSource the JDBC data source to use
     */
    public DataSourceCandidateFinder(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public List<UUID> embedderIds(MemoryOuterClass.RetrieveMemoryRequest spec) {
        // A LinkedHashSet keeps first-seen order and drops an embedder shared by several spaces,
        // which gives the de-duplicated, ordered list the interface promises.
        Set<UUID> embedderIds = new LinkedHashSet<>();

        // One connection serves every space lookup in the request, and try-with-resources closes
        // it on every exit, including the early return.
        try (Connection conn = dataSource.getConnection()) {
            // For each space in the request, find all embedders associated with that space
            for (MemoryOuterClass.RetrieveMemoryRequest.SpaceKey spaceKey : spec.getSpaceIdsList()) {
                // Parse the space ID
                var spaceIdResult = IdGenerator.parseUuid(spaceKey.getSpaceId());
                if (spaceIdResult.isError()) {
                    Logger.warn("Invalid space ID in request: {}", spaceIdResult.error().message());
                    continue;
                }

                UUID spaceId = spaceIdResult.value();
                var spaceResult = SpaceStore.loadSpace(conn, spaceId);
                if (spaceResult.isError()) {
                    Logger.warn("Error loading space {}: {}", spaceId, spaceResult.error().message());
                    continue;
                }

                // Skip if space not found
                if (spaceResult.value().isEmpty()) {
                    Logger.warn("Space not found: {}", spaceId);
                    continue;
                }

                // Add all embedders from this space
                SpaceRecord space = spaceResult.value().get();
                for (SpaceEmbedding se : space.getEmbedders()) {
                    embedderIds.add(se.embedderId());
                }
            }
        } catch (SQLException e) {
            Logger.error(e, "Database error while determining embedders for request");
            // A database failure returns an empty list, not a partial one, so callers cannot tell
            // it apart from a request with no usable spaces.
            return List.of();
        }

        return List.copyOf(embedderIds);
    }

    @Override
    public Map<EmbedderSpaceKey, Float> embedderWeights(MemoryOuterClass.RetrieveMemoryRequest spec) {
        // If one space appears in several SpaceKeys, the later SpaceKey's entries overwrite the
        // earlier ones for the same key.
        Map<EmbedderSpaceKey, Float> result = new HashMap<>();

        try (Connection conn = dataSource.getConnection()) {
            // For each space in the request, find all embedders and their default weights
            for (MemoryOuterClass.RetrieveMemoryRequest.SpaceKey spaceKey : spec.getSpaceIdsList()) {
                // Parse the space ID
                var spaceIdResult = IdGenerator.parseUuid(spaceKey.getSpaceId());
                if (spaceIdResult.isError()) {
                    continue;
                }

                UUID spaceId = spaceIdResult.value();
                var spaceResult = SpaceStore.loadSpace(conn, spaceId);
                // Bad IDs, load errors and missing spaces are skipped here without logging;
                // embedderIds logs the same cases.
                if (spaceResult.isError() || spaceResult.value().isEmpty()) {
                    continue;
                }

                // Map each embedder to its default retrieval weight
                SpaceRecord space = spaceResult.value().get();
                for (SpaceEmbedding se : space.getEmbedders()) {
                    EmbedderSpaceKey key = new EmbedderSpaceKey(se.embedderId(), spaceId);
                    // The default weight is cast to float to fit the map's value type.
                    result.put(key, (float) se.defaultRetrievalWeight());
                }

                // Apply any per-request weight overrides
                for (var weightOverride : spaceKey.getEmbedderWeightsList()) {
                    var embedderIdResult = IdGenerator.parseUuid(weightOverride.getEmbedderId());
                    if (embedderIdResult.isError()) {
                        continue;
                    }

                    UUID embedderId = embedderIdResult.value();
                    EmbedderSpaceKey key = new EmbedderSpaceKey(embedderId, spaceId);
                    result.put(key, weightOverride.getWeight());
                }
            }
        } catch (SQLException e) {
            Logger.error(e, "Database error while determining embedder weights for request");
            return Map.of();
        }

        return Map.copyOf(result);
    }
}
