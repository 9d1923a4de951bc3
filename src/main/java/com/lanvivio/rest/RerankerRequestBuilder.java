/*
 * Turns REST request DTOs and path or query strings for reranker create, update, get, delete and
 * list into protobuf gRPC request messages. Each public builder collects every field problem into
 * one ValidationErrors and calls throwIfPresent just before build, so a caller sees all invalid
 * fields at once instead of only the first. Text fields are trimmed before being set, ID strings
 * go through extractUuidFromDto to become binary UUID bytes, and enum values are mapped to their
 * protobuf counterparts by the two switch helpers. Create and update share one credentials mapping
 * step through a setter callback.
 */
package com.lanvivio.rest;

import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.result.Result2;
import com.lanvivio.rest.dto.CreateRerankerRequest;
import com.lanvivio.rest.dto.EndpointAuthenticationDto;
import com.lanvivio.rest.dto.Modality;
import com.lanvivio.rest.dto.ProviderType;
import com.lanvivio.rest.dto.UpdateRerankerRequest;
import com.lanvivio.rest.validation.ValidationErrors;
import com.lanvivio.rest.validation.ValidationException;
import com.google.common.base.Strings;
import com.google.protobuf.ByteString;

import lanvivio.v1.Common;
import lanvivio.v1.Credentials;
import lanvivio.v1.RerankerOuterClass;

import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Builds gRPC request objects for Reranker operations from REST DTOs.
 * Handles ID conversion and validation.
 */
public final class RerankerRequestBuilder {
    
    private RerankerRequestBuilder() {
        // Utility class
    }
    
    // ============= CONSTANTS =============
    
    private static final String KEY_DISPLAY_NAME = "displayName";
    /**
     * These keys are the field paths reported in validation errors. KEY_REPLACE_LABELS and
     * KEY_MERGE_LABELS both receive the same message when the update DTO names both label
     * strategies.
     */
    private static final String KEY_PROVIDER_TYPE = "providerType";
    private static final String KEY_ENDPOINT_URL = "endpointUrl";
    private static final String KEY_MODEL_IDENTIFIER = "modelIdentifier";
    private static final String KEY_LABELS = "labels";
    private static final String KEY_CREDENTIALS = "credentials";
    private static final String KEY_OWNER_ID = "ownerId";
    private static final String KEY_REPLACE_LABELS = "replaceLabels";
    private static final String KEY_MERGE_LABELS = "mergeLabels";
    private static final String KEY_RERANKER_ID = "rerankerId";
    
    // ============= CREATE REQUEST BUILDING =============
    
