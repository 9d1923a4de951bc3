/*
 * Turns REST DTOs for creating, updating and listing embedders into protobuf request messages,
 * checking them on the way. Each public method makes a fresh ValidationErrors and a protobuf
 * builder, and passes both to helpers that either set a field or record a message under a field
 * key. Only at the end does throwIfPresent run, so problems with several fields come back together
 * rather than one at a time. Strings are trimmed before they are stored and blank strings count as
 * absent. Id strings are decoded from hex into UUID bytes through IdGenerator, and DTO enums map
 * one to one onto protobuf constants.
 */
package com.lanvivio.rest;

import com.lanvivio.rest.dto.CreateEmbedderRequest;
import com.lanvivio.rest.dto.DistributionType;
import com.lanvivio.rest.dto.EndpointAuthenticationDto;
import com.lanvivio.rest.dto.ListEmbeddersRequest;
import com.lanvivio.rest.dto.Modality;
import com.lanvivio.rest.dto.ProviderType;
import com.lanvivio.rest.dto.UpdateEmbedderRequest;
import com.lanvivio.rest.validation.ValidationErrors;
import com.lanvivio.rest.validation.ValidationException;
import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.result.Result2;
import com.google.protobuf.ByteString;

import lanvivio.v1.Common;
import lanvivio.v1.Credentials;
import lanvivio.v1.EmbedderOuterClass;

import java.util.Optional;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * Holds no state: every method is static and works only on its arguments, so calls from many
 * threads do not share anything.
 */
public final class EmbedderRequestBuilder {

  /**
   * These keys name the DTO field an error belongs to when it is added to ValidationErrors, so a
   * client can match a message to its input.
   */
  private static final String KEY_DISPLAY_NAME = "displayName";

  private static final String KEY_PROVIDER_TYPE = "providerType";

  private static final String KEY_ENDPOINT_URL = "endpointUrl";

  private static final String KEY_MODEL_IDENTIFIER = "modelIdentifier";

  private static final String KEY_DIMENSIONALITY = "dimensionality";

  private static final String KEY_DISTRIBUTION_TYPE = "distributionType";

  private static final String KEY_MAX_SEQUENCE_LENGTH = "maxSequenceLength";

  private static final String KEY_CREDENTIALS = "credentials";

  private static final String KEY_OWNER_ID = "ownerId";

  private static final String KEY_EMBEDDER_ID = "embedderId";

  private static final String KEY_REPLACE_LABELS = "replaceLabels";

  /**
   * The private constructor keeps the class from being instantiated.
   */
  private EmbedderRequestBuilder() {}

  /**
   * Converts a CreateEmbedderRequest DTO to protobuf.
   */
  public static EmbedderOuterClass.CreateEmbedderRequest fromDto(CreateEmbedderRequest dto)
      throws ValidationException {
    // The builder is filled even after errors are recorded, but it is never returned in that case
    // because throwIfPresent throws first.
    ValidationErrors errors = new ValidationErrors();
    var builder = EmbedderOuterClass.CreateEmbedderRequest.newBuilder();

    // Required fields and credentials
    validateAndSetDisplayName(dto.displayName(), builder, errors);
    // The required checks run one after another without stopping early, so a request missing both
    // providerType and endpointUrl gets an error for each.
    validateAndSetProviderType(dto.providerType(), builder, errors);
    validateAndSetEndpointUrl(dto.endpointUrl(), builder, errors);
    validateAndSetModelIdentifier(dto.modelIdentifier(), builder, errors);
    validateAndSetDimensionality(dto.dimensionality(), builder, errors);
    validateAndSetDistributionType(dto.distributionType(), builder, errors);
    // A null credentials value records no error here; only a payload that CredentialPayloadMapper
    // rejects does.
    validateAndSetCredentials(dto.credentials(), builder, errors);

    // Optional fields
    setOptionalString(dto.description(), builder::setDescription);
    // A blank value such as "   " leaves the protobuf field at its default instead of storing an
    // empty string.
    setOptionalString(dto.apiPath(), builder::setApiPath);
    setOptionalString(dto.version(), builder::setVersion);
    setOptionalString(dto.monitoringEndpoint(), builder::setMonitoringEndpoint);

    // Integer fields
    if (dto.maxSequenceLength() != null) {
      // Zero and negative lengths are rejected: 0 adds an error, while 512 is stored unchanged.
      if (dto.maxSequenceLength() <= 0) {
        errors.add(KEY_MAX_SEQUENCE_LENGTH, "Max sequence length must be positive");
      } else {
        builder.setMaxSequenceLength(dto.maxSequenceLength());
      }
    }

    // Supported modalities
    if (dto.supportedModalities() != null && !dto.supportedModalities().isEmpty()) {
      // Modalities are appended in list order, and repeats stay as repeated entries because
      // nothing removes duplicates.
      for (Modality modality : dto.supportedModalities()) {
        builder.addSupportedModalities(convertModalityToProto(modality));
      }
    }

    // Labels
    if (dto.labels() != null && !dto.labels().isEmpty()) {
      // Label keys and values are copied exactly as given, with no trimming, unlike the string
      // fields above.
      builder.putAllLabels(dto.labels());
    }

    // UUID fields
    if (dto.ownerId() != null && !dto.ownerId().trim().isEmpty()) {
      // Blank ids are skipped before extraction, and required is false, so only a malformed value
      // records an error.
      extractUuidFromDto(dto.ownerId(), KEY_OWNER_ID, false, errors).ifPresent(builder::setOwnerId);
    }
    if (dto.embedderId() != null && !dto.embedderId().trim().isEmpty()) {
      extractUuidFromDto(dto.embedderId(), KEY_EMBEDDER_ID, false, errors)
          .ifPresent(builder::setEmbedderId);
    }

    // Throws ValidationException if any error was recorded; otherwise the fully set builder is
    // built.
    errors.throwIfPresent();
    return builder.build();
  }

