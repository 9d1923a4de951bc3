/*
 * Turns REST memory DTOs into protobuf requests for single create, multipart create, batch create,
 * batch get and batch delete, collecting validation problems instead of failing on the first one.
 * Each public method fills a fresh protobuf builder and adds field-keyed messages to a
 * ValidationErrors. Only after all checks does it call throwIfPresent, so one bad request reports
 * all its problems together. The private helpers are shared: extractUuidFromDto and
 * convertHexToUuidBytes parse hex UUID strings into ByteString ids, and extractContentFromDto
 * chooses between plain and base64 content. Batch create reuses fromDto for each element and
 * re-keys its errors by array index.
 */
package com.lanvivio.rest;

import com.lanvivio.convert.ProtoMapper;
import com.lanvivio.result.Result2;
import com.lanvivio.rest.dto.BatchCreateMemoryRequest;
import com.lanvivio.rest.dto.BatchDeleteMemoryRequest;
import com.lanvivio.rest.dto.BatchDeleteMemorySelectorRequest;
import com.lanvivio.rest.dto.BatchGetMemoryRequest;
import com.lanvivio.rest.dto.CreateMemoryRequest;
import com.lanvivio.rest.dto.FilteredDeleteMemorySelectorRequest;
import com.lanvivio.rest.validation.ValidationErrors;
import com.lanvivio.rest.validation.ValidationException;
import com.lanvivio.convert2.IdGenerator;
import com.google.protobuf.ByteString;

import lanvivio.v1.MemoryOuterClass;

import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Builder class for converting REST DTO CreateMemoryRequest to native protobuf CreateMemoryRequest.
 * Handles UUID validation, binary content processing, and metadata validation with error accumulation.
 */
public final class MemoryRequestBuilder {

    /**
     * Private so the class is only used through its static methods.
     */
    private MemoryRequestBuilder() {
        // Utility class
    }

    /**
     * Field keys used in error entries; they follow the DTO accessor names so a client can match
     * each error to the JSON field it sent.
     */
    private static final String KEY_MEMORY_ID = "memoryId";
    private static final String KEY_SPACE_ID = "spaceId";
    private static final String KEY_ORIGINAL_CONTENT = "originalContent";
    private static final String KEY_ORIGINAL_CONTENT_B64 = "originalContentB64";
    private static final String KEY_CONTENT_TYPE = "contentType";
    private static final String KEY_METADATA = "metadata";
    private static final String KEY_MEMORY_IDS = "memoryIds";
    private static final String KEY_REQUESTS = "requests";
    private static final String KEY_FILTER_SELECTOR = "filterSelector";
    private static final String KEY_STATUS_FILTER = "statusFilter";

    /**
     * Converts a REST DTO CreateMemoryRequest to native CreateMemoryRequest with comprehensive validation.
     *
     * @param dto The REST DTO to convert
     * @return The native CreateMemoryRequest
     * @throws ValidationException If the request contains invalid data
     */
    public static MemoryOuterClass.CreateMemoryRequest fromDto(CreateMemoryRequest dto)
            throws ValidationException {
        // Errors accumulate here rather than throwing at the first problem, so every later check
        // still runs and the client sees all invalid fields at once.
        ValidationErrors errors = new ValidationErrors();
        MemoryOuterClass.CreateMemoryRequest.Builder builder = MemoryOuterClass.CreateMemoryRequest.newBuilder();

        // Extract memory ID (optional)
        extractUuidFromDto(dto.memoryId(), KEY_MEMORY_ID, false, errors)
                .ifPresent(builder::setMemoryId);

        // Extract space ID (required)
        extractUuidFromDto(dto.spaceId(), KEY_SPACE_ID, true, errors)
                .ifPresent(builder::setSpaceId);

        // Process content
        Content content = extractContentFromDto(dto, errors);
        // Content is always set, as ByteString.EMPTY when extraction failed; in that case an error
        // entry has also been recorded for throwIfPresent to report.
        content.applyTo(builder);

        // Extract content type (required)
        if (dto.contentType() == null || dto.contentType().trim().isEmpty()) {
            // A contentType of only whitespace counts as missing; otherwise the trimmed value is
            // stored, so " text/plain " becomes "text/plain".
            errors.add(KEY_CONTENT_TYPE, "Content type is required");
        } else {
            builder.setContentType(dto.contentType().trim());
        }

        // Extract reference URL (optional)
        if (dto.originalContentRef() != null && !dto.originalContentRef().trim().isEmpty()) {
            // The reference is optional: a blank value is dropped rather than reported, and a
            // present one is stored trimmed.
            builder.setOriginalContentRef(dto.originalContentRef().trim());
        }

        // Extract metadata (optional)
        if (dto.metadata() != null) {
            try {
                // ProtoMapper turns the metadata map into a protobuf Struct; any exception from
                // that conversion becomes a metadata error carrying its message instead of
                // escaping the method.
                builder.setMetadata(ProtoMapper.mapToStruct((Map<String, Object>) dto.metadata()));
            } catch (Exception e) {
                errors.add(KEY_METADATA, "Invalid metadata format: " + e.getMessage());
            }
        }

        // Extract chunking config (optional)
        if (dto.chunkingConfig() != null) {
            try {
                // The same errors object is passed to the chunking-config mapper, and any
                // exception it throws is recorded under the chunkingConfig key.
                builder.setChunkingConfig(ProtoMapper.chunkingConfigToProto(dto.chunkingConfig(), errors));
            } catch (Exception e) {
                errors.add("chunkingConfig", "Invalid chunking config format: " + e.getMessage());
            }
        }

        // Only an explicit Boolean from the client is copied; null leaves the builder's field
        // untouched.
        if (dto.extractPageImages() != null) {
            builder.setExtractPageImages(dto.extractPageImages());
        }

        // Every check above has run by this point, so the exception lists each problem found in
        // the request.
        errors.throwIfPresent();
        return builder.build();
    }

