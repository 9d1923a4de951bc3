/*
 * Holds one rendered page image of a memory with its size, digest and audit data, and maps it to
 * two protobuf messages. The first carries page metadata without the bytes, and the second is a
 * content response that includes them. The shorter constructor derives the length and digest from
 * the content, so callers pass only the bytes.
 */
package com.lanvivio.store;

import com.lanvivio.convert2.Digests;
import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.convert2.TimestampConverter;
import com.google.protobuf.ByteString;

import lanvivio.v1.MemoryOuterClass;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

public record PageImage(
    UUID id,
    UUID memoryId,
    int pageIndex,
    int dpi,
    String contentType,
    byte @Nullable [] imageContent,
    @Nullable Long imageContentLength,
    byte @Nullable [] imageContentSha256,
    AuditInfo auditInfo) {
  public PageImage(
      UUID id,
      UUID memoryId,
      int pageIndex,
      int dpi,
      String contentType,
      byte @Nullable [] imageContent,
      AuditInfo auditInfo) {
    // Length and digest are computed here through Digests helpers, the digest with a fixed
    // provider name. Built this way, they stay consistent with imageContent.
    this(
        id,
        memoryId,
        pageIndex,
        dpi,
        contentType,
        imageContent,
        Digests.lengthOf(imageContent),
        Digests.digestOrNull(imageContent, "BCFIPS"),
        auditInfo);
  }

  public MemoryOuterClass.MemoryPageImage toPageImageProto() {
    var builder =
        MemoryOuterClass.MemoryPageImage.newBuilder()
            .setMemoryId(IdGenerator.toProtoId(memoryId))
            .setPageIndex(pageIndex)
            .setDpi(dpi)
            .setContentType(contentType)
            .setCreatedAt(TimestampConverter.toProtoTimestamp(auditInfo.getCreatedAt()))
            .setUpdatedAt(TimestampConverter.toProtoTimestamp(auditInfo.getUpdatedAt()))
            .setCreatedById(IdGenerator.toProtoId(auditInfo.getCreatedById()))
            .setUpdatedById(IdGenerator.toProtoId(auditInfo.getUpdatedById()));
    // Optional fields are set only when present, leaving the proto defaults otherwise. The image
    // bytes themselves are never put into this message.
    if (imageContentLength != null) {
      builder.setImageContentLength(imageContentLength);
    }
    if (imageContentSha256 != null) {
      builder.setImageContentSha256(ByteString.copyFrom(imageContentSha256));
    }
    return builder.build();
  }

  public MemoryOuterClass.GetMemoryPageImageContentResponse toContentResponseProto() {
    var builder =
        MemoryOuterClass.GetMemoryPageImageContentResponse.newBuilder()
            .setMemoryId(IdGenerator.toProtoId(memoryId))
            .setPageIndex(pageIndex)
            .setDpi(dpi)
            .setContentType(contentType);
    // ByteString.copyFrom copies the array, so later changes to this record's array do not reach
    // the built message.
    if (imageContent != null) {
      builder.setImageContent(ByteString.copyFrom(imageContent));
    }
    if (imageContentLength != null) {
      builder.setImageContentLength(imageContentLength);
    }
    if (imageContentSha256 != null) {
      builder.setImageContentSha256(ByteString.copyFrom(imageContentSha256));
    }
    return builder.build();
  }

  /**
   * Package-level helper that forwards to Digests.sha256 with a caller-chosen provider name.
   */
  static byte[] digest(byte[] data, String p) {
    return Digests.sha256(data, p);
  }
}
