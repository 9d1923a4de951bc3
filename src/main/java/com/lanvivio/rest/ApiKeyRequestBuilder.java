/*
 * Converts REST DTOs for creating, updating and deleting API keys into protobuf requests. Each
 * public method starts with a fresh ValidationErrors and builder and copies fields one by one.
 * Problems are recorded under a field key instead of stopping at the first one, and throwIfPresent
 * raises them all together before build is called. Shared private helpers parse hex UUIDs into
 * ByteString, epoch milliseconds into Timestamp, and status text into the ApiKeyStatus enum.
 */
package com.lanvivio.rest;

import com.lanvivio.result.Result2;
import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.rest.dto.CreateApiKeyRequest;
import com.lanvivio.rest.dto.UpdateApiKeyRequest;
import com.lanvivio.rest.validation.ValidationErrors;
import com.lanvivio.rest.validation.ValidationException;
import com.google.common.base.Strings;
import com.google.protobuf.ByteString;
import com.google.protobuf.Timestamp;

import lanvivio.v1.Apikey;
import lanvivio.v1.Common;

import java.util.Locale;
import java.util.Optional;

/**
 * Utility class for building protobuf API key requests from REST DTOs.
 */
public final class ApiKeyRequestBuilder {

  /**
   * These constants are the field keys under which validation errors are reported back to the
   * client.
   */
  private static final String KEY_LABELS = "labels";
  private static final String KEY_EXPIRES_AT = "expiresAt";
  private static final String KEY_STATUS = "status";
  private static final String KEY_REPLACE_LABELS = "replaceLabels";
  private static final String KEY_MERGE_LABELS = "mergeLabels";
  private static final String KEY_API_KEY_ID = "apiKeyId";
  private static final String STATUS_ACTIVE = "ACTIVE";
  private static final String STATUS_INACTIVE = "INACTIVE";

  private ApiKeyRequestBuilder() {
    // Utility class
  }

  /**
   * Creates a CreateApiKeyRequest protobuf from a REST DTO.
   *
   * @param dto the REST DTO
   * @return the protobuf request
   * @throws ValidationException if validation fails
   */
  public static Apikey.CreateApiKeyRequest fromCreateDto(CreateApiKeyRequest dto)
      throws ValidationException {
    
    // Errors accumulate here so that one response can list every invalid field.
    ValidationErrors errors = new ValidationErrors();
    Apikey.CreateApiKeyRequest.Builder builder = Apikey.CreateApiKeyRequest.newBuilder();

    // labels
    if (dto.labels() != null && !dto.labels().isEmpty()) {
      // Any exception thrown while copying labels is recorded under labels instead of propagating.
      try {
        builder.putAllLabels(dto.labels());
      } catch (Exception e) {
        errors.add(KEY_LABELS, "Invalid labels format: " + e.getMessage());
      }
    }

    // expiresAt (epoch milliseconds) -> Timestamp
    if (dto.expiresAt() != null) {
      try {
        builder.setExpiresAt(convertMillisToTimestamp(dto.expiresAt()));
      } catch (Exception e) {
        errors.add(KEY_EXPIRES_AT, "Invalid expiration timestamp: " + e.getMessage());
      }
    }

    // apiKeyId (optional hex UUID)
    if (!Strings.isNullOrEmpty(dto.apiKeyId())) {
      // The id is optional on create: a whitespace-only value passes isNullOrEmpty but is then
      // treated as absent by extractUuidFromDto with no error, while a malformed value adds an
      // error.
      extractUuidFromDto(dto.apiKeyId(), KEY_API_KEY_ID, false, errors)
          .ifPresent(builder::setApiKeyId);
    }

    errors.throwIfPresent();
    return builder.build();
  }

