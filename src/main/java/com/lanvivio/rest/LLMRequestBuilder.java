/*
 * Converts REST-layer LLM DTOs into gRPC Llm request messages and validates them along the way.
 * Each public from method creates its own ValidationErrors and a fresh builder, then runs field
 * checks that record problems instead of throwing. Only when every check has run does it call
 * throwIfPresent, so a caller sees every bad field in one ValidationException and never gets a
 * half-validated message. Hex IDs pass through extractUuidFromDto and convertHexToUuidBytes to
 * become UUID bytes, and strings are trimmed before they are set. The class holds no state besides
 * its constant error keys, so its methods can be called in any order.
 */
package com.lanvivio.rest;

import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.result.Result2;
import com.lanvivio.rest.dto.CreateLLMRequest;
import com.lanvivio.rest.dto.EndpointAuthenticationDto;
import com.lanvivio.rest.dto.LLMCapabilities;
import com.lanvivio.rest.dto.LLMProviderType;
import com.lanvivio.rest.dto.LLMSamplingParams;
import com.lanvivio.rest.dto.ListLLMsRequest;
import com.lanvivio.rest.dto.Modality;
import com.lanvivio.rest.dto.UpdateLLMRequest;
import com.lanvivio.rest.validation.ValidationErrors;
import com.lanvivio.rest.validation.ValidationException;
import com.google.protobuf.ByteString;

import lanvivio.v1.Common;
import lanvivio.v1.Llm;

import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * Utility class for converting REST LLM DTOs to gRPC request builders.
 */
public final class LLMRequestBuilder {

    /**
     * Error keys for ValidationErrors, named after the matching DTO accessors. KEY_REPLACE_LABELS
     * is also used for the conflict between replaceLabels and mergeLabels.
     */
    private static final String KEY_DISPLAY_NAME = "displayName";
    private static final String KEY_PROVIDER_TYPE = "providerType";
    private static final String KEY_ENDPOINT_URL = "endpointUrl";
    private static final String KEY_MODEL_IDENTIFIER = "modelIdentifier";
    private static final String KEY_CREDENTIALS = "credentials";
    private static final String KEY_MAX_CONTEXT_LENGTH = "maxContextLength";
    private static final String KEY_OWNER_ID = "ownerId";
    private static final String KEY_LLM_ID = "llmId";
    private static final String KEY_REPLACE_LABELS = "replaceLabels";

    private LLMRequestBuilder() {
        // Utility class - no instantiation
    }

    /**
     * Converts CreateLLMRequest DTO to gRPC CreateLLMRequest.
     */
    public static Llm.CreateLLMRequest fromCreateDto(final CreateLLMRequest dto) throws ValidationException {
        // The builder may be partly filled when errors exist, but build is reached only after
        // throwIfPresent, so a partly filled builder is never returned.
        final var errors = new ValidationErrors();
        final Llm.CreateLLMRequest.Builder builder = Llm.CreateLLMRequest.newBuilder();

        // The four required-field helpers each record their own error and return, so missing
        // fields all show up together; a request lacking both display name and endpoint URL
        // reports two errors.
        validateAndSetDisplayName(dto.displayName(), builder, errors);
        validateAndSetProviderType(dto.providerType(), builder, errors);
        validateAndSetEndpointUrl(dto.endpointUrl(), builder, errors);
        validateAndSetModelIdentifier(dto.modelIdentifier(), builder, errors);
        // Capabilities are optional on create and have no error path.
        validateAndSetCapabilities(dto.capabilities(), builder);
        // setOptionalString drops null and whitespace-only values, so a description of "   "
        // leaves the proto field at its default instead of storing blanks.
        setOptionalString(dto.description(), builder::setDescription);
        setOptionalString(dto.apiPath(), builder::setApiPath);
        setOptionalString(dto.version(), builder::setVersion);
        setOptionalString(dto.monitoringEndpoint(), builder::setMonitoringEndpoint);
        setCreateCredentials(dto.credentials(), builder, errors);

        // The null check must come first because the comparison unboxes the value. Zero or a
        // negative number, for example 0, records "Max context length must be positive" and leaves
        // the field unset.
        if (dto.maxContextLength() != null) {
            if (dto.maxContextLength() <= 0) {
                errors.add(KEY_MAX_CONTEXT_LENGTH, "Max context length must be positive");
            } else {
                builder.setMaxContextLength(dto.maxContextLength());
            }
        }

        // Modalities are added in list order and duplicates are kept; an empty list adds nothing.
        if (dto.supportedModalities() != null && !dto.supportedModalities().isEmpty()) {
            for (final Modality modality : dto.supportedModalities()) {
                builder.addSupportedModalities(convertModalityToProto(modality));
            }
        }

        if (dto.defaultSamplingParams() != null) {
            builder.setDefaultSamplingParams(convertSamplingParamsToProto(dto.defaultSamplingParams()));
        }

        // An empty clientConfig map is skipped here, so no Struct is set; fromUpdateDto sets an
        // empty Struct in the same case.
        if (dto.clientConfig() != null && !dto.clientConfig().isEmpty()) {
            builder.setClientConfig(convertMapToStruct(dto.clientConfig()));
        }

        if (dto.labels() != null && !dto.labels().isEmpty()) {
            builder.putAllLabels(dto.labels());
        }

        // A blank ownerId is skipped silently, but a non-blank value that fails hex parsing still
        // records "Invalid UUID format", because required=false only covers the missing case.
        if (dto.ownerId() != null && !dto.ownerId().trim().isEmpty()) {
            extractUuidFromDto(dto.ownerId(), KEY_OWNER_ID, false, errors)
                    .ifPresent(builder::setOwnerId);
        }

        // llmId follows the same optional rule as ownerId: blank means no ID is set, and malformed
        // hex is an error.
        if (dto.llmId() != null && !dto.llmId().trim().isEmpty()) {
            extractUuidFromDto(dto.llmId(), KEY_LLM_ID, false, errors)
                    .ifPresent(builder::setLlmId);
        }

        // Must stay the last step before build so that accumulated validation errors stop the
        // request.
        errors.throwIfPresent();
        return builder.build();
    }

