/*
 * Maps endpoint credentials between the REST DTO and the protobuf EndpointAuthentication message
 * in both directions. toProto validates the DTO, then delegates to buildApiKey or buildGcpAdc
 * according to the kind, and reports the first problem found as an invalid-argument failure
 * instead of throwing. fromProto goes the other way and turns empty protobuf defaults back into
 * nulls. The class holds no state, so calls can come in any order.
 */
package com.lanvivio.rest;

import com.lanvivio.result.ServiceError;
import com.lanvivio.result.Result2;
import com.lanvivio.rest.dto.EndpointAuthenticationDto;
import com.google.common.base.Strings;

import lanvivio.v1.Credentials;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Helper class responsible for translating credential payloads supplied to the REST façade into the
 * protobuf {@link Credentials.EndpointAuthentication} message defined by the gRPC contract.
 *
 * <p>The mapper performs lightweight validation of the payload and reports problems as
 * invalid-argument errors.
 */
public final class CredentialPayloadMapper {

  /**
   * Private because the class has only static methods and is never instantiated.
   */
  private CredentialPayloadMapper() {
  }

  /**
   * Converts the user-provided credentials DTO into the protobuf representation understood by the
   * backend.
   */
  public static Result2<Credentials.EndpointAuthentication> toProto(
      EndpointAuthenticationDto dto) {
    if (dto == null) {
      return Result2.failure(ServiceError.invalidArgument("Credentials payload is required"));
    }
    if (dto.kind() == null) {
      return Result2.failure(ServiceError.invalidArgument("Credentials kind is required"));
    }

    // The kind is converted by enum constant name, so both enums must declare the same names; a
    // name the proto enum lacks makes valueOf throw. The kind is set before the switch, but the
    // builder is thrown away on every failure path.
    Credentials.EndpointAuthentication.Builder builder =
        Credentials.EndpointAuthentication.newBuilder()
            .setKind(Credentials.CredentialKind.valueOf(dto.kind().name()));

    // Only the sub-message that matches the kind is read; for example, an API_KEY DTO that also
    // carries gcpAdc has that block ignored.
    switch (dto.kind()) {
      case CREDENTIAL_KIND_API_KEY -> {
        Result2<Credentials.ApiKeyAuth> apiKeyResult = buildApiKey(dto.apiKey());
        if (apiKeyResult.isFailure()) {
          return Result2.failure(apiKeyResult.getError());
        }
        builder.setApiKey(apiKeyResult.getValue());
      }
      case CREDENTIAL_KIND_GCP_ADC -> {
        Result2<Credentials.GcpAdcAuth> gcpAdcResult = buildGcpAdc(dto.gcpAdc());
        if (gcpAdcResult.isFailure()) {
          return Result2.failure(gcpAdcResult.getError());
        }
        builder.setGcpAdc(gcpAdcResult.getValue());
      }
      case CREDENTIAL_KIND_UNSPECIFIED -> {
        return Result2.failure(
            ServiceError.invalidArgument("Credential kind must not be CREDENTIAL_KIND_UNSPECIFIED"));
      }
      // Here the message carries only the kind and any labels.
      default -> {
        // Other kinds need no additional configuration.
      }
    }

    // Labels are optional; a null map leaves the message without labels.
    Optional.ofNullable(dto.labels())
        .ifPresent(labels -> builder.putAllLabels(labels));

    return Result2.success(builder.build());
  }

  /**
   * Converts protobuf credentials back into the REST DTO shape.
   */
  public static @Nullable EndpointAuthenticationDto fromProto(
      Credentials.@Nullable EndpointAuthentication authentication) {
    // An UNSPECIFIED kind is treated like no credentials at all, mirroring toProto, which rejects
    // it.
    if (authentication == null
        || authentication.getKind() == Credentials.CredentialKind.CREDENTIAL_KIND_UNSPECIFIED) {
      return null;
    }

    EndpointAuthenticationDto.CredentialKind kind = EndpointAuthenticationDto.CredentialKind.valueOf(authentication
        .getKind().name());
    EndpointAuthenticationDto.ApiKeyAuthDto apiKeyDto = null;
    EndpointAuthenticationDto.GcpAdcAuthDto gcpAdcDto = null;

    // Both sub-messages are read whenever they are present, whatever the kind, so the DTO may
    // carry more than the kind needs.
    if (authentication.hasApiKey()) {
      Credentials.ApiKeyAuth proto = authentication.getApiKey();
      EndpointAuthenticationDto.SecretReferenceDto secretRefDto = null;
      if (proto.hasSecretRef()) {
        Credentials.SecretReference secretRef = proto.getSecretRef();
        secretRefDto = new EndpointAuthenticationDto.SecretReferenceDto(
            secretRef.getUri(),
            secretRef.getHintsMap().isEmpty() ? null : secretRef.getHintsMap());
      }
      // Protobuf returns "" for unset strings, so emptyToNull turns those defaults back into
      // nulls. The inline secret uses its presence flag instead, so an explicitly set empty value
      // survives as "".
      apiKeyDto = new EndpointAuthenticationDto.ApiKeyAuthDto(
          proto.hasInlineSecret() ? proto.getInlineSecret() : null,
          secretRefDto,
          Strings.emptyToNull(proto.getHeaderName()),
          Strings.emptyToNull(proto.getPrefix()));
    }

    if (authentication.hasGcpAdc()) {
      Credentials.GcpAdcAuth proto = authentication.getGcpAdc();
      gcpAdcDto = new EndpointAuthenticationDto.GcpAdcAuthDto(
          proto.getScopesList().isEmpty() ? null : proto.getScopesList(),
          Strings.emptyToNull(proto.getQuotaProjectId()));
    }

    // An empty map becomes null, matching the nullable labels that toProto accepts.
    Map<String, String> labels = authentication.getLabelsMap().isEmpty()
        ? null
        : authentication.getLabelsMap();

    return new EndpointAuthenticationDto(kind, apiKeyDto, gcpAdcDto, labels);
  }