  /**
   * Creates an UpdateApiKeyRequest protobuf from a REST DTO and ID.
   *
   * @param dto the REST DTO
   * @param apiKeyId the API key ID
   * @return the protobuf request
   * @throws ValidationException if validation fails
   */
  public static Apikey.UpdateApiKeyRequest fromUpdateDto(
      UpdateApiKeyRequest dto, String apiKeyId) throws ValidationException {
    
    ValidationErrors errors = new ValidationErrors();
    Apikey.UpdateApiKeyRequest.Builder builder = Apikey.UpdateApiKeyRequest.newBuilder();

    // apiKeyId (required)
    extractUuidFromDto(apiKeyId, KEY_API_KEY_ID, true, errors)
        .ifPresent(builder::setApiKeyId);

    // labels
    try {
      // validateLabelStrategy throws IllegalArgumentException when both label maps are given; the
      // error is recorded under both keys so either field shows the conflict.
      dto.validateLabelStrategy();
    } catch (IllegalArgumentException e) {
      errors.add(KEY_REPLACE_LABELS, "Cannot specify both replaceLabels and mergeLabels");
      errors.add(KEY_MERGE_LABELS, "Cannot specify both replaceLabels and mergeLabels");
    }

    // If both maps were given, replace is built here, but the conflict errors already recorded
    // make throwIfPresent throw anyway.
    if (dto.replaceLabels() != null) {
      try {
        Common.StringMap.Builder mapBuilder = Common.StringMap.newBuilder();
        mapBuilder.putAllLabels(dto.replaceLabels());
        builder.setReplaceLabels(mapBuilder.build());
      } catch (Exception e) {
        errors.add(KEY_REPLACE_LABELS, "Invalid replace labels format: " + e.getMessage());
      }
    } else if (dto.mergeLabels() != null) {
      try {
        Common.StringMap.Builder mapBuilder = Common.StringMap.newBuilder();
        mapBuilder.putAllLabels(dto.mergeLabels());
        builder.setMergeLabels(mapBuilder.build());
      } catch (Exception e) {
        errors.add(KEY_MERGE_LABELS, "Invalid merge labels format: " + e.getMessage());
      }
    }

    // status (optional, ACTIVE or INACTIVE)
    if (dto.status() != null) {
      Apikey.ApiKeyStatus status = convertToApiKeyStatus(dto.status(), errors);
      // STATUS_UNSPECIFIED only comes back for invalid input, which has already added an error, so
      // the field is left unset.
      if (status != Apikey.ApiKeyStatus.STATUS_UNSPECIFIED) {
        builder.setStatus(status);
      }
    }

    errors.throwIfPresent();
    return builder.build();
  }

  /**
   * Creates a DeleteApiKeyRequest protobuf from an API key ID.
   *
   * @param apiKeyId the API key ID
   * @return the protobuf request
   * @throws ValidationException if validation fails
   */
  public static Apikey.DeleteApiKeyRequest fromDeleteDto(String apiKeyId)
      throws ValidationException {
    
    ValidationErrors errors = new ValidationErrors();
    Apikey.DeleteApiKeyRequest.Builder builder = Apikey.DeleteApiKeyRequest.newBuilder();

    // apiKeyId (required)
    extractUuidFromDto(apiKeyId, KEY_API_KEY_ID, true, errors)
        .ifPresent(builder::setApiKeyId);

    errors.throwIfPresent();
    return builder.build();
  }

  // Helper methods

  private static Optional<ByteString> extractUuidFromDto(
      String value, String fieldName, boolean required, ValidationErrors errors) {
    
    // Null or blank input yields an empty Optional, and adds a required-field error only when
    // required is true.
    if (value == null || value.trim().isEmpty()) {
      if (required) {
        errors.add(fieldName, "Field is required");
      }
      return Optional.empty();
    }
    
    // The trimmed value is parsed, so surrounding whitespace in a path or body id is tolerated.
    Result2<ByteString> result = convertHexToUuidBytes(value.trim());
    if (result.isFailure()) {
      errors.add(fieldName, "Invalid UUID format");
      return Optional.empty();
    }
    
    return Optional.of(result.getValue());
  }

  /**
   * A parse failure is passed on as a failure carrying the parser's error; on success the bytes
   * are copied into an immutable ByteString.
   */
  private static Result2<ByteString> convertHexToUuidBytes(String hexString) {
    Result2<byte[]> uuidBytes = IdGenerator.parseHexUuid(hexString);
    if (uuidBytes.isFailure()) {
      return Result2.failure(uuidBytes.getError());
    }

    return Result2.success(ByteString.copyFrom(uuidBytes.getValue()));
  }

  /**
   * Splits milliseconds into whole seconds and the remainder in nanos; for example, 1500 gives
   * seconds 1 and nanos 500,000,000.
   */
  private static Timestamp convertMillisToTimestamp(long millis) {
    return Timestamp.newBuilder()
        .setSeconds(millis / 1000)
        .setNanos((int) ((millis % 1000) * 1_000_000))
        .build();
  }

  private static Apikey.ApiKeyStatus convertToApiKeyStatus(String status, ValidationErrors errors) {
    if (status == null || status.trim().isEmpty()) {
      errors.add(KEY_STATUS, "Status cannot be null or empty");
      return Apikey.ApiKeyStatus.STATUS_UNSPECIFIED;
    }

    // Matching is case-insensitive and ignores surrounding spaces, so " active " becomes ACTIVE.
    String statusUpper = status.toUpperCase(Locale.ROOT).trim();
    return switch (statusUpper) {
      case STATUS_ACTIVE -> Apikey.ApiKeyStatus.ACTIVE;
      case STATUS_INACTIVE -> Apikey.ApiKeyStatus.INACTIVE;
      default -> {
        errors.add(KEY_STATUS, "Invalid status. Must be ACTIVE or INACTIVE");
        yield Apikey.ApiKeyStatus.STATUS_UNSPECIFIED;
      }
    };
  }
}
