/*
 * Immutable user row that converts itself to the User protobuf message.
 */
package com.lanvivio.store;

import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.convert2.TimestampConverter;

import lanvivio.v1.UserOuterClass;

import java.time.Instant;
import java.util.UUID;

public record UserRecord(
    UUID userId,
    String username,
    String email,
    String displayName,
    Instant createdAt,
    Instant updatedAt) {
  public UserOuterClass.User toProto() {
    // Null username and display name become empty strings, because protobuf setters reject null;
    // email is passed unchanged. The ID and timestamps go through the shared converters.
    return UserOuterClass.User.newBuilder()
        .setUserId(IdGenerator.toProtoId(userId))
        .setEmail(email)
        .setUsername(username != null ? username : "")
        .setDisplayName(displayName != null ? displayName : "")
        .setCreatedAt(TimestampConverter.toProtoTimestamp(createdAt))
        .setUpdatedAt(TimestampConverter.toProtoTimestamp(updatedAt))
        .build();
  }
}