  private static Result2<Credentials.ApiKeyAuth> buildApiKey(
      EndpointAuthenticationDto.@Nullable ApiKeyAuthDto dto) {
    if (dto == null) {
      return Result2.failure(ServiceError.invalidArgument(
          "apiKey configuration is required for CREDENTIAL_KIND_API_KEY"));
    }

    // Exactly one source is allowed, and an empty value counts as absent. For example,
    // inlineSecret "" with a secretRef whose uri is "x" passes with only the reference, while a
    // non-empty value in both fails.
    boolean hasInline = !Strings.isNullOrEmpty(dto.inlineSecret());
    boolean hasSecretRef = dto.secretRef() != null && !Strings.isNullOrEmpty(dto.secretRef().uri());
    if (!hasInline && !hasSecretRef) {
      return Result2.failure(
          ServiceError.invalidArgument("API key credentials require inlineSecret or secretRef"));
    }
    if (hasInline && hasSecretRef) {
      return Result2.failure(ServiceError.invalidArgument(
          "Provide only one of inlineSecret or secretRef for API key credentials"));
    }

    Credentials.ApiKeyAuth.Builder builder = Credentials.ApiKeyAuth.newBuilder();

    if (hasInline) {
      builder.setInlineSecret(dto.inlineSecret());
    } else {
      // This cannot fail here, because hasSecretRef being true already proved that secretRef is
      // non-null.
      EndpointAuthenticationDto.SecretReferenceDto secretRefDto = Objects.requireNonNull(dto.secretRef(), "secretRef");
      builder.setSecretRef(Credentials.SecretReference.newBuilder()
          .setUri(secretRefDto.uri())
          .putAllHints(Optional.ofNullable(secretRefDto.hints()).orElse(Map.of()))
          .build());
    }

    // Header name and prefix are set only when non-empty, so the message keeps its "" defaults
    // otherwise.
    if (!Strings.isNullOrEmpty(dto.headerName())) {
      builder.setHeaderName(dto.headerName());
    }
    if (!Strings.isNullOrEmpty(dto.prefix())) {
      builder.setPrefix(dto.prefix());
    }

    return Result2.success(builder.build());
  }

  private static Result2<Credentials.GcpAdcAuth> buildGcpAdc(
      EndpointAuthenticationDto.@Nullable GcpAdcAuthDto dto) {
    if (dto == null) {
      return Result2.failure(ServiceError.invalidArgument(
          "gcpAdc configuration is required for CREDENTIAL_KIND_GCP_ADC"));
    }

    Credentials.GcpAdcAuth.Builder builder = Credentials.GcpAdcAuth.newBuilder();

    // Each scope is trimmed, and one null or blank entry fails the whole call. For example, [" a
    // ", "b"] becomes ["a", "b"], while [" "] is rejected.
    List<String> scopes = new ArrayList<>();
    if (dto.scopes() != null) {
      for (String scope : dto.scopes()) {
        String trimmed = scope == null ? "" : scope.trim();
        if (trimmed.isEmpty()) {
          return Result2.failure(
              ServiceError.invalidArgument("GCP ADC scopes must not be empty"));
        }
        scopes.add(trimmed);
      }
    }
    // Fall back to the broad cloud-platform scope when none are given.
    if (scopes.isEmpty()) {
      // This default applies when scopes is null or an empty list, so the message always carries
      // at least one scope.
      scopes.add("https://www.googleapis.com/auth/cloud-platform");
    }
    builder.addAllScopes(scopes);

    // Blank-checking happens before trimming, so only the stored value is trimmed.
    if (!Strings.isNullOrEmpty(dto.quotaProjectId())) {
      builder.setQuotaProjectId(dto.quotaProjectId().trim());
    }

    return Result2.success(builder.build());
  }
}
