/*
 * Converts REST request objects for creating, updating, deleting, fetching and listing spaces into
 * protobuf request messages, validating each field along the way. Each public method makes its own
 * ValidationErrors collector and proto builder. It sets only the fields that pass their checks and
 * records a keyed message for each field that fails. It calls throwIfPresent just before build, so
 * one call can report problems in several fields together. Every textual ID goes through
 * convertHexToUuidBytes, whose failure detail is dropped in favour of a per-field message, and the
 * class keeps no state between calls.
 */
package com.lanvivio.rest;

import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.convert.ProtoMapper;
import com.lanvivio.rest.dto.CreateSpaceRequest;
import com.lanvivio.rest.dto.ListSpacesRequest;
import com.lanvivio.rest.dto.SpaceEmbedderConfig;
import com.lanvivio.rest.dto.UpdateSpaceRequest;
import com.lanvivio.rest.validation.ValidationErrors;
import com.lanvivio.rest.validation.ValidationException;
import com.lanvivio.convert2.IdGenerator;
import com.google.common.base.Strings;
import com.google.protobuf.ByteString;

import lanvivio.v1.Common;
import lanvivio.v1.SpaceOuterClass;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Builder utility for converting REST DTOs to gRPC proto requests.
 */
public final class SpaceRequestBuilder {
    
    // Field keys for error reporting
    private static final String KEY_NAME = "name";
    private static final String KEY_LABELS = "labels";
    /**
     * Also serves as the prefix of indexed error keys; for example, a bad ID in the third embedder
     * is reported under spaceEmbedders[2].embedderId.
     */
    private static final String KEY_SPACE_EMBEDDERS = "spaceEmbedders";
    private static final String KEY_OWNER_ID = "ownerId";
    private static final String KEY_DEFAULT_CHUNKING_CONFIG = "defaultChunkingConfig";
    private static final String KEY_REPLACE_LABELS = "replaceLabels";
    private static final String KEY_MERGE_LABELS = "mergeLabels";
    private static final String KEY_SPACE_ID = "spaceId";
    private static final String KEY_EMBEDDER_ID = "embedderId";
    private static final String KEY_DEFAULT_RETRIEVAL_WEIGHT = "defaultRetrievalWeight";
    private static final String KEY_LABEL_SELECTORS = "labelSelectors";
    private static final String KEY_NAME_FILTER = "nameFilter";
    private static final String KEY_MAX_RESULTS = "maxResults";
    private static final String KEY_NEXT_TOKEN = "nextToken";
    private static final String KEY_SORT_BY = "sortBy";
    private static final String KEY_SORT_ORDER = "sortOrder";
    
    
    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private SpaceRequestBuilder() {
        // Utility class
    }
    
