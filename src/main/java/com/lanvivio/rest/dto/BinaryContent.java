/*
 * Inline binary payload with its MIME type, used for context items in memory retrieval and
 * mirroring MemoryOuterClass.RetrieveMemoryRequest.BinaryContent.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

@OpenApiDescription("Binary content with MIME type for context items.")
@OpenApiName("BinaryContent")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.RetrieveMemoryRequest.BinaryContent.class)
public record BinaryContent(
        @OpenApiDescription("MIME type of the binary content.")
        @OpenApiExample("image/png")
        @OpenApiRequired
        @OpenApiStringValidation(minLength = "1", maxLength = "128")
        @Nullable String contentType,
        @OpenApiDescription("Base64-encoded binary data.")
        @OpenApiExample("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
        @OpenApiRequired
        @Nullable String data
) {
}