    /**
     * Converts UpdateLLMRequest DTO to gRPC UpdateLLMRequest.
     */
    public static Llm.UpdateLLMRequest fromUpdateDto(final UpdateLLMRequest dto, final String hexId) throws ValidationException {
        // Unlike the other fields, the ID is required here, so a null or blank hexId records
        // "Field is required" under llmId.
        final var errors = new ValidationErrors();
        final Llm.UpdateLLMRequest.Builder builder = Llm.UpdateLLMRequest.newBuilder();

        final java.util.Optional<ByteString> llmIdBytes = extractUuidFromDto(hexId, KEY_LLM_ID, true, errors);
        llmIdBytes.ifPresent(builder::setLlmId);

        // The two label modes exclude each other; when both are given, the error makes
        // throwIfPresent throw, so the else-if branch below never has to choose between them.
        if (dto.replaceLabels() != null && dto.mergeLabels() != null) {
            errors.add(KEY_REPLACE_LABELS, "Only one of replaceLabels or mergeLabels can be provided");
        }

        // On update, null means "leave unchanged", while a present but blank name is rejected
        // instead of being dropped.
        if (dto.displayName() != null) {
            if (dto.displayName().trim().isEmpty()) {
                errors.add(KEY_DISPLAY_NAME, "Display name cannot be empty");
            } else {
                builder.setDisplayName(dto.displayName().trim());
            }
        }
        // Blank optional strings are ignored on update, so whitespace cannot be used to clear
        // these fields.
        setOptionalString(dto.description(), builder::setDescription);
        setOptionalString(dto.endpointUrl(), builder::setEndpointUrl);
        setOptionalString(dto.apiPath(), builder::setApiPath);

        if (dto.modelIdentifier() != null) {
            if (dto.modelIdentifier().trim().isEmpty()) {
                errors.add(KEY_MODEL_IDENTIFIER, "Model identifier cannot be empty");
            } else {
                builder.setModelIdentifier(dto.modelIdentifier().trim());
            }
        }

        // The mapper's error message is used when it has one; otherwise a fixed fallback message
        // is recorded.
        if (dto.credentials() != null) {
            final var credentialResult = CredentialPayloadMapper.toProto(dto.credentials());
            if (credentialResult.isError()) {
                errors.add(KEY_CREDENTIALS,
                        Optional.ofNullable(credentialResult.getError().getMessage())
                                .orElse("Invalid credentials payload"));
            } else {
                builder.setCredentials(credentialResult.getValue());
            }
        }

        setOptionalString(dto.version(), builder::setVersion);
        setOptionalString(dto.monitoringEndpoint(), builder::setMonitoringEndpoint);

        if (dto.maxContextLength() != null) {
            if (dto.maxContextLength() <= 0) {
                errors.add(KEY_MAX_CONTEXT_LENGTH, "Max context length must be positive");
            } else {
                builder.setMaxContextLength(dto.maxContextLength());
            }
        }

        // An empty list adds no entries, so on the wire it looks the same as leaving modalities
        // out.
        if (dto.supportedModalities() != null) {
            for (final Modality modality : dto.supportedModalities()) {
                builder.addSupportedModalities(convertModalityToProto(modality));
            }
        }

        if (dto.capabilities() != null) {
            builder.setCapabilities(convertCapabilityToProto(dto.capabilities()));
        }

        if (dto.defaultSamplingParams() != null) {
            builder.setDefaultSamplingParams(convertSamplingParamsToProto(dto.defaultSamplingParams()));
        }

        // Any non-null map is set, even an empty one, which results in an empty Struct being
        // present.
        if (dto.clientConfig() != null) {
            builder.setClientConfig(convertMapToStruct(dto.clientConfig()));
        }

        // Labels are wrapped in a StringMap message, so an empty replaceLabels map still sets the
        // field and can be told apart from an absent one.
        if (dto.replaceLabels() != null) {
            final Common.StringMap.Builder labelsBuilder = Common.StringMap.newBuilder();
            labelsBuilder.putAllLabels(dto.replaceLabels());
            builder.setReplaceLabels(labelsBuilder.build());
        } else if (dto.mergeLabels() != null) {
            final Common.StringMap.Builder labelsBuilder = Common.StringMap.newBuilder();
            labelsBuilder.putAllLabels(dto.mergeLabels());
            builder.setMergeLabels(labelsBuilder.build());
        }

        errors.throwIfPresent();
        return builder.build();
    }