    /**
     * Converts CreateSpaceRequest DTO to protobuf message.
     */
    public static SpaceOuterClass.CreateSpaceRequest fromCreateDto(CreateSpaceRequest dto) 
            throws ValidationException {
        // The dto must be non-null, since its accessors are called without a null check; the same
        // holds for each element of spaceEmbedders.
        ValidationErrors errors = new ValidationErrors();
        SpaceOuterClass.CreateSpaceRequest.Builder builder = 
                SpaceOuterClass.CreateSpaceRequest.newBuilder();
        
        // Validate and set name
        if (Strings.isNullOrEmpty(dto.name())) {
            errors.add(KEY_NAME, "Name is required");
        } else if (dto.name().trim().isEmpty()) {
            errors.add(KEY_NAME, "Name cannot be empty or whitespace only");
        } else if (dto.name().length() > 255) {
            errors.add(KEY_NAME, "Name must be 255 characters or less");
        } else {
            // Null or empty gets the "required" message, and a blank value such as three spaces
            // gets the whitespace message. The 255 limit is measured on the untrimmed string,
            // while the trimmed value is stored, so "  ab  " is sent as "ab".
            builder.setName(dto.name().trim());
        }
        
        // Validate and set space embedders
        if (dto.spaceEmbedders() == null || dto.spaceEmbedders().isEmpty()) {
            errors.add(KEY_SPACE_EMBEDDERS, "At least one space embedder is required");
        } else {
            // Each embedder is checked on its own. An invalid entry is left out of the builder,
            // but later entries are still examined, so every bad entry is reported in one pass.
            for (int i = 0; i < dto.spaceEmbedders().size(); i++) {
                SpaceEmbedderConfig config = dto.spaceEmbedders().get(i);
                String keyPrefix = KEY_SPACE_EMBEDDERS + "[" + i + "]";
                
                if (Strings.isNullOrEmpty(config.embedderId())) {
                    errors.add(keyPrefix + "." + KEY_EMBEDDER_ID, "Embedder ID is required");
                } else {
                    Result2<ByteString> uuidResult = convertHexToUuidBytes(config.embedderId());
                    if (uuidResult.isFailure()) {
                        errors.add(keyPrefix + "." + KEY_EMBEDDER_ID, "Invalid embedder ID format");
                    } else {
                        // A missing weight defaults to 1.0, and zero is accepted. The negative
                        // check runs first, so negative infinity gets the non-negative message.
                        // NaN fails every comparison (NaN < 0 is false), so NaN and positive
                        // infinity fall through to the valid-number message.
                        double weight = config.defaultRetrievalWeight() != null ? 
                                config.defaultRetrievalWeight() : 1.0;
                        if (weight < 0) {
                            errors.add(keyPrefix + "." + KEY_DEFAULT_RETRIEVAL_WEIGHT, 
                                     "Default retrieval weight must be non-negative");
                        } else if (Double.isNaN(weight) || Double.isInfinite(weight)) {
                            errors.add(keyPrefix + "." + KEY_DEFAULT_RETRIEVAL_WEIGHT, 
                                     "Default retrieval weight must be a valid number");
                        } else {
                            builder.addSpaceEmbedders(SpaceOuterClass.SpaceEmbedderConfig.newBuilder()
                                    .setEmbedderId(uuidResult.getValue())
                                    .setDefaultRetrievalWeight(weight)
                                    .build());
                        }
                    }
                }
            }
        }
        
        // Set public read
        if (dto.publicRead() != null) {
            // publicRead is a boxed Boolean, and null leaves the proto field unset rather than
            // writing false.
            builder.setPublicRead(dto.publicRead());
        }
        
        // Set owner ID
        if (!Strings.isNullOrEmpty(dto.ownerId())) {
            // The owner ID is optional: null or empty skips it, but a non-empty value that does
            // not parse is an error.
            Result2<ByteString> uuidResult = convertHexToUuidBytes(dto.ownerId());
            if (uuidResult.isFailure()) {
                errors.add(KEY_OWNER_ID, "Invalid owner ID format");
            } else {
                builder.setOwnerId(uuidResult.getValue());
            }
        }
        
        // Set labels
        if (dto.labels() != null && !dto.labels().isEmpty()) {
            // Each key is checked for emptiness and length, and each value for length; a null
            // value passes the value check. No limit on the number of labels applies on this path,
            // unlike the update path.
            for (String key : dto.labels().keySet()) {
                if (Strings.isNullOrEmpty(key)) {
                    errors.add(KEY_LABELS, "Label keys cannot be null or empty");
                } else if (key.length() > 255) {
                    errors.add(KEY_LABELS, "Label key '" + key + "' must be 255 characters or less");
                }
                String value = dto.labels().get(key);
                if (value != null && value.length() > 255) {
                    errors.add(KEY_LABELS, "Label value for key '" + key + "' must be 255 characters or less");
                }
            }
            // hasErrors covers every error recorded so far in this call, including name and
            // embedder errors. So the labels are copied only when nothing earlier has failed;
            // otherwise the throw at the end ends the call either way.
            if (!errors.hasErrors()) {
                builder.putAllLabels(dto.labels());
            }
        }
        
        // Validate and set default chunking config
        if (dto.defaultChunkingConfig() == null) {
            errors.add(KEY_DEFAULT_CHUNKING_CONFIG, "Default chunking config is required");
        } else {
            // Verify exactly one strategy is provided
            int strategyCount = 0;
            // Counts the strategy fields that are non-null. Exactly one must be set: none plus
            // sentence gives a count of 2 and the "exactly one" error, and no strategy gives 0 and
            // the "required" error.
            if (dto.defaultChunkingConfig().none() != null) strategyCount++;
            if (dto.defaultChunkingConfig().recursive() != null) strategyCount++;
            if (dto.defaultChunkingConfig().sentence() != null) strategyCount++;
            
            if (strategyCount == 0) {
                errors.add(KEY_DEFAULT_CHUNKING_CONFIG, "Chunking strategy is required");
            } else if (strategyCount > 1) {
                errors.add(KEY_DEFAULT_CHUNKING_CONFIG, "Exactly one chunking strategy must be provided");
            } else {
                // ProtoMapper gets the shared collector, so anything it records is reported
                // alongside the other field errors. Its result is set on the builder regardless of
                // what it recorded.
                Common.ChunkingConfig chunkingConfig = ProtoMapper.chunkingConfigToProto(dto.defaultChunkingConfig(), errors);
                builder.setDefaultChunkingConfig(chunkingConfig);
            }
        }
        
        // Set optional space ID
        if (!Strings.isNullOrEmpty(dto.spaceId())) {
            // The space ID is optional on create; when present, it must parse like the other IDs.
            Result2<ByteString> uuidResult = convertHexToUuidBytes(dto.spaceId());
            if (uuidResult.isFailure()) {
                errors.add(KEY_SPACE_ID, "Invalid space ID format");
            } else {
                builder.setSpaceId(uuidResult.getValue());
            }
        }
        
        // Every check above has run by this point, so the ValidationException can carry all field
        // errors at once instead of only the first.
        errors.throwIfPresent();
        return builder.build();
    }
    
