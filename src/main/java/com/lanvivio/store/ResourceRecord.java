package com.lanvivio.store;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvivio.vector.DenseFloat32Vector;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** Generic resource record. */
public record ResourceRecord(
  UUID tenantId,
  UUID projectId,
  UUID ownerId,
  UUID targetId,
  DenseFloat32Vector providerSettings,
  @Nullable JsonNode options,
  AuditInfo audit) {

  public ResourceRecord {
    // Copy so later changes to the caller's node do not leak in.
    if (options != null) {
      options = options.deepCopy();
    }
  }

  /**
   * Both with-methods go through the canonical constructor, so options is deep-copied again. All
   * other fields are shared with this record.
   */
  public ResourceRecord withProviderSettings(DenseFloat32Vector newSettings) {
    return new ResourceRecord(tenantId, projectId, ownerId, targetId, newSettings, options, audit);
  }

  /**
   * A null newOptions is accepted and stays null, because the constructor copies only non-null
   * nodes.
   */
  public ResourceRecord withOptions(JsonNode newOptions) {
    return new ResourceRecord(tenantId, projectId, ownerId, targetId, providerSettings, newOptions, audit);
  }

  // Getters
  public UUID getTenantId() { return tenantId; }
  public UUID getProjectId() { return projectId; }
  public UUID getOwnerId() { return ownerId; }
  public UUID getTargetId() { return targetId; }
  public DenseFloat32Vector getProviderSettings() { return providerSettings; }
  public AuditInfo getAudit() { return audit; }
}