    /**
     * Converts a REST DTO BatchCreateMemoryRequest to native BatchCreateMemoryRequest.
     *
     * @param dto The REST DTO to convert
     * @return The native BatchCreateMemoryRequest
     * @throws ValidationException If the request contains invalid data
     */
    public static MemoryOuterClass.BatchCreateMemoryRequest fromBatchDto(BatchCreateMemoryRequest dto)
            throws ValidationException {
        ValidationErrors errors = new ValidationErrors();

        // A null or empty list has no elements to check, so the error is thrown straight away
        // instead of waiting for throwIfPresent.
        if (dto.requests() == null || dto.requests().isEmpty()) {
            errors.add(KEY_REQUESTS, "Requests array cannot be null or empty");
            throw new ValidationException(errors.getErrors());
        }

        MemoryOuterClass.BatchCreateMemoryRequest.Builder builder = MemoryOuterClass.BatchCreateMemoryRequest.newBuilder();

        // Each element is converted on its own, and a failing element does not stop the loop.
        // Valid ones are still added and errors from every bad element are gathered.
        for (int i = 0; i < dto.requests().size(); i++) {
            CreateMemoryRequest requestDto = dto.requests().get(i);
            try {
                MemoryOuterClass.CreateMemoryRequest nativeRequest = fromDto(requestDto);
                builder.addRequests(nativeRequest);
            } catch (ValidationException e) {
                // Prefix errors with array index
                for (ValidationException.ValidationError error : e.getErrors()) {
                    // Nested field names get an index prefix. For example, a missing spaceId in
                    // the third element is reported as requests[2].spaceId.
                    errors.add("requests[" + i + "]." + error.field(), error.message());
                }
            }
        }

        // Throws if any element failed, so a partly valid batch is never returned.
        errors.throwIfPresent();
        return builder.build();
    }

