/*
 * Describes one rendered image of a memory page for REST responses: which memory and page it
 * belongs to, the render resolution and MIME type, an optional byte length and digest, and audit
 * timestamps with creator and updater IDs. The record's public fields form its OpenAPI schema
 * directly.
 */
package com.lanvivio.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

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
 * pageIndex counts from 0, so a ten-page memory has indexes 0 through 9. imageContentLength and
 * imageContentSha256 are nullable and, under NON_NULL, dropped from the JSON when absent; when
 * present the digest is hex text, 64 characters for the 32-byte SHA-256 value. createdAt and
 * updatedAt are epoch milliseconds, so a seconds value must be multiplied by 1000. The uuid
 * formats only describe the schema, since the record has no constructor checks of its own.
 */
@OpenApiDescription("Metadata for one memory page-image rendition")
@OpenApiName("MemoryPageImage")
@OpenApiByFields(value = Visibility.PUBLIC)
public record MemoryPageImageResponse(
        @OpenApiDescription("Memory UUID")
        @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
        @OpenApiRequired
        @OpenApiStringValidation(format = "uuid")
        String memoryId,

        @OpenApiDescription("0-based page index")
        @OpenApiExample("0")
        @OpenApiRequired
        Integer pageIndex,

        @OpenApiDescription("Render DPI")
        @OpenApiExample("150")
        @OpenApiRequired
        Integer dpi,

        @OpenApiDescription("Image MIME type")
        @OpenApiExample("image/png")
        @OpenApiRequired
        String contentType,

        @OpenApiDescription("Image byte length")
        @OpenApiExample("281233")
        @OpenApiNullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Nullable Long imageContentLength,

        @OpenApiDescription("Hex-encoded SHA-256 digest of image content")
        @OpenApiExample("2d711642b726b04401627ca9fbac32f5c8530fb1903cc4db02258717921a4881")
        @OpenApiNullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Nullable String imageContentSha256,

        @OpenApiDescription("Creation timestamp (milliseconds since epoch)")
        @OpenApiExample("1714762260000")
        @OpenApiRequired
        Long createdAt,

        @OpenApiDescription("Last update timestamp (milliseconds since epoch)")
        @OpenApiExample("1714762260000")
        @OpenApiRequired
        Long updatedAt,

        @OpenApiDescription("Creator user UUID")
        @OpenApiExample("550e8400-e29b-41d4-a716-446655440001")
        @OpenApiRequired
        @OpenApiStringValidation(format = "uuid")
        String createdById,

        @OpenApiDescription("Last updater user UUID")
        @OpenApiExample("550e8400-e29b-41d4-a716-446655440001")
        @OpenApiRequired
        @OpenApiStringValidation(format = "uuid")
        String updatedById) {
}