    public static RerankerOuterClass.CreateRerankerRequest fromCreateDto(CreateRerankerRequest dto) throws ValidationException {
        // Errors accumulate here rather than being thrown, so later fields are still checked after
        // an earlier one fails. Nothing is built unless the list is empty at the end.
        ValidationErrors errors = new ValidationErrors();
        RerankerOuterClass.CreateRerankerRequest.Builder builder = RerankerOuterClass.CreateRerankerRequest.newBuilder();
        
        // Required fields
        if (Strings.isNullOrEmpty(dto.displayName())) {
            errors.add(KEY_DISPLAY_NAME, "Display name is required");
        } else {
            builder.setDisplayName(dto.displayName().trim());
        }
        
        if (dto.providerType() == null) {
            errors.add(KEY_PROVIDER_TYPE, "Provider type is required");
        } else {
            builder.setProviderType(convertProviderType(dto.providerType()));
        }
        
        if (Strings.isNullOrEmpty(dto.endpointUrl())) {
            errors.add(KEY_ENDPOINT_URL, "Endpoint URL is required");
        } else {
            builder.setEndpointUrl(dto.endpointUrl().trim());
        }
        
        if (Strings.isNullOrEmpty(dto.modelIdentifier())) {
            errors.add(KEY_MODEL_IDENTIFIER, "Model identifier is required");
        } else {
            builder.setModelIdentifier(dto.modelIdentifier().trim());
        }
        
        // Optional fields
        if (!Strings.isNullOrEmpty(dto.description())) {
            builder.setDescription(dto.description().trim());
        }
        
        if (!Strings.isNullOrEmpty(dto.apiPath())) {
            builder.setApiPath(dto.apiPath().trim());
        }
        
        // Each modality is mapped in list order and appended. A null or empty list leaves the
        // repeated field unset.
        if (dto.supportedModalities() != null && !dto.supportedModalities().isEmpty()) {
            for (Modality modality : dto.supportedModalities()) {
                builder.addSupportedModalities(convertModality(modality));
            }
        }
        
        // Passing builder::setCredentials lets the shared helper fill either the create or the
        // update builder without knowing its type.
        addOptionalCredentials(dto.credentials(), builder::setCredentials, errors);
        
        if (dto.labels() != null && !dto.labels().isEmpty()) {
            // Any exception thrown while the protobuf map copies the labels is caught and recorded
            // under the labels key. It therefore surfaces as a validation error rather than
            // escaping the method.
            try {
                builder.putAllLabels(dto.labels());
            } catch (Exception e) {
                errors.add(KEY_LABELS, "Invalid labels format: " + e.getMessage());
            }
        }
        
        if (!Strings.isNullOrEmpty(dto.version())) {
            builder.setVersion(dto.version().trim());
        }
        
        if (!Strings.isNullOrEmpty(dto.monitoringEndpoint())) {
            builder.setMonitoringEndpoint(dto.monitoringEndpoint().trim());
        }
        
        // Both IDs are optional on create. An absent value leaves the field unset. A present value
        // that cannot be parsed records "Invalid UUID format" and also leaves the field unset.
        if (!Strings.isNullOrEmpty(dto.ownerId())) {
            extractUuidFromDto(dto.ownerId(), KEY_OWNER_ID, false, errors)
                .ifPresent(builder::setOwnerId);
        }
        if (!Strings.isNullOrEmpty(dto.rerankerId())) {
            extractUuidFromDto(dto.rerankerId(), KEY_RERANKER_ID, false, errors)
                .ifPresent(builder::setRerankerId);
        }
        
        // Throws with every collected error. Reaching build means all four required fields were
        // set.
        errors.throwIfPresent();
        return builder.build();
    }
    
    // ============= UPDATE REQUEST BUILDING =============
    
    public static RerankerOuterClass.UpdateRerankerRequest fromUpdateDto(UpdateRerankerRequest dto, String pathRerankerId) throws ValidationException {
        ValidationErrors errors = new ValidationErrors();
        RerankerOuterClass.UpdateRerankerRequest.Builder builder = RerankerOuterClass.UpdateRerankerRequest.newBuilder();
        
        // Required path parameter
        extractUuidFromDto(pathRerankerId, KEY_RERANKER_ID, true, errors)
            .ifPresent(builder::setRerankerId);
        
        // Validate label strategy conflicts
        try {
            // A conflict is reported against both label keys, so a client sees the error on either
            // field. Processing continues so that errors in other fields are gathered too.
            dto.validateLabelStrategy();
        } catch (IllegalArgumentException e) {
            errors.add(KEY_REPLACE_LABELS, "Cannot specify both replaceLabels and mergeLabels");
            errors.add(KEY_MERGE_LABELS, "Cannot specify both replaceLabels and mergeLabels");
        }
        
        // Optional fields - only set if provided
        if (!Strings.isNullOrEmpty(dto.displayName())) {
            builder.setDisplayName(dto.displayName().trim());
        }
        
        if (!Strings.isNullOrEmpty(dto.description())) {
            builder.setDescription(dto.description().trim());
        }
        
        if (!Strings.isNullOrEmpty(dto.endpointUrl())) {
            builder.setEndpointUrl(dto.endpointUrl().trim());
        }

        if (!Strings.isNullOrEmpty(dto.apiPath())) {
            builder.setApiPath(dto.apiPath().trim());
        }
        
        if (!Strings.isNullOrEmpty(dto.modelIdentifier())) {
            builder.setModelIdentifier(dto.modelIdentifier().trim());
        }
        
        if (dto.supportedModalities() != null && !dto.supportedModalities().isEmpty()) {
            for (Modality modality : dto.supportedModalities()) {
                builder.addSupportedModalities(convertModality(modality));
            }
        }
        
        addOptionalCredentials(dto.credentials(), builder::setCredentials, errors);
        
        // Handle label update strategy
        if (dto.replaceLabels() != null) {
            try {
                builder.setReplaceLabels(Common.StringMap.newBuilder()
                    .putAllLabels(dto.replaceLabels())
                    .build());
            } catch (Exception e) {
                errors.add(KEY_REPLACE_LABELS, "Invalid replace labels format: " + e.getMessage());
            }
        } else if (dto.mergeLabels() != null) {
            try {
                builder.setMergeLabels(Common.StringMap.newBuilder()
                    .putAllLabels(dto.mergeLabels())
                    .build());
            } catch (Exception e) {
                errors.add(KEY_MERGE_LABELS, "Invalid merge labels format: " + e.getMessage());
            }
        }
        
        if (!Strings.isNullOrEmpty(dto.version())) {
            builder.setVersion(dto.version().trim());
        }
        
        if (!Strings.isNullOrEmpty(dto.monitoringEndpoint())) {
            builder.setMonitoringEndpoint(dto.monitoringEndpoint().trim());
        }
        
        errors.throwIfPresent();
        return builder.build();
    }