    /**
     * Converts a REST DTO CreateMemoryRequest with binary content to native CreateMemoryRequest.
     * This method handles multipart/form-data uploads where content comes as binary data.
     *
     * @param dto The REST DTO to convert (without content fields for multipart uploads)
     * @param contentBytes Binary content data
     * @param contentType Content type used when the DTO has none (optional)
     * @param filename File name added to the metadata unless already present (optional)
     * @return The native CreateMemoryRequest
     * @throws ValidationException If the request contains invalid data
     */
    public static MemoryOuterClass.CreateMemoryRequest fromDtoWithBinary(CreateMemoryRequest dto, byte@Nullable[] contentBytes, @Nullable String contentType, @Nullable String filename)
            throws ValidationException {
        ValidationErrors errors = new ValidationErrors();
        MemoryOuterClass.CreateMemoryRequest.Builder builder = MemoryOuterClass.CreateMemoryRequest.newBuilder();

        extractUuidFromDto(dto.memoryId(), KEY_MEMORY_ID, false, errors)
                .ifPresent(builder::setMemoryId);

        extractUuidFromDto(dto.spaceId(), KEY_SPACE_ID, true, errors)
                .ifPresent(builder::setSpaceId);

        // In multipart mode the uploaded bytes are the content. A non-blank text or base64 content
        // field in the DTO is therefore reported as an error rather than ignored or merged.
        if (dto.originalContent() != null && !dto.originalContent().trim().isEmpty()) {
            errors.add(KEY_ORIGINAL_CONTENT, "originalContent is not allowed for multipart uploads");
        }
        if (dto.originalContentB64() != null && !dto.originalContentB64().trim().isEmpty()) {
            errors.add(KEY_ORIGINAL_CONTENT_B64, "originalContentB64 is not allowed for multipart uploads");
        }

        // Null and zero-length uploads are both treated as missing content.
        if (contentBytes == null || contentBytes.length == 0) {
            errors.add("content", "File content is required");
        } else {
            // ByteString.copyFrom copies the array, so later changes to contentBytes by the caller
            // do not alter the request.
            builder.setOriginalContent(ByteString.copyFrom(contentBytes));
        }

        // The DTO's contentType wins, and the contentType argument is used only when the DTO value
        // is null or blank. For example, DTO " " and argument "application/pdf " resolve to
        // "application/pdf".
        String resolvedContentType = dto.contentType() == null ? null : dto.contentType().trim();
        if (resolvedContentType == null || resolvedContentType.isEmpty()) {
            resolvedContentType = contentType == null ? null : contentType.trim();
        }
        if (resolvedContentType == null || resolvedContentType.isEmpty()) {
            errors.add(KEY_CONTENT_TYPE, "Content type is required");
        } else {
            builder.setContentType(resolvedContentType);
        }

        if (dto.originalContentRef() != null && !dto.originalContentRef().trim().isEmpty()) {
            builder.setOriginalContentRef(dto.originalContentRef().trim());
        }

        Map<String, Object> metadata = null;

        if (dto.metadata() != null) {
            try {
                // The DTO map is copied into a new HashMap, so the filename entry below can be
                // added without modifying the DTO's own map.
                metadata = new HashMap<>((Map<String, Object>) dto.metadata());
            } catch (Exception e) {
                errors.add(KEY_METADATA, "Invalid metadata format: " + e.getMessage());
            }
        }

        // A null or blank filename is ignored. putIfAbsent keeps a filename the client already put
        // in metadata, so metadata {filename: a.txt} with upload name b.txt stays a.txt.
        if (filename != null && !filename.isBlank()) {
            if (metadata == null) {
                metadata = new HashMap<>();
            }
            metadata.putIfAbsent("filename", filename);
        }

        // Conversion to Struct happens once, after the filename merge, so the stored metadata
        // holds the filename whether or not the DTO had metadata.
        if (metadata != null) {
            try {
                builder.setMetadata(ProtoMapper.mapToStruct(metadata));
            } catch (Exception e) {
                errors.add(KEY_METADATA, "Invalid metadata format: " + e.getMessage());
            }
        }

        if (dto.chunkingConfig() != null) {
            try {
                builder.setChunkingConfig(ProtoMapper.chunkingConfigToProto(dto.chunkingConfig(), errors));
            } catch (Exception e) {
                errors.add("chunkingConfig", "Invalid chunking config format: " + e.getMessage());
            }
        }

        if (dto.extractPageImages() != null) {
            builder.setExtractPageImages(dto.extractPageImages());
        }

        errors.throwIfPresent();
        return builder.build();
    }

    /**
     * Converts a REST DTO BatchGetMemoryRequest to native BatchGetMemoryRequest.
     */
    public static MemoryOuterClass.BatchGetMemoryRequest fromBatchGetDto(BatchGetMemoryRequest dto)
            throws ValidationException {
        ValidationErrors errors = new ValidationErrors();
        // Unlike batch delete, an empty id list is an error here, and it is thrown at once.
        if (dto.memoryIds() == null || dto.memoryIds().isEmpty()) {
            errors.add(KEY_MEMORY_IDS, "Memory IDs array cannot be null or empty");
            throw new ValidationException(errors.getErrors());
        }

        var builder = MemoryOuterClass.BatchGetMemoryRequest.newBuilder();
        // Null Boolean flags default to false.
        builder.setIncludeContent(dto.includeContent() != null && dto.includeContent());
        builder.setIncludeProcessingHistory(dto.includeProcessingHistory() != null && dto.includeProcessingHistory());
        for (int i = 0; i < dto.memoryIds().size(); i++) {
            String memoryId = dto.memoryIds().get(i);
            // Blank entries are recorded with their index, such as memoryIds[1], and skipped; the
            // loop keeps going to report every bad id.
            if (memoryId == null || memoryId.trim().isEmpty()) {
                errors.add(KEY_MEMORY_IDS + "[" + i + "]", "Memory ID cannot be null or empty");
                continue;
            }
            // Ids are trimmed before parsing, while the error message echoes the value as the
            // client sent it.
            var uuidResult = convertHexToUuidBytes(memoryId.trim());
            if (uuidResult.isError()) {
                errors.add(KEY_MEMORY_IDS + "[" + i + "]", "Invalid UUID format: " + memoryId);
            } else {
                builder.addMemoryIds(uuidResult.getValue());
            }
        }

        errors.throwIfPresent();
        return builder.build();
    }