    /**
     * Converts UpdateSpaceRequest DTO to protobuf message.
     */
    public static SpaceOuterClass.UpdateSpaceRequest fromUpdateDto(UpdateSpaceRequest dto, String spaceId) 
            throws ValidationException {
        // spaceId comes separately from the dto, which must itself be non-null.
        ValidationErrors errors = new ValidationErrors();
        SpaceOuterClass.UpdateSpaceRequest.Builder builder = 
                SpaceOuterClass.UpdateSpaceRequest.newBuilder();
        
        // Validate and set space ID
        if (Strings.isNullOrEmpty(spaceId)) {
            errors.add(KEY_SPACE_ID, "Space ID is required");
        } else {
            Result2<ByteString> uuidResult = convertHexToUuidBytes(spaceId);
            if (uuidResult.isFailure()) {
                errors.add(KEY_SPACE_ID, "Invalid space ID format");
            } else {
                builder.setSpaceId(uuidResult.getValue());
            }
        }
        
        // Check that only one label operation is requested
        boolean hasReplace = dto.replaceLabels() != null;
        // These are presence checks only, so an empty map still counts as a requested label
        // operation.
        boolean hasMerge = dto.mergeLabels() != null;
        if (hasReplace && hasMerge) {
            // The same message goes under both keys. Neither label set is applied afterwards,
            // because each branch below requires exactly one of the two.
            errors.add(KEY_REPLACE_LABELS, "Cannot specify both replaceLabels and mergeLabels");
            errors.add(KEY_MERGE_LABELS, "Cannot specify both replaceLabels and mergeLabels");
        }
        
        // Validate and set name if provided
        if (dto.name() != null) {
            // A null name leaves the name unchanged, while a present name must be non-blank. As on
            // create, the 255 limit applies before trimming and the trimmed value is stored.
            if (dto.name().trim().isEmpty()) {
                errors.add(KEY_NAME, "Name cannot be empty or whitespace only");
            } else if (dto.name().length() > 255) {
                errors.add(KEY_NAME, "Name must be 255 characters or less");
            } else {
                builder.setName(dto.name().trim());
            }
        }
        
        // Set public read
        if (dto.publicRead() != null) {
            builder.setPublicRead(dto.publicRead());
        }
        
        // Set label operation if provided
        if (hasReplace && !hasMerge) {
            Map<String, String> labels = Objects.requireNonNull(dto.replaceLabels(), KEY_REPLACE_LABELS);
            // Validate labels (at most 100)
            if (labels.size() > 100) {
                errors.add(KEY_REPLACE_LABELS, "Cannot have more than 100 labels");
            } else {
                // Uses the same key and value rules as create, reported under replaceLabels. A map
                // of 101 entries is rejected on size alone and its keys are not examined.
                for (String key : labels.keySet()) {
                    if (Strings.isNullOrEmpty(key)) {
                        errors.add(KEY_REPLACE_LABELS, "Label keys cannot be null or empty");
                    } else if (key.length() > 255) {
                        errors.add(KEY_REPLACE_LABELS, "Label key '" + key + "' must be 255 characters or less");
                    }
                    String value = labels.get(key);
                    if (value != null && value.length() > 255) {
                        errors.add(KEY_REPLACE_LABELS, "Label value for key '" + key + "' must be 255 characters or less");
                    }
                }
                // This guard also counts earlier space ID and name errors in this call. The
                // validated map is wrapped in a StringMap message before being set on the request.
                if (!errors.hasErrors()) {
                    Common.StringMap.Builder labelsBuilder = Common.StringMap.newBuilder();
                    labelsBuilder.putAllLabels(labels);
                    builder.setReplaceLabels(labelsBuilder.build());
                }
            }
        } else if (hasMerge && !hasReplace) {
            // Mirrors the replace branch exactly, but reports errors under mergeLabels and sets
            // the merge field instead.
            Map<String, String> labels = Objects.requireNonNull(dto.mergeLabels(), KEY_MERGE_LABELS);
            // Validate labels (at most 100)
            if (labels.size() > 100) {
                errors.add(KEY_MERGE_LABELS, "Cannot have more than 100 labels");
            } else {
                for (String key : labels.keySet()) {
                    if (Strings.isNullOrEmpty(key)) {
                        errors.add(KEY_MERGE_LABELS, "Label keys cannot be null or empty");
                    } else if (key.length() > 255) {
                        errors.add(KEY_MERGE_LABELS, "Label key '" + key + "' must be 255 characters or less");
                    }
                    String value = labels.get(key);
                    if (value != null && value.length() > 255) {
                        errors.add(KEY_MERGE_LABELS, "Label value for key '" + key + "' must be 255 characters or less");
                    }
                }
                // As in the replace branch, any earlier error in this call keeps the merge labels
                // off the builder.
                if (!errors.hasErrors()) {
                    Common.StringMap.Builder labelsBuilder = Common.StringMap.newBuilder();
                    labelsBuilder.putAllLabels(labels);
                    builder.setMergeLabels(labelsBuilder.build());
                }
            }
        }
        
        // Collects the space ID, label-conflict, name and label errors into a single exception
        // before anything is built.
        errors.throwIfPresent();
        return builder.build();
    }
    
