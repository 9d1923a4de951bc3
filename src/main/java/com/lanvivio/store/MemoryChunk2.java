/*
 * Holds one stored chunk of a memory's text and converts it into the MemoryChunk proto. The
 * canonical constructor carries optional metadata and the shorter one passes null for it; pairs of
 * getters under different names return the same components. toProto always copies the ids, text
 * and audit fields, and the nullable fields only when they are present.
 */
package com.lanvivio.store;

import com.google.protobuf.Struct;
import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.convert2.TimestampConverter;

import lanvivio.v1.MemoryOuterClass;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * One chunk of a memory's text: a row of lanvivio.memory_chunk. Offsets are character positions
 * in the extracted text; the chunk index is the position in the splitter output.
 */
public record MemoryChunk2(
    UUID chunkId,
    UUID memoryId,
    @Nullable Integer chunkIndex,
    String text,
    MemoryRecord.@Nullable ProcessingStatus vectorStatus,
    @Nullable Integer startOffset,
    @Nullable Integer endOffset,
    @Nullable Struct metadata,
    AuditInfo audit
) {
  /** A chunk without metadata. */
  public MemoryChunk2(
      UUID chunkId,
      UUID memoryId,
      @Nullable Integer chunkIndex,
      String text,
      MemoryRecord.@Nullable ProcessingStatus vectorStatus,
      @Nullable Integer startOffset,
      @Nullable Integer endOffset,
      AuditInfo audit) {
    // Delegates with null metadata, so toProto leaves the metadata field unset for chunks built
    // this way.
    this(chunkId, memoryId, chunkIndex, text, vectorStatus, startOffset, endOffset, null, audit);
  }

  /** The key chunks are looked up by in result sets: the chunk id. */
  public UUID chunkKey() { return chunkId; }

  public UUID getId() { return chunkId; }
  public UUID getMemoryId() { return memoryId; }
  public @Nullable Integer getChunkIndex() { return chunkIndex; }
  /**
   * Same value as getChunkIndex; likewise getChunkText returns text and getStatus returns
   * vectorStatus, so either name may be used.
   */
  public @Nullable Integer getChunkSequenceNumber() { return chunkIndex; }
  public String getText() { return text; }
  public String getChunkText() { return text; }
  public MemoryRecord.@Nullable ProcessingStatus getStatus() { return vectorStatus; }
  public MemoryRecord.@Nullable ProcessingStatus getVectorStatus() { return vectorStatus; }
  public @Nullable Integer getStartOffset() { return startOffset; }
  public @Nullable Integer getEndOffset() { return endOffset; }
  public @Nullable Struct getMetadata() { return metadata; }
  public AuditInfo getAudit() { return audit; }

  /**
   * Absent values (index, status, offsets, metadata) leave their proto fields unset.
   */
  public MemoryOuterClass.MemoryChunk toProto() {
    // The ids, text and the four audit values are set without any check, unlike the optional
    // fields below.
    MemoryOuterClass.MemoryChunk.Builder builder = MemoryOuterClass.MemoryChunk.newBuilder()
        .setChunkId(IdGenerator.toProtoId(chunkId))
        .setMemoryId(IdGenerator.toProtoId(memoryId))
        .setChunkText(text)
        .setCreatedAt(TimestampConverter.toProtoTimestamp(audit.getCreatedAt()))
        .setUpdatedAt(TimestampConverter.toProtoTimestamp(audit.getUpdatedAt()))
        .setCreatedById(IdGenerator.toProtoId(audit.getCreatedById()))
        .setUpdatedById(IdGenerator.toProtoId(audit.getUpdatedById()));
    // Each optional value is checked before its setter, because unboxing a null Integer for an int
    // setter would throw NullPointerException; an absent value leaves its field unset.
    if (chunkIndex != null) {
      builder.setChunkSequenceNumber(chunkIndex);
    }
    if (vectorStatus != null) {
      builder.setVectorStatus(vectorStatus.toProto());
    }
    if (startOffset != null) {
      builder.setStartOffset(startOffset);
    }
    if (endOffset != null) {
      builder.setEndOffset(endOffset);
    }
    if (metadata != null) {
      builder.setMetadata(metadata);
    }
    return builder.build();
  }
}