    /**
     * Converts a REST DTO BatchDeleteMemoryRequest to native BatchDeleteMemoryRequest.
     */
    public static MemoryOuterClass.BatchDeleteMemoryRequest fromBatchDeleteDto(BatchDeleteMemoryRequest dto)
            throws ValidationException {
        ValidationErrors errors = new ValidationErrors();
        // A null or empty list is not an error: it yields an empty BatchDeleteMemoryRequest with
        // no selectors.
        if (dto.requests() == null || dto.requests().isEmpty()) {
            return MemoryOuterClass.BatchDeleteMemoryRequest.newBuilder().build();
        }

        var builder = MemoryOuterClass.BatchDeleteMemoryRequest.newBuilder();
        for (int i = 0; i < dto.requests().size(); i++) {
            BatchDeleteMemorySelectorRequest request = dto.requests().get(i);
            if (request == null) {
                errors.add(KEY_REQUESTS + "[" + i + "]", "Selector cannot be null");
                continue;
            }
            String memoryId = request.memoryId();
            FilteredDeleteMemorySelectorRequest filterSelector = request.filterSelector();
            // A memoryId counts as present only when non-blank after trimming, so a whitespace id
            // sent alongside a filterSelector is treated as a filter-only selector.
            String trimmedMemory = memoryId == null ? null : memoryId.trim();
            boolean hasMemory = trimmedMemory != null && !trimmedMemory.isEmpty();
            boolean hasFilter = filterSelector != null;
            // Equal flags mean both targets or neither were given; each selector must name exactly
            // one.
            if (hasMemory == hasFilter) {
                errors.add(KEY_REQUESTS + "[" + i + "]", "Exactly one of memoryId or filterSelector must be provided");
                continue;
            }

            var selectorBuilder = MemoryOuterClass.DeleteMemorySelector.newBuilder();
            if (hasMemory) {
                if (trimmedMemory == null) {
                    errors.add(KEY_REQUESTS + "[" + i + "].memoryId", "memoryId cannot be null");
                    continue;
                }
                // Each failure path below records an error keyed to the exact nested field and
                // moves on to the next element, so that selector is never added to the batch.
                var uuidResult = convertHexToUuidBytes(trimmedMemory);
                if (uuidResult.isError()) {
                    errors.add(KEY_REQUESTS + "[" + i + "].memoryId", "Invalid UUID format: " + trimmedMemory);
                    continue;
                }
                selectorBuilder.setMemoryId(uuidResult.getValue());
            } else {
                if (filterSelector == null) {
                    errors.add(KEY_REQUESTS + "[" + i + "].filterSelector", "filterSelector is required");
                    continue;
                }
                // A filter selector must name a space, and its id is trimmed before parsing.
                String spaceId = filterSelector.spaceId();
                String trimmedSpace = spaceId == null ? null : spaceId.trim();
                if (trimmedSpace == null || trimmedSpace.isEmpty()) {
                    errors.add(KEY_REQUESTS + "[" + i + "].filterSelector.spaceId", "spaceId is required");
                    continue;
                }
                var uuidResult = convertHexToUuidBytes(trimmedSpace);
                if (uuidResult.isError()) {
                    errors.add(KEY_REQUESTS + "[" + i + "].filterSelector.spaceId", "Invalid UUID format: " + trimmedSpace);
                    continue;
                }
                var filteredBuilder = MemoryOuterClass.FilteredDeleteMemorySelector.newBuilder()
                        .setSpaceId(uuidResult.getValue());
                if (filterSelector.statusFilter() != null && !filterSelector.statusFilter().trim().isEmpty()) {
                    // The status is upper-cased with Locale.ROOT before the enum lookup, so
                    // "pending" is looked up as "PENDING" whatever the default locale is. The
                    // error message quotes the value as sent.
                    String statusValue = filterSelector.statusFilter().trim().toUpperCase(Locale.ROOT);
                    try {
                        filteredBuilder.setStatusFilter(MemoryOuterClass.ProcessingStatus.valueOf(statusValue));
                    } catch (IllegalArgumentException ex) {
                        errors.add(KEY_REQUESTS + "[" + i + "].filterSelector.statusFilter", "Invalid statusFilter value: " + filterSelector.statusFilter());
                        continue;
                    }
                }
                // The optional filter expression is stored trimmed; a blank one means no filter is
                // set.
                if (filterSelector.filter() != null && !filterSelector.filter().trim().isEmpty()) {
                    filteredBuilder.setFilter(filterSelector.filter().trim());
                }
                selectorBuilder.setFilterSelector(filteredBuilder.build());
            }

            // Reached only when the selector passed every check for its branch.
            builder.addRequests(selectorBuilder.build());
        }

        // Throws if any selector failed, so a partial delete batch is never returned.
        errors.throwIfPresent();
        return builder.build();
    }

