/*
 * Holds an immutable description of an embedding model endpoint, and toProto builds the Embedder
 * protobuf message from it. Required components are always copied onto the builder. Ids go through
 * IdGenerator.toProtoId and enums through ProtoConverter, while the four AuditInfo values become
 * the created and updated timestamps and actor ids. Nullable components are added only when
 * present, so an absent value leaves the proto field at its default instead of being written as
 * null.
 */
package com.lanvivio.store;

import com.lanvivio.convert.ProtoConverter;
import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.convert2.TimestampConverter;

import lanvivio.v1.Credentials;
import lanvivio.v1.EmbedderOuterClass;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** EmbedderConfig entity */
public record EmbedderConfig(
  UUID id,
  String displayName,
  @Nullable String description,
  ProviderType2 providerType,
  String endpointUrl,
  String apiPath,
  String modelIdentifier,
  int dimensionality,
  DistributionType2 distributionType,
  @Nullable Integer maxSequenceLength,
  @Nullable List<MediaType2> supportedModalities,
  Credentials.@Nullable EndpointAuthentication credentials,
  @Nullable Map<String, String> labels,
  @Nullable String version,
  @Nullable String monitoringEndpoint,
  UUID ownerId,
  AuditInfo audit) {

  /**
   * Required string components must be non-null here, because generated protobuf setters throw
   * NullPointerException on null. A record built with a null displayName or endpointUrl therefore
   * fails at conversion, not at construction.
   */
  public EmbedderOuterClass.Embedder toProto() {
    var builder = EmbedderOuterClass.Embedder.newBuilder()
      .setEmbedderId(IdGenerator.toProtoId(id))
      .setDisplayName(displayName)
      .setProviderType(ProtoConverter.providerKindToProto(providerType))
      .setEndpointUrl(endpointUrl)
      .setApiPath(apiPath)
      .setModelIdentifier(modelIdentifier)
      .setDimensionality(dimensionality)
      .setDistributionType(ProtoConverter.distributionTypeToProto(distributionType))
      .setOwnerId(IdGenerator.toProtoId(ownerId))
      .setCreatedAt(TimestampConverter.toProtoTimestamp(audit.getCreatedAt()))
      .setUpdatedAt(TimestampConverter.toProtoTimestamp(audit.getUpdatedAt()))
      .setCreatedById(IdGenerator.toProtoId(audit.getCreatedById()))
      .setUpdatedById(IdGenerator.toProtoId(audit.getUpdatedById()));
    if (description != null) {
      builder.setDescription(description);
    }
    if (maxSequenceLength != null) {
      builder.setMaxSequenceLength(maxSequenceLength);
    }
    // A null list and an empty list give the same proto with no modalities; otherwise each element
    // is converted and appended in list order, so [A, B] yields A's proto value followed by B's.
    if (supportedModalities != null && !supportedModalities.isEmpty()) {
      supportedModalities.forEach(modality -> builder.addSupportedModalities(ProtoConverter.modalityToProto(modality)));
    }
    if (credentials != null) {
      builder.setCredentials(credentials);
    }
    // putAllLabels copies every entry into the proto map, so a null map and an empty map both
    // leave it empty.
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
  public String getDisplayName() { return displayName; }
  public @Nullable String getDescription() { return description; }
  public ProviderType2 getProviderType() { return providerType; }
  public String getEndpointUrl() { return endpointUrl; }
  public String getApiPath() { return apiPath; }
  public String getModelIdentifier() { return modelIdentifier; }
  public int getDimensionality() { return dimensionality; }
  public DistributionType2 getDistributionType() { return distributionType; }
  public @Nullable Integer getMaxSequenceLength() { return maxSequenceLength; }
  public @Nullable List<MediaType2> getSupportedModalities() { return supportedModalities; }
  public Credentials.@Nullable EndpointAuthentication getCredentials() { return credentials; }
  public @Nullable Map<String, String> getLabels() { return labels; }
  public @Nullable String getVersion() { return version; }
  public @Nullable String getMonitoringEndpoint() { return monitoringEndpoint; }
  public UUID getOwnerId() { return ownerId; }
  public AuditInfo getAudit() { return audit; }
}
