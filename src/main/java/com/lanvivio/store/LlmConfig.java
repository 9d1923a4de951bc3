/*
 * Holds an immutable description of a language model endpoint, and toProto builds the Llm.LLM
 * protobuf message from it. Required components are always written, along with the ids (via
 * IdGenerator.toProtoId), the provider type (via ProtoConverter.llmProviderToProto) and the audit
 * timestamps and actor ids from AuditInfo. Each nullable component is written only when present.
 * Credentials, capabilities, default sampling parameters and client configuration are already
 * protobuf messages and are set without conversion.
 */
package com.lanvivio.store;

import com.lanvivio.convert.ProtoConverter;
import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.convert2.TimestampConverter;
import com.google.protobuf.Struct;

import lanvivio.v1.Credentials;
import lanvivio.v1.Llm;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** LLM entity */
public record LlmConfig(
  UUID id,
  String displayName,
  @Nullable String description,
  LlmProviderType providerType,
  String endpointUrl,
  String apiPath,
  String modelIdentifier,
  @Nullable List<MediaType2> supportedModalities,
  Credentials.@Nullable EndpointAuthentication credentials,
  Llm.@Nullable LLMCapabilities capabilities,
  Llm.@Nullable LLMSamplingParams defaultSamplingParams,
  @Nullable Integer maxContextLength,
  @Nullable Struct clientConfig,
  @Nullable Map<String, String> labels,
  @Nullable String version,
  @Nullable String monitoringEndpoint,
  UUID ownerId,
  AuditInfo audit) {

  /**
   * Generated protobuf setters throw NullPointerException on null, so a null required string such
   * as modelIdentifier or apiPath fails here. audit must also be non-null, because its getters are
   * called without a check.
   */
  public Llm.LLM toProto() {
    var builder = Llm.LLM.newBuilder()
      .setLlmId(IdGenerator.toProtoId(id))
      .setDisplayName(displayName)
      .setProviderType(ProtoConverter.llmProviderToProto(providerType))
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
    // Null and empty lists yield the same message with no modalities; otherwise each entry is
    // converted and appended in list order.
    if (supportedModalities != null && !supportedModalities.isEmpty()) {
      supportedModalities.forEach(modality -> builder.addSupportedModalities(ProtoConverter.modalityToProto(modality)));
    }
    if (credentials != null) {
      builder.setCredentials(credentials);
    }
    if (capabilities != null) {
      builder.setCapabilities(capabilities);
    }
    if (defaultSamplingParams != null) {
      builder.setDefaultSamplingParams(defaultSamplingParams);
    }
    // maxContextLength is unboxed only after the null check, so an unset value leaves the proto
    // field at its default instead of throwing.
    if (maxContextLength != null) {
      builder.setMaxContextLength(maxContextLength);
    }
    // clientConfig is a protobuf Struct, so arbitrary JSON-like settings pass through unchanged.
    if (clientConfig != null) {
      builder.setClientConfig(clientConfig);
    }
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
  public LlmProviderType getProviderType() { return providerType; }
  public String getEndpointUrl() { return endpointUrl; }
  public String getApiPath() { return apiPath; }
  public String getModelIdentifier() { return modelIdentifier; }
  public @Nullable List<MediaType2> getSupportedModalities() { return supportedModalities; }
  public Credentials.@Nullable EndpointAuthentication getCredentials() { return credentials; }
  public Llm.@Nullable LLMCapabilities getCapabilities() { return capabilities; }
  public Llm.@Nullable LLMSamplingParams getDefaultSamplingParams() { return defaultSamplingParams; }
  public @Nullable Integer getMaxContextLength() { return maxContextLength; }
  public @Nullable Struct getClientConfig() { return clientConfig; }
  public @Nullable Map<String, String> getLabels() { return labels; }
  public @Nullable String getVersion() { return version; }
  public @Nullable String getMonitoringEndpoint() { return monitoringEndpoint; }
  public UUID getOwnerId() { return ownerId; }
  public AuditInfo getAudit() { return audit; }
}
