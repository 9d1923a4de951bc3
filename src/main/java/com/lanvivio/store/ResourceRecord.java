package com.lanvivio.store;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvivio.vector.DenseFloat32Vector;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** A dense chunk pointer: its id, embedder, space, chunk, vector and metadata. */
public record ResourceRecord(
  UUID pointerId,
  UUID embedderId,
  UUID spaceId,
  UUID chunkId,
  DenseFloat32Vector vector,
  @Nullable JsonNode metadata,
  AuditInfo audit) {

  public ResourceRecord {
    // Copy so later changes to the caller's node do not leak in.
    if (metadata != null) {
      metadata = metadata.deepCopy();
    }
  }

  /**
   * Both with-methods go through the canonical constructor, so metadata is deep-copied again. All
   * other fields are shared with this record.
   */
  public ResourceRecord withVector(DenseFloat32Vector newVector) {
    return new ResourceRecord(pointerId, embedderId, spaceId, chunkId, newVector, metadata, audit);
  }

  /**
   * A null newMetadata is accepted and stays null, because the constructor copies only non-null
   * nodes.
   */
  public ResourceRecord withMetadata(JsonNode newMetadata) {
    return new ResourceRecord(pointerId, embedderId, spaceId, chunkId, vector, newMetadata, audit);
  }

  // Getters
  public UUID getPointerId() { return pointerId; }
  public UUID getEmbedderId() { return embedderId; }
  public UUID getSpaceId() { return spaceId; }
  public UUID getChunkId() { return chunkId; }
  public DenseFloat32Vector getVector() { return vector; }
  public AuditInfo getAudit() { return audit; }
}
