package com.lanvivio.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiAllowedValues;
import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * Represents a chunk of memory in API responses.
 * This DTO exposes chunk details including text content,
 * position information, and processing status.
 */
@OpenApiDescription("Memory chunk information")
@OpenApiName("MemoryChunkResponse")
@OpenApiByFields(value = Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.MemoryChunk.class)
public record MemoryChunkResponse(
        @OpenApiDescription("Unique identifier of the memory chunk")
        @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
        @OpenApiRequired
        @OpenApiStringValidation(format = "uuid")
        String chunkId,

        @OpenApiDescription("ID of the memory this chunk belongs to")
        @OpenApiExample("550e8400-e29b-41d4-a716-446655440001")
        @OpenApiRequired
        @OpenApiStringValidation(format = "uuid")
        String memoryId,

        @OpenApiDescription("Sequence number of this chunk within the memory")
        @OpenApiExample("1")
        @OpenApiRequired
        Integer chunkSequenceNumber,

        @OpenApiDescription("The text content of this chunk")
        @OpenApiExample("This is a chunk of text from the memory content.")
        @OpenApiRequired
        String chunkText,

        @OpenApiDescription("Status of vector processing for this chunk")
        @OpenApiExample("COMPLETED")
        @OpenApiAllowedValues({"PENDING", "PROCESSING", "COMPLETED", "FAILED"})
        @OpenApiRequired
        String vectorStatus,

        @OpenApiDescription("Start offset of this chunk in the original content")
        @OpenApiExample("0")
        @OpenApiNullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Nullable Integer startOffset,

        @OpenApiDescription("End offset of this chunk in the original content")
        @OpenApiExample("150")
        @OpenApiNullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Nullable Integer endOffset,

        @OpenApiDescription("Additional metadata for the memory chunk")
        @OpenApiExample("{\"source\": \"page-3\", \"language\": \"en\"}")
        @OpenApiNullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Nullable Object metadata,

        @OpenApiDescription("Creation timestamp (milliseconds since epoch)")
        @OpenApiExample("1617293472000")
        @OpenApiRequired
        Long createdAt,

        @OpenApiDescription("Last update timestamp (milliseconds since epoch)")
        @OpenApiExample("1617293472000")
        @OpenApiRequired
        Long updatedAt,

        @OpenApiDescription("ID of the user who created the chunk")
        @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
        @OpenApiRequired
        @OpenApiStringValidation(format = "uuid")
        String createdById,

        @OpenApiDescription("ID of the user who last updated the chunk")
        @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
        @OpenApiRequired
        @OpenApiStringValidation(format = "uuid")
        String updatedById) {}
