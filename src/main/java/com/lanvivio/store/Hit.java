/*
 * Holds one sparse chunk pointer, made up of its ids, a sparse vector, an optional JSON payload
 * and audit data. The compact constructor deep-copies any payload, so later changes to the
 * caller's node do not reach the Hit. Each with method builds a new Hit that replaces one field
 * and keeps the rest. Because these methods go through the same constructor, the payload is copied
 * again every time.
 */
package com.lanvivio.store;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvivio.vector.SparseFloat32Vector;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Represents a single sparse chunk pointer.
 *
 * <p>Includes the chunk vector, an optional payload (deep-copied on
 * construction), and audit information.
 */
public record Hit(
        UUID pointerId,
        UUID embedderId,
        UUID spaceId,
        UUID chunkId,
        SparseFloat32Vector vector,
        @Nullable JsonNode payload,
        AuditInfo audit) {

    public Hit {
        if (payload != null) {
            payload = payload.deepCopy();
        }
    }

    public Hit withVector(SparseFloat32Vector newVector) {
        return new Hit(pointerId, embedderId, spaceId, chunkId,
                newVector, payload, audit);
    }

    public Hit withPayload(JsonNode newPayload) {
        return new Hit(pointerId, embedderId, spaceId, chunkId,
                vector, newPayload, audit);
    }

    /**
     * How the dimensions are cut is left to the vector's truncate method; the ids, payload and
     * audit carry over unchanged.
     */
    public Hit withTruncatedVector(int newActiveDimensions) {
        var truncated = vector.truncate(newActiveDimensions);
        return new Hit(pointerId, embedderId, spaceId, chunkId,
                truncated, payload, audit);
    }

    public UUID getPointerId() {
        return pointerId;
    }

    public UUID getEmbedderId() {
        return embedderId;
    }

    public UUID getSpaceId() {
        return spaceId;
    }

    public UUID getChunkId() {
        return chunkId;
    }

    public SparseFloat32Vector getVector() {
        return vector;
    }

    @Nullable
    public JsonNode getPayload() {
        return payload;
    }

    public AuditInfo getAudit() {
        return audit;
    }
}