  /**
   * Converts an UpdateEmbedderRequest DTO to protobuf.
   */
  public static EmbedderOuterClass.UpdateEmbedderRequest fromUpdateDto(
      UpdateEmbedderRequest dto, String embedderId) throws ValidationException {
    ValidationErrors errors = new ValidationErrors();
    var builder = EmbedderOuterClass.UpdateEmbedderRequest.newBuilder();

    // Embedder ID is required
    extractUuidFromDto(embedderId, KEY_EMBEDDER_ID, true, errors).ifPresent(builder::setEmbedderId);

    // Label mutation validation
    if (dto.replaceLabels() != null && dto.mergeLabels() != null) {
      // The error is recorded under the replaceLabels key alone. Because it makes throwIfPresent
      // throw, the precedence rule further down only matters when exactly one map was sent.
      errors.add(KEY_REPLACE_LABELS, "Only one of replaceLabels or mergeLabels can be provided");
    }

    // Optional string fields
    setOptionalString(dto.displayName(), builder::setDisplayName);
    setOptionalString(dto.description(), builder::setDescription);
    setOptionalString(dto.endpointUrl(), builder::setEndpointUrl);
    setOptionalString(dto.apiPath(), builder::setApiPath);
    setOptionalString(dto.modelIdentifier(), builder::setModelIdentifier);
    // This follows the same credentials mapping as the create path. A failure whose exception
    // message is null falls back to "Invalid credentials payload".
    if (dto.credentials() != null) {
      Result2<Credentials.EndpointAuthentication> result =
          CredentialPayloadMapper.toProto(dto.credentials());
      if (result.isFailure()) {
        errors.add(KEY_CREDENTIALS, Optional.ofNullable(result.error().getMessage())
            .orElse("Invalid credentials payload"));
      } else {
        builder.setCredentials(result.value());
      }
    }
    setOptionalString(dto.version(), builder::setVersion);
    setOptionalString(dto.monitoringEndpoint(), builder::setMonitoringEndpoint);

    // Integer fields
    if (dto.dimensionality() != null) {
      if (dto.dimensionality() <= 0) {
        errors.add(KEY_DIMENSIONALITY, "Dimensionality must be positive");
      } else {
        builder.setDimensionality(dto.dimensionality());
      }
    }
    if (dto.maxSequenceLength() != null) {
      if (dto.maxSequenceLength() <= 0) {
        errors.add(KEY_MAX_SEQUENCE_LENGTH, "Max sequence length must be positive");
      } else {
        builder.setMaxSequenceLength(dto.maxSequenceLength());
      }
    }

    // Supported modalities
    if (dto.supportedModalities() != null) {
      for (Modality modality : dto.supportedModalities()) {
        builder.addSupportedModalities(convertModalityToProto(modality));
      }
    }

    // Label mutation (replaceLabels takes precedence)
    if (dto.replaceLabels() != null) {
      var stringMapBuilder = Common.StringMap.newBuilder();
      stringMapBuilder.putAllLabels(dto.replaceLabels());
      builder.setReplaceLabels(stringMapBuilder.build());
    } else if (dto.mergeLabels() != null) {
      var stringMapBuilder = Common.StringMap.newBuilder();
      stringMapBuilder.putAllLabels(dto.mergeLabels());
      builder.setMergeLabels(stringMapBuilder.build());
    }

    errors.throwIfPresent();
    return builder.build();
  }