    /**
     * Converts ListLLMsRequest DTO to gRPC ListLLMsRequest.
     */
    public static Llm.ListLLMsRequest fromListDto(final ListLLMsRequest dto) throws ValidationException {
        // Every list filter is optional; a DTO with every field null builds an empty request after
        // passing validation.
        final var errors = new ValidationErrors();
        final Llm.ListLLMsRequest.Builder builder = Llm.ListLLMsRequest.newBuilder();

        if (dto.ownerId() != null && !dto.ownerId().trim().isEmpty()) {
            extractUuidFromDto(dto.ownerId(), KEY_OWNER_ID, false, errors)
                    .ifPresent(builder::setOwnerId);
        }

        // The provider type has no validation step; any non-null enum value is converted.
        if (dto.providerType() != null) {
            builder.setProviderType(convertLLMProviderTypeToProto(dto.providerType()));
        }

        if (dto.labelSelectors() != null && !dto.labelSelectors().isEmpty()) {
            builder.putAllLabelSelectors(dto.labelSelectors());
        }

        errors.throwIfPresent();
        return builder.build();
    }

    /**
     * Converts a hex ID to a gRPC GetLLMRequest.
     */
    public static Llm.GetLLMRequest fromGetDto(final String hexId) throws ValidationException {
        // The ID is required, so an empty path value turns into a ValidationException instead of a
        // request with no ID.
        final var errors = new ValidationErrors();
        final Llm.GetLLMRequest.Builder builder = Llm.GetLLMRequest.newBuilder();

        extractUuidFromDto(hexId, KEY_LLM_ID, true, errors).ifPresent(builder::setLlmId);

        errors.throwIfPresent();
        return builder.build();
    }

    /**
     * Converts a hex ID to a gRPC DeleteLLMRequest.
     */
    public static Llm.DeleteLLMRequest fromDeleteDto(final String hexId) throws ValidationException {
        // Same required-ID rule as fromGetDto.
        final var errors = new ValidationErrors();
        final Llm.DeleteLLMRequest.Builder builder = Llm.DeleteLLMRequest.newBuilder();

        extractUuidFromDto(hexId, KEY_LLM_ID, true, errors).ifPresent(builder::setLlmId);

        errors.throwIfPresent();
        return builder.build();
    }

