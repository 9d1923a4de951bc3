/*
 * Job payload naming the memories to process and an optional page-image flag. The constructor
 * rejects a null or empty id list and stores an immutable copy. Factories store the flag as TRUE
 * or null, so with NON_NULL a false flag is left out of the JSON, and shouldExtractPageImages
 * reads null as false.
 */
package com.lanvivio.doc;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Immutable payload of a document processor job.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record DocumentProcessorJobPayload(List<UUID> memoryIds, @Nullable Boolean extractPageImages) {

    public DocumentProcessorJobPayload(List<UUID> memoryIds, @Nullable Boolean extractPageImages) {
        Objects.requireNonNull(memoryIds, "memoryIds");
        if (memoryIds.isEmpty()) {
            throw new IllegalArgumentException("memoryIds must not be empty");
        }
        // List.copyOf makes the stored list immutable and also throws on null elements.
        this.memoryIds = List.copyOf(new ArrayList<>(memoryIds));
        this.extractPageImages = extractPageImages;
    }

    public DocumentProcessorJobPayload(List<UUID> memoryIds) {
        this(memoryIds, null);
    }

    public static DocumentProcessorJobPayload ofSingle(UUID memoryId) {
        return ofSingle(Objects.requireNonNull(memoryId, "memoryId"), false);
    }

    public static DocumentProcessorJobPayload ofSingle(UUID memoryId, boolean extractPageImages) {
        Objects.requireNonNull(memoryId, "memoryId");
        // False becomes null so it is left out when serialized.
        return new DocumentProcessorJobPayload(List.of(memoryId), extractPageImages ? Boolean.TRUE : null);
    }

    public static DocumentProcessorJobPayload ofMany(List<UUID> memoryIds) {
        return new DocumentProcessorJobPayload(memoryIds, null);
    }

    public static DocumentProcessorJobPayload ofMany(List<UUID> memoryIds, boolean extractPageImages) {
        return new DocumentProcessorJobPayload(memoryIds, extractPageImages ? Boolean.TRUE : null);
    }

    public boolean shouldExtractPageImages() {
        return Boolean.TRUE.equals(extractPageImages);
    }
}