  /**
   * Converts a ListEmbeddersRequest DTO to protobuf.
   */
  public static EmbedderOuterClass.ListEmbeddersRequest fromListDto(ListEmbeddersRequest dto)
      throws ValidationException {
    // A list request has no required fields, so its only possible error comes from a malformed
    // ownerId.
    ValidationErrors errors = new ValidationErrors();
    var builder = EmbedderOuterClass.ListEmbeddersRequest.newBuilder();

    // Owner ID
    if (dto.ownerId() != null && !dto.ownerId().trim().isEmpty()) {
      extractUuidFromDto(dto.ownerId(), KEY_OWNER_ID, false, errors).ifPresent(builder::setOwnerId);
    }

    // Provider type filter
    if (dto.providerType() != null) {
      // With no provider type given, the filter field keeps its protobuf default.
      builder.setProviderType(convertProviderTypeToProto(dto.providerType()));
    }

    // Label selectors
    if (dto.labelSelectors() != null && !dto.labelSelectors().isEmpty()) {
      builder.putAllLabelSelectors(dto.labelSelectors());
    }

    errors.throwIfPresent();
    return builder.build();
  }

  /**
   * Extracts UUID bytes from a DTO field, recording validation errors.
   */
  private static Optional<ByteString> extractUuidFromDto(
      @Nullable String idStr, String fieldName, boolean required, ValidationErrors errors) {
    // Blank input ends here with an empty Optional. Whether that also records an error depends on
    // required: true for the update path id, false for the optional owner and embedder ids.
    if (idStr == null || idStr.trim().isEmpty()) {
      if (required) {
        errors.add(fieldName, "Field is required");
      }
      return Optional.empty();
    }

    // The trimmed value is decoded. Any decoding error text is discarded and replaced by the fixed
    // "Invalid UUID format" message.
    Result2<ByteString> bytesResult = convertHexToUuidBytes(idStr.trim());
    if (bytesResult.isFailure()) {
      errors.add(fieldName, "Invalid UUID format");
      return Optional.empty();
    }
    return Optional.of(bytesResult.value());
  }

  /**
   * Passes a hexToBytes failure through unchanged. On success, ByteString.copyFrom copies the
   * array into an immutable ByteString.
   */
  private static Result2<ByteString> convertHexToUuidBytes(String hexStr) {
    Result2<byte[]> hexResult = IdGenerator.hexToBytes(hexStr);
    if (hexResult.isFailure()) {
      return Result2.failure(hexResult.error());
    }
    return Result2.success(com.google.protobuf.ByteString.copyFrom(hexResult.value()));
  }

  private static void validateAndSetDisplayName(
      @Nullable String displayName,
      EmbedderOuterClass.CreateEmbedderRequest.Builder builder,
      ValidationErrors errors) {
    // The trimmed value is stored, so " My model " becomes "My model", and a name of only spaces
    // counts as missing.
    if (displayName == null || displayName.trim().isEmpty()) {
      errors.add(KEY_DISPLAY_NAME, "Display name is required");
    } else {
      builder.setDisplayName(displayName.trim());
    }
  }

  private static void validateAndSetProviderType(
      @Nullable ProviderType providerType,
      EmbedderOuterClass.CreateEmbedderRequest.Builder builder,
      ValidationErrors errors) {
    if (providerType == null) {
      errors.add(KEY_PROVIDER_TYPE, "Provider type is required");
    } else {
      builder.setProviderType(convertProviderTypeToProto(providerType));
    }
  }

  private static void validateAndSetEndpointUrl(
      @Nullable String endpointUrl,
      EmbedderOuterClass.CreateEmbedderRequest.Builder builder,
      ValidationErrors errors) {
    if (endpointUrl == null || endpointUrl.trim().isEmpty()) {
      errors.add(KEY_ENDPOINT_URL, "Endpoint URL is required");
    } else {
      builder.setEndpointUrl(endpointUrl.trim());
    }
  }