    /**
     * Builds a DeleteSpaceRequest protobuf message from a space ID.
     */
    public static SpaceOuterClass.DeleteSpaceRequest fromDeleteDto(String spaceId) 
            throws ValidationException {
        // The space ID is required here: null or empty gives "required", and any other value must
        // parse as a UUID.
        ValidationErrors errors = new ValidationErrors();
        SpaceOuterClass.DeleteSpaceRequest.Builder builder = 
                SpaceOuterClass.DeleteSpaceRequest.newBuilder();
        
        if (Strings.isNullOrEmpty(spaceId)) {
            errors.add(KEY_SPACE_ID, "Space ID is required");
        } else {
            Result2<ByteString> uuidResult = convertHexToUuidBytes(spaceId);
            if (uuidResult.isFailure()) {
                errors.add(KEY_SPACE_ID, "Invalid space ID format");
            } else {
                builder.setSpaceId(uuidResult.getValue());
            }
        }
        
        errors.throwIfPresent();
        return builder.build();
    }
    
    /**
     * Builds a GetSpaceRequest protobuf message from a space ID.
     */
    public static SpaceOuterClass.GetSpaceRequest fromGetDto(String spaceId) 
            throws ValidationException {
        // Applies the same space ID rules as delete, but builds a get request.
        ValidationErrors errors = new ValidationErrors();
        SpaceOuterClass.GetSpaceRequest.Builder builder = 
                SpaceOuterClass.GetSpaceRequest.newBuilder();
        
        if (Strings.isNullOrEmpty(spaceId)) {
            errors.add(KEY_SPACE_ID, "Space ID is required");
        } else {
            Result2<ByteString> uuidResult = convertHexToUuidBytes(spaceId);
            if (uuidResult.isFailure()) {
                errors.add(KEY_SPACE_ID, "Invalid space ID format");
            } else {
                builder.setSpaceId(uuidResult.getValue());
            }
        }
        
        errors.throwIfPresent();
        return builder.build();
    }
    