    /**
     * Does nothing for a null DTO. On a mapper failure it records the failure's message, or a
     * fixed fallback when that message is null. It then skips the setter, so no partial
     * credentials reach the builder.
     */
    private static void addOptionalCredentials(EndpointAuthenticationDto dto,
                                               Consumer<Credentials.EndpointAuthentication> setter,
                                               ValidationErrors errors) {
        if (dto == null) {
            return;
        }
        var mapped = CredentialPayloadMapper.toProto(dto);
        if (mapped.isFailure()) {
            errors.add(KEY_CREDENTIALS, Optional.ofNullable(mapped.getError().getMessage())
                    .orElse("Invalid credentials payload"));
            return;
        }
        setter.accept(mapped.getValue());
    }
    
    // ============= GET REQUEST BUILDING =============
    
    public static RerankerOuterClass.GetRerankerRequest fromGetDto(String rerankerId) throws ValidationException {
        ValidationErrors errors = new ValidationErrors();
        RerankerOuterClass.GetRerankerRequest.Builder builder = RerankerOuterClass.GetRerankerRequest.newBuilder();
        
        // Get and delete take only the required path ID. An empty or malformed ID makes
        // throwIfPresent throw before build.
        extractUuidFromDto(rerankerId, KEY_RERANKER_ID, true, errors)
            .ifPresent(builder::setRerankerId);
        
        errors.throwIfPresent();
        return builder.build();
    }
    
    // ============= DELETE REQUEST BUILDING =============
    
    public static RerankerOuterClass.DeleteRerankerRequest fromDeleteDto(String rerankerId) throws ValidationException {
        ValidationErrors errors = new ValidationErrors();
        RerankerOuterClass.DeleteRerankerRequest.Builder builder = RerankerOuterClass.DeleteRerankerRequest.newBuilder();
        
        extractUuidFromDto(rerankerId, KEY_RERANKER_ID, true, errors)
            .ifPresent(builder::setRerankerId);
        
        errors.throwIfPresent();
        return builder.build();
    }
    
    // ============= LIST REQUEST BUILDING =============
    