  private static void validateAndSetModelIdentifier(
      @Nullable String modelIdentifier,
      EmbedderOuterClass.CreateEmbedderRequest.Builder builder,
      ValidationErrors errors) {
    if (modelIdentifier == null || modelIdentifier.trim().isEmpty()) {
      errors.add(KEY_MODEL_IDENTIFIER, "Model identifier is required");
    } else {
      builder.setModelIdentifier(modelIdentifier.trim());
    }
  }

  private static void validateAndSetDimensionality(
      @Nullable Integer dimensionality,
      EmbedderOuterClass.CreateEmbedderRequest.Builder builder,
      ValidationErrors errors) {
    // Null and non-positive values get different messages, for example null gives "Dimensionality
    // is required" and -3 gives "Dimensionality must be positive".
    if (dimensionality == null) {
      errors.add(KEY_DIMENSIONALITY, "Dimensionality is required");
    } else if (dimensionality <= 0) {
      errors.add(KEY_DIMENSIONALITY, "Dimensionality must be positive");
    } else {
      builder.setDimensionality(dimensionality);
    }
  }

  private static void validateAndSetDistributionType(
      @Nullable DistributionType distributionType,
      EmbedderOuterClass.CreateEmbedderRequest.Builder builder,
      ValidationErrors errors) {
    if (distributionType == null) {
      errors.add(KEY_DISTRIBUTION_TYPE, "Distribution type is required");
    } else {
      builder.setDistributionType(convertDistributionTypeToProto(distributionType));
    }
  }

  private static void validateAndSetCredentials(
      @Nullable EndpointAuthenticationDto credentials,
      EmbedderOuterClass.CreateEmbedderRequest.Builder builder,
      ValidationErrors errors) {
    // Credentials are optional on create; returning early leaves the protobuf credentials field
    // unset.
    if (credentials == null) {
      return;
    }
    Result2<Credentials.EndpointAuthentication> protoResult =
        CredentialPayloadMapper.toProto(credentials);
    if (protoResult.isFailure()) {
      // getMessage can return null, so Optional supplies the generic text in that case.
      errors.add(KEY_CREDENTIALS, Optional.ofNullable(protoResult.error().getMessage())
          .orElse("Invalid credentials payload"));
      return;
    }
    builder.setCredentials(protoResult.value());
  }

  /**
   * Calls the setter only with a trimmed, non-blank value, so a protobuf field is never set to
   * whitespace.
   */
  private static void setOptionalString(@Nullable String value, Consumer<String> setter) {
    if (value != null && !value.trim().isEmpty()) {
      setter.accept(value.trim());
    }
  }

  // Conversion helper methods
  private static Common.ProviderType convertProviderTypeToProto(ProviderType providerType) {
    // A switch expression over an enum with no default must cover every constant, so adding a
    // ProviderType constant stops compilation until a case is added here.
    return switch (providerType) {
      case OPENAI -> Common.ProviderType.PROVIDER_TYPE_OPENAI;
      case VLLM -> Common.ProviderType.PROVIDER_TYPE_VLLM;
      case TEI -> Common.ProviderType.PROVIDER_TYPE_TEI;
      case LLAMA_CPP -> Common.ProviderType.PROVIDER_TYPE_LLAMA_CPP;
      case VOYAGE -> Common.ProviderType.PROVIDER_TYPE_VOYAGE;
      case COHERE -> Common.ProviderType.PROVIDER_TYPE_COHERE;
      case JINA -> Common.ProviderType.PROVIDER_TYPE_JINA;
    };
  }

  private static EmbedderOuterClass.DistributionType convertDistributionTypeToProto(
      DistributionType distributionType) {
    // Maps each of the two distribution types to its protobuf constant; this switch is also
    // exhaustive over the DTO enum.
    return switch (distributionType) {
      case DENSE -> EmbedderOuterClass.DistributionType.DISTRIBUTION_TYPE_DENSE;
      case SPARSE -> EmbedderOuterClass.DistributionType.DISTRIBUTION_TYPE_SPARSE;
    };
  }

  private static Common.Modality convertModalityToProto(Modality modality) {
    // Used by both the create and update paths, so each modality maps to the same protobuf
    // constant in both.
    return switch (modality) {
      case TEXT -> Common.Modality.MODALITY_TEXT;
      case IMAGE -> Common.Modality.MODALITY_IMAGE;
      case AUDIO -> Common.Modality.MODALITY_AUDIO;
      case VIDEO -> Common.Modality.MODALITY_VIDEO;
    };
  }

}
