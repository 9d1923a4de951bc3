/*
 * Holds one stored extension: its file metadata, raw bytes, status, owner and audit data. toProto
 * maps it to the protobuf Extension message, with enum-like fields sent by wireName and ids and
 * times converted by the convert2 helpers. The getters return the record components unchanged.
 */
package com.lanvivio.store;

import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.convert2.TimestampConverter;

import lanvivio.v1.ExtensionOuterClass;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** Extension data with conversion to its protobuf form. */
public record ExtensionRecord(
    UUID id,
    String displayName,
    @Nullable String description,
    ProcessorKind extensionType,
    String filename,
    String mediaType,
    long fileSize,
    String fileHash,
    byte[] content,
    ExtensionStatus status,
    UUID ownerId,
    AuditInfo audit
) {

  /**
   * Builds the wire form of this record. The content bytes are not put into the message, so only
   * fileSize and fileHash describe the file. Ids pass through IdGenerator.toProtoId and audit times
   * through TimestampConverter.
   */
  public ExtensionOuterClass.Extension toProto() {
    // The builder is kept in a local, not built in one chain, so the optional description can be
    // added before build.
    ExtensionOuterClass.Extension.Builder builder = ExtensionOuterClass.Extension.newBuilder()
        .setExtensionId(IdGenerator.toProtoId(id))
        .setDisplayName(displayName)
        .setExtensionType(extensionType.wireName())
        .setFilename(filename)
        .setMediaType(mediaType)
        .setFileSize(fileSize)
        .setFileHash(fileHash)
        .setStatus(status.wireName())
        .setOwnerId(IdGenerator.toProtoId(ownerId))
        .setCreatedAt(TimestampConverter.toTimestamp(audit.getCreatedAt()))
        .setUpdatedAt(TimestampConverter.toTimestamp(audit.getUpdatedAt()))
        .setCreatedById(IdGenerator.toProtoId(audit.getCreatedById()))
        .setUpdatedById(IdGenerator.toProtoId(audit.getUpdatedById()));
    // Description is the only nullable component, and protobuf builder setters throw on null, so
    // it is set only when present; otherwise the message keeps the field's default.
    if (description != null) {
      builder.setDescription(description);
    }
    return builder.build();
  }

  public UUID getId() {
    return id;
  }

  public String getDisplayName() {
    return displayName;
  }

  public @Nullable String getDescription() {
    return description;
  }

  public ProcessorKind getExtensionType() {
    return extensionType;
  }

  public String getFilename() {
    return filename;
  }

  public String getMediaType() {
    return mediaType;
  }

  public long getFileSize() {
    return fileSize;
  }

  public String getFileHash() {
    return fileHash;
  }

  /**
   * Returns the same array the record holds, so a caller's writes to it change this record's
   * content.
   */
  public byte[] getContent() {
    return content;
  }

  public ExtensionStatus getStatus() {
    return status;
  }

  public UUID getOwnerId() {
    return ownerId;
  }

  public AuditInfo getAudit() {
    return audit;
  }
}
