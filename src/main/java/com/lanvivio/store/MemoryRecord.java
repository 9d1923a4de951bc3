/*
 * Holds one stored memory (identifiers, the original content bytes or an external reference,
 * content length and digest, metadata, chunking settings, two processing statuses, a page image
 * count and audit data) and converts it to the MemoryOuterClass.Memory protobuf message. The two
 * shorter constructors feed the canonical one and start page image processing as PENDING with a
 * count of zero. The nine-argument form computes length and digest from the content through
 * Digests instead of taking them from the caller. The nested ProcessingStatus enum converts
 * between its constants, protobuf values and database names by delegating each direction to
 * ProtoConverter.
 */
package com.lanvivio.store;

import com.google.protobuf.ByteString;
import com.google.protobuf.Struct;

import lanvivio.v1.BackgroundJob;
import lanvivio.v1.MemoryOuterClass;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

import com.lanvivio.convert.ProtoConverter;
import com.lanvivio.convert2.Digests;
import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.convert2.TimestampConverter;

public record MemoryRecord(
    UUID id,
    UUID spaceId,
    byte @Nullable [] originalContent,
    @Nullable Long originalContentLength,
    byte @Nullable [] originalContentSha256,
    @Nullable String originalContentRef,
    String contentType,
    @Nullable Struct metadata,
    @Nullable ChunkingStrategy chunkingConfig,
    ProcessingStatus processingStatus,
    ProcessingStatus pageImageStatus,
    int pageImageCount,
    AuditInfo timestamps) {
  /**
   * Used where page image processing is not tracked yet: pageImageStatus is fixed to PENDING and
   * pageImageCount to 0, while length and digest are passed through as given.
   */
  public MemoryRecord(
      UUID id,
      UUID spaceId,
      byte @Nullable [] originalContent,
      @Nullable Long originalContentLength,
      byte @Nullable [] originalContentSha256,
      @Nullable String originalContentRef,
      String contentType,
      @Nullable Struct metadata,
      @Nullable ChunkingStrategy chunkingConfig,
      ProcessingStatus processingStatus,
      AuditInfo timestamps) {
    this(
        id,
        spaceId,
        originalContent,
        originalContentLength,
        originalContentSha256,
        originalContentRef,
        contentType,
        metadata,
        chunkingConfig,
        processingStatus,
        ProcessingStatus.PENDING,
        0,
        timestamps);
  }

  public MemoryRecord(
      UUID id,
      UUID spaceId,
      byte @Nullable [] originalContent,
      @Nullable String originalContentRef,
      String contentType,
      @Nullable Struct metadata,
      @Nullable ChunkingStrategy chunkingConfig,
      ProcessingStatus processingStatus,
      AuditInfo timestamps) {
    // Length and digest are computed here from originalContent with Digests helpers, so this form
    // takes neither from the caller; the string argument is handed to digestOrNull unchanged.
    this(
        id,
        spaceId,
        originalContent,
        Digests.lengthOf(originalContent),
        Digests.digestOrNull(originalContent, "BCFIPS"),
        originalContentRef,
        contentType,
        metadata,
        chunkingConfig,
        processingStatus,
        ProcessingStatus.PENDING,
        0,
        timestamps);
  }

  /**
   * Shorthand for toProto with no processing history attached.
   */
  public MemoryOuterClass.Memory toProto(boolean includeContent) {
    return toProto(includeContent, null);
  }

  public MemoryOuterClass.Memory toProto(
      boolean includeContent, BackgroundJob.@Nullable ProcessingHistory processingHistory) {
    MemoryOuterClass.Memory.Builder builder =
        MemoryOuterClass.Memory.newBuilder()
            .setMemoryId(IdGenerator.toProtoId(id))
            .setSpaceId(IdGenerator.toProtoId(spaceId))
            .setContentType(contentType)
            .setProcessingStatus(processingStatus.toProto())
            .setPageImageStatus(pageImageStatus.toProto())
            .setPageImageCount(pageImageCount)
            .setCreatedAt(TimestampConverter.toProto(timestamps.getCreatedAt()))
            .setUpdatedAt(TimestampConverter.toProto(timestamps.getUpdatedAt()))
            .setCreatedById(IdGenerator.toProtoId(timestamps.getCreatedById()))
            .setUpdatedById(IdGenerator.toProtoId(timestamps.getUpdatedById()));

    // Content bytes are copied into the message only when they are both present and requested,
    // while length and digest below are set whenever known, so a message can describe content
    // without carrying it.
    if (originalContent != null && includeContent) {
      builder.setOriginalContent(ByteString.copyFrom(originalContent));
    }
    if (originalContentLength != null) {
      builder.setOriginalContentLength(originalContentLength);
    }
    if (originalContentSha256 != null) {
      builder.setOriginalContentSha256(ByteString.copyFrom(originalContentSha256));
    }
    // An empty reference is treated like null and leaves the field unset.
    if (originalContentRef != null && !originalContentRef.isEmpty()) {
      builder.setOriginalContentRef(originalContentRef);
    }
    if (metadata != null) {
      builder.setMetadata(metadata);
    }
    if (chunkingConfig != null) {
      builder.setChunkingConfig(chunkingConfig.toProto());
    }
    // History comes only from the caller; the record itself does not store any.
    if (processingHistory != null) {
      builder.setProcessingHistory(processingHistory);
    }

    return builder.build();
  }

  /** Convenience overload that does not include content by default. */
  public MemoryOuterClass.Memory toProto() {
    return toProto(false, null);
  }

  public UUID getId() {
    return id;
  }

  public UUID getSpaceId() {
    return spaceId;
  }

  public byte @Nullable [] getOriginalContent() {
    return originalContent;
  }

  public @Nullable Long getOriginalContentLength() {
    return originalContentLength;
  }

  public byte @Nullable [] getOriginalContentSha256() {
    return originalContentSha256;
  }

  public @Nullable String getOriginalContentRef() {
    return originalContentRef;
  }

  public String getContentType() {
    return contentType;
  }

  public @Nullable ChunkingStrategy getChunkingConfig() {
    return chunkingConfig;
  }

  public ProcessingStatus getProcessingStatus() {
    return processingStatus;
  }

  public ProcessingStatus getPageImageStatus() {
    return pageImageStatus;
  }

  public int getPageImageCount() {
    return pageImageCount;
  }

  public AuditInfo getTimestamps() {
    return timestamps;
  }

  /**
   * Shared by processingStatus and pageImageStatus.
   */
  public enum ProcessingStatus {
    UNSPECIFIED,
    PENDING,
    PROCESSING,
    COMPLETED,
    FAILED;

    /**
     * A null string maps to UNSPECIFIED; a non-null name is resolved by ProtoConverter to a
     * protobuf value and then mapped back to a constant.
     */
    public static ProcessingStatus fromString(@Nullable String value) {
      if (value == null) {
        return UNSPECIFIED;
      }
      return fromProto(ProtoConverter.processingStatusFromName(value));
    }

    /**
     * The database name is produced by going through the protobuf value, so it follows
     * ProtoConverter's naming rather than the Java constant name.
     */
    public String toDbName() {
      return ProtoConverter.processingStatusName(ProtoConverter.processingStatusToProto(this));
    }

    public static ProcessingStatus fromProto(MemoryOuterClass.ProcessingStatus proto) {
      return ProtoConverter.processingStatusFromProto(proto);
    }

    public MemoryOuterClass.ProcessingStatus toProto() {
      return ProtoConverter.processingStatusToProto(this);
    }
  }
}
