/*
 * Describes the outgoing JSON shape of a memory, marked as the counterpart of the protobuf Memory
 * message. It covers content, identity, processing and page-image state, metadata and audit
 * fields.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.util.Map;

import org.jspecify.annotations.Nullable;

@OpenApiDescription("A memory with its processing state")
@OpenApiName("Memory")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.Memory.class)
public record MemoryResponse(
        @OpenApiDescription("ID of the memory") @OpenApiRequired String memoryId,
        @OpenApiDescription("ID of the space holding the memory") @OpenApiRequired String spaceId,
        @OpenApiDescription("Inline original content (base64 in JSON)") @OpenApiNullable byte @Nullable [] originalContent,
        @OpenApiDescription("Length of the original content in bytes") @OpenApiNullable @Nullable Long originalContentLength,
        @OpenApiDescription("SHA-256 of the original content (lowercase hex)") @OpenApiNullable @Nullable String originalContentSha256,
        @OpenApiDescription("Reference to externally stored original content") @OpenApiRequired String originalContentRef,
        @OpenApiDescription("MIME type of the original content") @OpenApiRequired String contentType,
        @OpenApiDescription("Processing status: PENDING, PROCESSING, COMPLETED or FAILED") @OpenApiRequired String processingStatus,
        @OpenApiDescription("Status of the page-image renditions") @OpenApiRequired String pageImageStatus,
        @OpenApiDescription("Number of page images") @OpenApiRequired int pageImageCount,
        @OpenApiDescription("User metadata") @OpenApiRequired Map<String, Object> metadata,
        @OpenApiDescription("Creation timestamp (milliseconds since epoch)") @OpenApiRequired Long createdAt,
        @OpenApiDescription("Last update timestamp (milliseconds since epoch)") @OpenApiRequired Long updatedAt,
        @OpenApiDescription("ID of the user who created the memory") @OpenApiRequired String createdById,
        @OpenApiDescription("ID of the user who last updated the memory") @OpenApiRequired String updatedById,
        @OpenApiDescription("Chunking configuration of the memory") @OpenApiNullable @Nullable ChunkingConfig chunkingConfig,
        @OpenApiDescription("Background job history of the memory") @OpenApiNullable @Nullable ProcessingHistory processingHistory
) {
}
