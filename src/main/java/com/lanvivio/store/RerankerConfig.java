/*
 * Holds an immutable description of a reranking model endpoint, and toProto builds the Reranker
 * protobuf message from it. Ids, the provider type and the four AuditInfo values are always
 * converted and written. Each nullable component is added only when non-null. Unlike the embedder
 * record, it carries no dimensionality, distribution type or sequence length.
 */
package com.lanvivio.store;

import com.lanvivio.convert.ProtoConverter;
import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.convert2.TimestampConverter;

import lanvivio.v1.Credentials;
import lanvivio.v1.RerankerOuterClass;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** RerankerConfig entity */
public record RerankerConfig(
  UUID id,
  String displayName,
  @Nullable String description,
  ProviderType2 providerType,
  String endpointUrl,
  String apiPath,
  String modelIdentifier,
  @Nullable List<MediaType2> supportedModalities,
  Credentials.@Nullable EndpointAuthentication credentials,
  @Nullable Map<String, String> labels,
  @Nullable String version,
  @Nullable String monitoringEndpoint,
  UUID ownerId,
  AuditInfo audit) {

  /**
   * Required strings must be non-null, because generated protobuf setters reject null with
   * NullPointerException. audit's getters are called without a null check, so audit must be
   * present as well.
   */
  public RerankerOuterClass.Reranker toProto() {
    var builder = RerankerOuterClass.Reranker.newBuilder()
      .setRerankerId(IdGenerator.toProtoId(id))
      .setDisplayName(displayName)
      .setProviderType(ProtoConverter.providerKindToProto(providerType))
      .setEndpointUrl(endpointUrl)
      .setApiPath(apiPath)
      .setModelIdentifier(modelIdentifier)
      .setOwnerId(IdGenerator.toProtoId(ownerId))
      .setCreatedAt(TimestampConverter.toProtoTimestamp(audit.getCreatedAt()))
      .setUpdatedAt(TimestampConverter.toProtoTimestamp(audit.getUpdatedAt()))
      .setCreatedById(IdGenerator.toProtoId(audit.getCreatedById()))
      .setUpdatedById(IdGenerator.toProtoId(audit.getUpdatedById()));
    if (description != null) {
      builder.setDescription(description);
    }
    // A null or empty list produces no modalities; otherwise entries are converted one by one and
    // keep their order.
    if (supportedModalities != null && !supportedModalities.isEmpty()) {
      supportedModalities.forEach(modality -> builder.addSupportedModalities(ProtoConverter.modalityToProto(modality)));
    }
    if (credentials != null) {
      builder.setCredentials(credentials);
    }
    // putAllLabels merges every entry into the proto's map, so a null map and an empty map give
    // the same result.
    if (labels != null) {
      builder.putAllLabels(labels);
    }
    if (version != null) {
      builder.setVersion(version);
    }
    if (monitoringEndpoint != null) {
      builder.setMonitoringEndpoint(monitoringEndpoint);
    }
    return builder.build();
  }

  // Getters
  public UUID getId() { return id; }
  /**
   * These getters return the stored components directly, including null for the optional ones.
   */
  public String getDisplayName() { return displayName; }
  public @Nullable String getDescription() { return description; }
  public ProviderType2 getProviderType() { return providerType; }
  public String getEndpointUrl() { return endpointUrl; }
  public String getApiPath() { return apiPath; }
  public String getModelIdentifier() { return modelIdentifier; }
  public @Nullable List<MediaType2> getSupportedModalities() { return supportedModalities; }
  public Credentials.@Nullable EndpointAuthentication getCredentials() { return credentials; }
  public @Nullable Map<String, String> getLabels() { return labels; }
  public @Nullable String getVersion() { return version; }
  public @Nullable String getMonitoringEndpoint() { return monitoringEndpoint; }
  public UUID getOwnerId() { return ownerId; }
  public AuditInfo getAudit() { return audit; }
}