    /**
     * Extracts a UUID from DTO and validates it.
     */
    private static java.util.Optional<ByteString> extractUuidFromDto(
            final String hexId,
            final String key,
            final boolean required,
            final ValidationErrors errors) {
        // Missing input records an error only when required. Either way, an empty Optional tells
        // the caller not to set the field.
        if (hexId == null || hexId.trim().isEmpty()) {
            if (required) {
                errors.add(key, "Field is required");
            }
            return java.util.Optional.empty();
        }
        // The value is trimmed before parsing, so " abc " is parsed as "abc"; any parse failure
        // becomes the single message "Invalid UUID format".
        final Result2<ByteString> result = convertHexToUuidBytes(hexId.trim());
        if (result.isError()) {
            errors.add(key, "Invalid UUID format");
            return java.util.Optional.empty();
        }
        return java.util.Optional.of(result.getValue());
    }

    /**
     * Wraps IdGenerator.parseUuidHex, passing its error on unchanged, or copying the parsed bytes
     * into an immutable ByteString on success.
     */
    private static Result2<ByteString> convertHexToUuidBytes(final String hexId) {
        final Result2<byte[]> uuidBytes = IdGenerator.parseUuidHex(hexId);
        if (uuidBytes.isError()) {
            return Result2.error(uuidBytes.getError());
        }
        return Result2.success(ByteString.copyFrom(uuidBytes.getValue()));
    }

    // ===== Conversion helpers =====

    private static void validateAndSetDisplayName(final @Nullable String displayName, final Llm.CreateLLMRequest.Builder builder, final ValidationErrors errors) {
        // Required string helpers treat null and whitespace-only alike and store the trimmed
        // value.
        if (displayName == null || displayName.trim().isEmpty()) {
            errors.add(KEY_DISPLAY_NAME, "Display name is required");
            return;
        }
        builder.setDisplayName(displayName.trim());
    }

    private static void validateAndSetProviderType(final @Nullable LLMProviderType providerType, final Llm.CreateLLMRequest.Builder builder, final ValidationErrors errors) {
        // A missing provider type is an error on create.
        if (providerType == null) {
            errors.add(KEY_PROVIDER_TYPE, "Provider type is required");
            return;
        }
        builder.setProviderType(convertLLMProviderTypeToProto(providerType));
    }

    private static void validateAndSetEndpointUrl(final @Nullable String endpointUrl, final Llm.CreateLLMRequest.Builder builder, final ValidationErrors errors) {
        if (endpointUrl == null || endpointUrl.trim().isEmpty()) {
            errors.add(KEY_ENDPOINT_URL, "Endpoint URL is required");
            return;
        }
        builder.setEndpointUrl(endpointUrl.trim());
    }

    private static void validateAndSetModelIdentifier(final @Nullable String modelIdentifier, final Llm.CreateLLMRequest.Builder builder, final ValidationErrors errors) {
        if (modelIdentifier == null || modelIdentifier.trim().isEmpty()) {
            errors.add(KEY_MODEL_IDENTIFIER, "Model identifier is required");
            return;
        }
        builder.setModelIdentifier(modelIdentifier.trim());
    }

    private static void validateAndSetCapabilities(final @Nullable LLMCapabilities capabilities, final Llm.CreateLLMRequest.Builder builder) {
        if (capabilities != null) {
            builder.setCapabilities(convertCapabilityToProto(capabilities));
        }
    }

    /**
     * Null credentials mean none are set and no error is recorded; a mapping failure records an
     * error under credentials.
     */
    private static void setCreateCredentials(final @Nullable EndpointAuthenticationDto credentials,
                                             final Llm.CreateLLMRequest.Builder builder,
                                             final ValidationErrors errors) {
        if (credentials == null) {
            return;
        }

        final var credentialResult = CredentialPayloadMapper.toProto(credentials);
        if (credentialResult.isError()) {
            errors.add(KEY_CREDENTIALS,
                    Optional.ofNullable(credentialResult.getError().getMessage())
                            .orElse("Invalid credentials payload"));
            return;
        }

        builder.setCredentials(credentialResult.getValue());
    }

    /**
     * Shared by create and update; the setter receives the trimmed text only when some non-space
     * character is present.
     */
    private static void setOptionalString(final @Nullable String value, final Consumer<String> setter) {
        if (value != null && !value.trim().isEmpty()) {
            setter.accept(value.trim());
        }
    }

    /**
     * Delegates to the DTO enum's own mapping.
     */
    private static Llm.LLMProviderType convertLLMProviderTypeToProto(final LLMProviderType providerType) {
        return providerType.toProtoLLMProviderType();
    }

