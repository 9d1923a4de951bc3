package com.lanvivio.store;

import lanvivio.v1.SpaceOuterClass;

import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.convert2.TimestampConverter;

import java.util.UUID;

/**
 * Associates a space with a specific embedder.
 *
 * <p>Describes the relationship between a space and an embedder, including
 * default retrieval weighting and audit metadata.</p>
 */
public record SpaceEmbedding(
      UUID spaceId,
      UUID embedderId,
      double defaultRetrievalWeight,
      AuditInfo audit
) {
  /**
   * Convert this POJO to a protobuf {@link SpaceOuterClass.SpaceEmbedder} message.
   *
   * @return protobuf `SpaceEmbedder`
   */
  public SpaceOuterClass.SpaceEmbedder toProto() {
    // Every audit field is read from audit, so this call fails when audit is null. The retrieval
    // weight is copied as given, with no range check here.
    return SpaceOuterClass.SpaceEmbedder.newBuilder()
          .setSpaceId(IdGenerator.toProtoId(spaceId))
          .setEmbedderId(IdGenerator.toProtoId(embedderId))
          .setDefaultRetrievalWeight(defaultRetrievalWeight)
          .setCreatedAt(TimestampConverter.toProtoTimestamp(audit.getCreatedAt()))
          .setUpdatedAt(TimestampConverter.toProtoTimestamp(audit.getUpdatedAt()))
          .setCreatedById(IdGenerator.toProtoId(audit.getCreatedById()))
          .setUpdatedById(IdGenerator.toProtoId(audit.getUpdatedById()))
          .build();
  }

  public UUID getEmbedderId() {
    return embedderId;
  }
}
