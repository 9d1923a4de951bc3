/*
 * Immutable record of two Instants and two UUIDs for creation and last update, whose get methods
 * return each component as stored.
 */
package com.lanvivio.store;

import java.time.Instant;
import java.util.UUID;

public record AuditInfo(
    Instant createdAt,
    Instant updatedAt,
    UUID createdById,
    UUID updatedById
) {
  public Instant getCreatedAt() {
    return createdAt;
  }

  public Instant getUpdatedAt() {
    return updatedAt;
  }

  public UUID getCreatedById() {
    return createdById;
  }

  public UUID getUpdatedById() {
    return updatedById;
  }
}