    public static RerankerOuterClass.ListRerankersRequest fromListDto(
            String ownerId,
            ProviderType providerType,
            Map<String, String> labelSelectors) throws ValidationException {
        ValidationErrors errors = new ValidationErrors();
        RerankerOuterClass.ListRerankersRequest.Builder builder = RerankerOuterClass.ListRerankersRequest.newBuilder();
        
        // List filters are all optional, and only the ones supplied are added to the request.
        if (!Strings.isNullOrEmpty(ownerId)) {
            extractUuidFromDto(ownerId, KEY_OWNER_ID, false, errors)
                .ifPresent(builder::setOwnerId);
        }

        if (providerType != null) {
            builder.setProviderType(convertProviderType(providerType));
        }
        
        if (labelSelectors != null && !labelSelectors.isEmpty()) {
            try {
                builder.putAllLabelSelectors(labelSelectors);
            } catch (Exception e) {
                // This error key is a literal rather than one of the constants above.
                errors.add("labelSelectors", "Invalid label selectors format: " + e.getMessage());
            }
        }
        
        errors.throwIfPresent();
        return builder.build();
    }
    
    // ============= UTILITY METHODS =============
    
    private static Optional<ByteString> extractUuidFromDto(String uuidStr, String fieldPath, boolean required, ValidationErrors errors) {
        // Returns empty whenever the ID is missing or invalid, after recording an error if one is
        // needed. Callers can therefore use ifPresent and never set a bad value. A missing
        // optional ID adds no error.
        if (Strings.isNullOrEmpty(uuidStr)) {
            if (required) {
                errors.add(fieldPath, "Field is required");
            }
            return Optional.empty();
        }
        
        // Surrounding spaces are trimmed before parsing, so an ID sent with padding is still
        // accepted when the inner text parses.
        Result2<ByteString> conversionResult = convertHexToUuidBytes(uuidStr.trim());
        if (conversionResult.isFailure()) {
            // The parser's own error detail is dropped here, and clients always see the fixed
            // "Invalid UUID format" message.
            errors.add(fieldPath, "Invalid UUID format");
            return Optional.empty();
        }
        
        return Optional.of(conversionResult.getValue());
    }
    
    /**
     * Converts a UUID string to ByteString.
     * @param hexId The UUID string
     * @return Result containing ByteString with the binary UUID value on success, or error on failure
     */
    private static Result2<ByteString> convertHexToUuidBytes(String hexId) {
        // Parses through IdGenerator.parseUuidBytes and copies the resulting bytes into an
        // immutable ByteString. A parse failure is passed on with its original error.
        Result2<byte[]> parsed = IdGenerator.parseUuidBytes(hexId);
        if (parsed.isFailure()) {
            return Result2.failure(parsed.getError());
        }
        return Result2.success(ByteString.copyFrom(parsed.getValue()));
    }
    
    /**
     * Callers check for null before calling, because switching on a null enum throws
     * NullPointerException. The switch expression has no default, so it must cover every
     * ProviderType constant to compile.
     */
    private static Common.ProviderType convertProviderType(ProviderType providerType) {
        return switch (providerType) {
            case OPENAI -> Common.ProviderType.PROVIDER_TYPE_OPENAI;
            case TEI -> Common.ProviderType.PROVIDER_TYPE_TEI;
            case VLLM -> Common.ProviderType.PROVIDER_TYPE_VLLM;
            case LLAMA_CPP -> Common.ProviderType.PROVIDER_TYPE_LLAMA_CPP;
            case VOYAGE -> Common.ProviderType.PROVIDER_TYPE_VOYAGE;
            case COHERE -> Common.ProviderType.PROVIDER_TYPE_COHERE;
            case JINA -> Common.ProviderType.PROVIDER_TYPE_JINA;
        };
    }
    
    /**
     * Same exhaustive mapping for modalities: every DTO Modality constant needs a case here for
     * the code to compile.
     */
    private static Common.Modality convertModality(Modality modality) {
        return switch (modality) {
            case TEXT -> Common.Modality.MODALITY_TEXT;
            case AUDIO -> Common.Modality.MODALITY_AUDIO;
            case VIDEO -> Common.Modality.MODALITY_VIDEO;
            case IMAGE -> Common.Modality.MODALITY_IMAGE;
        };
    }

}