    private static Common.Modality convertModalityToProto(final Modality modality) {
        // The switch expression has no default, so adding a constant to Modality fails compilation
        // here until a mapping is added.
        return switch (modality) {
            case TEXT -> Common.Modality.MODALITY_TEXT;
            case IMAGE -> Common.Modality.MODALITY_IMAGE;
            case AUDIO -> Common.Modality.MODALITY_AUDIO;
            case VIDEO -> Common.Modality.MODALITY_VIDEO;
        };
    }

    /**
     * Only non-null flags are written to the builder, and the rest are left unset. Callers check
     * for null before passing the result to a protobuf setter, which rejects null.
     */
    private static Llm.@Nullable LLMCapabilities convertCapabilityToProto(final @Nullable LLMCapabilities capabilities) {
        if (capabilities == null) {
            return null;
        }

        final Llm.LLMCapabilities.Builder builder = Llm.LLMCapabilities.newBuilder();
        if (capabilities.supportsChat() != null) {
            builder.setSupportsChat(capabilities.supportsChat());
        }
        if (capabilities.supportsCompletion() != null) {
            builder.setSupportsCompletion(capabilities.supportsCompletion());
        }
        if (capabilities.supportsFunctionCalling() != null) {
            builder.setSupportsFunctionCalling(capabilities.supportsFunctionCalling());
        }
        if (capabilities.supportsSystemMessages() != null) {
            builder.setSupportsSystemMessages(capabilities.supportsSystemMessages());
        }
        if (capabilities.supportsStreaming() != null) {
            builder.setSupportsStreaming(capabilities.supportsStreaming());
        }
        if (capabilities.supportsSamplingParameters() != null) {
            builder.setSupportsSamplingParameters(capabilities.supportsSamplingParameters());
        }
        return builder.build();
    }

    /**
     * Same pattern as capabilities: null numeric fields stay unset, and an empty stopSequences
     * list adds nothing.
     */
    private static Llm.@Nullable LLMSamplingParams convertSamplingParamsToProto(final @Nullable LLMSamplingParams samplingParams) {
        if (samplingParams == null) {
            return null;
        }

        final Llm.LLMSamplingParams.Builder builder = Llm.LLMSamplingParams.newBuilder();
        if (samplingParams.maxTokens() != null) {
            builder.setMaxTokens(samplingParams.maxTokens());
        }
        if (samplingParams.temperature() != null) {
            builder.setTemperature(samplingParams.temperature());
        }
        if (samplingParams.topP() != null) {
            builder.setTopP(samplingParams.topP());
        }
        if (samplingParams.topK() != null) {
            builder.setTopK(samplingParams.topK());
        }
        if (samplingParams.frequencyPenalty() != null) {
            builder.setFrequencyPenalty(samplingParams.frequencyPenalty());
        }
        if (samplingParams.presencePenalty() != null) {
            builder.setPresencePenalty(samplingParams.presencePenalty());
        }
        if (samplingParams.stopSequences() != null && !samplingParams.stopSequences().isEmpty()) {
            builder.addAllStopSequences(samplingParams.stopSequences());
        }
        return builder.build();
    }

    /**
     * Each entry is converted with convertObjectToValue in map iteration order; nested maps and
     * lists are not recursed into.
     */
    private static com.google.protobuf.Struct convertMapToStruct(final Map<String, Object> map) {
        final com.google.protobuf.Struct.Builder builder = com.google.protobuf.Struct.newBuilder();
        for (final Map.Entry<String, Object> entry : map.entrySet()) {
            builder.putFields(entry.getKey(), convertObjectToValue(entry.getValue()));
        }
        return builder.build();
    }

    /**
     * Numbers become doubles, so Integer 42 is stored as 42.0. Nested maps, lists and other
     * unmatched types fall to the default branch and are stored as their toString text; for
     * example, a List of 1 and 2 becomes the string "[1, 2]".
     */
    private static com.google.protobuf.Value convertObjectToValue(final Object obj) {
        final com.google.protobuf.Value.Builder builder = com.google.protobuf.Value.newBuilder();
        switch (obj) {
            case null -> builder.setNullValue(com.google.protobuf.NullValue.NULL_VALUE);
            case String s -> builder.setStringValue(s);
            case Number n -> builder.setNumberValue(n.doubleValue());
            case Boolean b -> builder.setBoolValue(b);
            default -> builder.setStringValue(obj.toString());
        }
        return builder.build();
    }
}
