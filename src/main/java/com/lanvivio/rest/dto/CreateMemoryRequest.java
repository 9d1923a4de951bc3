/*
 * Describes the JSON body for creating a memory as an immutable record. The Javalin OpenAPI
 * annotations shape the generated schema, and the protobuf annotation links the record to the
 * matching gRPC request message. Every component is nullable in Java, including those the schema
 * marks as required (spaceId, contentType). A missing required value therefore arrives as null,
 * and any check for it must happen where the record is consumed. Two shorter constructors delegate
 * to the canonical one and fill the trailing optional components with null, so callers that need
 * neither the page-image hint nor multipart binding can leave them out.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiObjectValidation;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * Links the record to the protobuf CreateMemoryRequest message. OpenApiByFields(PUBLIC) builds the
 * published schema from the record's public components, under the name MemoryCreationRequest
 * rather than the Java class name. The schema presents originalContent, originalContentB64 and
 * originalContentRef as alternative ways of supplying content, but the record itself does not stop
 * more than one being set.
 */
@ProtobufEquivalent(MemoryOuterClass.CreateMemoryRequest.class)
@OpenApiDescription("Request body for creating a new Memory. A Memory represents content stored in a space.")
@OpenApiName("MemoryCreationRequest")
@OpenApiByFields(Visibility.PUBLIC)
public record CreateMemoryRequest(

    @OpenApiDescription("Optional client-provided UUID for the memory. " +
        "If omitted, the server generates one. " +
        "Returns ALREADY_EXISTS if the ID is already in use.")
    @OpenApiExample("f47ac10b-58cc-4372-a567-0e02b2c3d479")
    @OpenApiNullable
    @OpenApiStringValidation(format = "uuid")
    @Nullable String memoryId,

    @OpenApiDescription("ID of the space where this memory will be stored")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiRequired
    @OpenApiStringValidation(format = "uuid")
    @Nullable String spaceId,

    @OpenApiDescription("Original content as plain text (use either this or originalContentB64)")
    @OpenApiExample("This is the text content to be stored as a memory.")
    @OpenApiNullable
    @Nullable String originalContent,
    
    @OpenApiDescription("Original content as base64-encoded binary data (use either this or originalContent)")
    @OpenApiExample("VGhpcyBpcyBiYXNlNjQgZW5jb2RlZCBjb250ZW50")
    @OpenApiNullable
    @Nullable String originalContentB64,
    
    @OpenApiDescription("Reference to external content location")
    @OpenApiExample("s3://my-bucket/document.pdf")
    @OpenApiNullable
    @Nullable String originalContentRef,
    
    @OpenApiDescription("MIME type of the content")
    @OpenApiExample("text/plain")
    @OpenApiRequired
    @Nullable String contentType,
    
    @OpenApiDescription("Additional metadata for the memory")
    @OpenApiExample("""
          {
            "source": "document",
            "author": "John Doe",
            "tags": ["important"]
          }
        """)
    @OpenApiObjectValidation(
        maxProperties = "50",
        additionalProperties = true
    )
    @OpenApiNullable
    @Nullable Object metadata,
    
    @OpenApiDescription("Chunking strategy for this memory (if not provided, uses space default)")
    @OpenApiNullable
    @Nullable ChunkingConfig chunkingConfig,

    @OpenApiDescription("Optional hint to extract page images for eligible document types (for example, PDFs)")
    @OpenApiNullable
    @Nullable Boolean extractPageImages,

    @OpenApiDescription("Optional multipart file field name to bind binary content; required when multiple files are uploaded in a batch multipart request.")
    @OpenApiNullable
    @Nullable String fileField

) {
    // Eight-argument form for callers with no page-image hint and no multipart field. For example,
    // new CreateMemoryRequest(null, space, "hello", null, null, "text/plain", null, null) gives
    // extractPageImages = null and fileField = null. Its null chunkingConfig is the case the
    // schema documents as falling back to the space default.
    public CreateMemoryRequest(
        @Nullable String memoryId,
        @Nullable String spaceId,
        @Nullable String originalContent,
        @Nullable String originalContentB64,
        @Nullable String originalContentRef,
        @Nullable String contentType,
        @Nullable Object metadata,
        @Nullable ChunkingConfig chunkingConfig
    ) {
        // A record's non-canonical constructor must delegate to another constructor as its first
        // statement, so the two missing trailing components are passed here as explicit nulls.
        this(memoryId, spaceId, originalContent, originalContentB64, originalContentRef,
            contentType, metadata, chunkingConfig, null, null);
    }

    // Nine-argument form that carries the page-image hint but has no multipart file field. It
    // suits single-file or non-multipart requests, where the schema says the field is not needed.
    public CreateMemoryRequest(
        @Nullable String memoryId,
        @Nullable String spaceId,
        @Nullable String originalContent,
        @Nullable String originalContentB64,
        @Nullable String originalContentRef,
        @Nullable String contentType,
        @Nullable Object metadata,
        @Nullable ChunkingConfig chunkingConfig,
        @Nullable Boolean extractPageImages
    ) {
        // Only fileField is defaulted to null here. extractPageImages passes through unchanged,
        // and it stays a Boolean that can be null, so "no hint" remains distinct from an explicit
        // false.
        this(memoryId, spaceId, originalContent, originalContentB64, originalContentRef,
            contentType, metadata, chunkingConfig, extractPageImages, null);
    }
}