    /**
     * Converts ListSpacesRequest DTO to protobuf message.
     */
    public static SpaceOuterClass.ListSpacesRequest fromListDto(ListSpacesRequest dto) 
            throws ValidationException {
        // The dto must be non-null; every filter in it is optional, and an unset filter leaves the
        // proto field at its default.
        ValidationErrors errors = new ValidationErrors();
        SpaceOuterClass.ListSpacesRequest.Builder builder = 
                SpaceOuterClass.ListSpacesRequest.newBuilder();
        
        // Set owner ID filter
        if (!Strings.isNullOrEmpty(dto.ownerId())) {
            Result2<ByteString> uuidResult = convertHexToUuidBytes(dto.ownerId());
            if (uuidResult.isFailure()) {
                errors.add(KEY_OWNER_ID, "Invalid owner ID format");
            } else {
                builder.setOwnerId(uuidResult.getValue());
            }
        }
        
        // Set label selectors
        if (dto.labelSelectors() != null && !dto.labelSelectors().isEmpty()) {
            // Selectors follow the same key and value rules as labels. They are copied only if no
            // error at all has been recorded yet, so an invalid ownerId also keeps the selectors
            // out.
            for (String key : dto.labelSelectors().keySet()) {
                if (Strings.isNullOrEmpty(key)) {
                    errors.add(KEY_LABEL_SELECTORS, "Label selector keys cannot be null or empty");
                } else if (key.length() > 255) {
                    errors.add(KEY_LABEL_SELECTORS, "Label selector key '" + key + "' must be 255 characters or less");
                }
                String value = dto.labelSelectors().get(key);
                if (value != null && value.length() > 255) {
                    errors.add(KEY_LABEL_SELECTORS, "Label selector value for key '" + key + "' must be 255 characters or less");
                }
            }
            if (!errors.hasErrors()) {
                builder.putAllLabelSelectors(dto.labelSelectors());
            }
        }
        
        // Set name filter
        if (!Strings.isNullOrEmpty(dto.nameFilter())) {
            // The name filter is sent as given, without trimming; only its length is limited.
            if (dto.nameFilter().length() > 255) {
                errors.add(KEY_NAME_FILTER, "Name filter must be 255 characters or less");
            } else {
                builder.setNameFilter(dto.nameFilter());
            }
        }
        
        // Set max results
        if (dto.maxResults() != null) {
            // The accepted range is 0 to 1000 inclusive. For example, 0 and 1000 are set on the
            // request, while -1 and 1001 each produce an error and leave the field unset.
            if (dto.maxResults() < 0) {
                errors.add(KEY_MAX_RESULTS, "Max results must be non-negative");
            } else if (dto.maxResults() > 1000) {
                errors.add(KEY_MAX_RESULTS, "Max results cannot exceed 1000");
            } else {
                builder.setMaxResults(dto.maxResults());
            }
        }
        
        // Set next token
        if (!Strings.isNullOrEmpty(dto.nextToken())) {
            // Reject overly long tokens
            if (dto.nextToken().length() > 10000) {
                // Tokens of up to 10000 characters are passed through unchanged; their content is
                // not inspected here.
                errors.add(KEY_NEXT_TOKEN, "Next token is too long");
            } else {
                builder.setNextToken(dto.nextToken());
            }
        }
        
        // Set sort by
        if (!Strings.isNullOrEmpty(dto.sortBy())) {
            // Valid sort fields
            String sortBy = dto.sortBy().toLowerCase(Locale.ROOT);
            // The comparison lowercases with Locale.ROOT, so it does not depend on the default
            // locale's case rules. The original string is what gets sent, so "Name" passes and is
            // set as "Name".
            if (!sortBy.equals("created_time") && 
                !sortBy.equals("name") && 
                !sortBy.equals("updated_time")) {
                errors.add(KEY_SORT_BY, "Sort by must be one of: created_time, name, updated_time");
            } else {
                builder.setSortBy(dto.sortBy());
            }
        }
        
        // Set sort order
        if (dto.sortOrder() != null) {
            try {
                // An IllegalArgumentException from toProtoSortOrder becomes a sortOrder field
                // error instead of leaving this method.
                builder.setSortOrder(dto.sortOrder().toProtoSortOrder());
            } catch (IllegalArgumentException e) {
                errors.add(KEY_SORT_ORDER, "Invalid sort order");
            }
        }
        
        errors.throwIfPresent();
        return builder.build();
    }
    
    /**
     * Parses a UUID string into its ByteString form.
     */
    private static Result2<ByteString> convertHexToUuidBytes(String uuidString) {
        // Null or empty fails without attempting to parse. Every caller here checks emptiness
        // first, so this branch only matters if it is called directly.
        if (Strings.isNullOrEmpty(uuidString)) {
            return Result2.failure(ServiceError.invalidArgument("UUID cannot be null or empty"));
        }
        
        try {
            // UUID.fromString throws IllegalArgumentException on malformed text, and that message
            // is appended to the failure. The callers in this class ignore the detail and record
            // only their own per-field message.
            UUID uuid = UUID.fromString(uuidString);
            return Result2.success(IdGenerator.toBytes(uuid));
        } catch (IllegalArgumentException e) {
            return Result2.failure(ServiceError.invalidArgument("Invalid UUID format: " + e.getMessage()));
        }
    }
}