    /**
     * Extracts and validates UUID from DTO string.
     */
    private static Optional<ByteString> extractUuidFromDto(@Nullable String dtoValue, String fieldName, boolean required, ValidationErrors errors) {
        String value = dtoValue;
        // Blank input counts as absent. For an optional field this gives an empty Optional with no
        // error; for a required one it also records "Field is required".
        if (value == null || value.trim().isEmpty()) {
            if (required) {
                errors.add(fieldName, "Field is required");
            }
            return Optional.empty();
        }

        // Whitespace around the id is removed before parsing. A parse failure adds a generic error
        // and returns empty, so callers simply skip setting the field.
        var uuidResult = convertHexToUuidBytes(value.trim());
        if (uuidResult.isError()) {
            errors.add(fieldName, "Invalid UUID format");
            return Optional.empty();
        }

        return Optional.of(uuidResult.getValue());
    }

    /**
     * Extracts content from DTO (handles both plain text and base64-encoded content).
     */
    private static Content extractContentFromDto(CreateMemoryRequest dto, ValidationErrors errors) {
        String content = dto.originalContent();
        String contentB64 = dto.originalContentB64();

        // Both inputs are trimmed, so plain text content loses leading and trailing whitespace
        // before being stored, and whitespace-only values count as not provided.
        String normalizedContent = content == null ? null : content.trim();
        String normalizedContentB64 = contentB64 == null ? null : contentB64.trim();

        // Check that exactly one content field is provided
        boolean hasContent = normalizedContent != null && !normalizedContent.isEmpty();
        boolean hasContentB64 = normalizedContentB64 != null && !normalizedContentB64.isEmpty();

        // Giving both forms is rejected. The empty placeholder returned with each error keeps the
        // caller's applyTo call working.
        if (hasContent && hasContentB64) {
            errors.add("content", "Provide either originalContent or originalContentB64, but not both");
            return new Content(ByteString.EMPTY);
        }

        // Plain text is stored as its UTF-8 bytes.
        if (hasContent) {
            return new Content(ByteString.copyFromUtf8(normalizedContent));
        }

        if (hasContentB64) {
            try {
                // Base64.getDecoder() is the basic RFC 4648 decoder, so URL-safe characters or
                // embedded line breaks make decode throw IllegalArgumentException. That exception
                // becomes an originalContentB64 error.
                byte[] decodedBytes = Base64.getDecoder().decode(normalizedContentB64);
                return new Content(ByteString.copyFrom(decodedBytes));
            } catch (IllegalArgumentException e) {
                errors.add(KEY_ORIGINAL_CONTENT_B64, "Invalid base64 encoding: " + e.getMessage());
                return new Content(ByteString.EMPTY);
            }
        }

        // Having neither form is recorded under the generic content key, the same key used when
        // both are given.
        errors.add("content", "Either originalContent or originalContentB64 must be provided");
        return new Content(ByteString.EMPTY);
    }

    /**
     * Converts a hex-encoded UUID string to ByteString bytes.
     */
    private static Result2<ByteString> convertHexToUuidBytes(String hexUuid) {
        // Parsing is left to IdGenerator.parseHexUuid, and only the success type changes here. The
        // error is passed through unchanged and the parsed byte array is copied into a ByteString.
        Result2<byte[]> idResult = IdGenerator.parseHexUuid(hexUuid);
        if (idResult.isError()) {
            return Result2.failure(idResult.getError());
        }
        return Result2.success(ByteString.copyFrom(idResult.getValue()));
    }

    /**
     * Internal record to represent processed content.
     */
    private record Content(ByteString bytes) {
        /**
         * Applies the content to the appropriate field in the CreateMemoryRequest builder.
         */
        void applyTo(MemoryOuterClass.CreateMemoryRequest.Builder builder) {
            // Always sets originalContent, including ByteString.EMPTY when extraction failed.
            builder.setOriginalContent(bytes);
        }
    }
}
