/*
 * Request body that groups several single-memory creation requests into one batch call. It wraps a
 * list of CreateMemoryRequest items and names MemoryOuterClass.BatchCreateMemoryRequest as its
 * protobuf counterpart through the ProtobufEquivalent annotation.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiExampleProperty;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.util.List;

import org.jspecify.annotations.Nullable;

@OpenApiDescription("Request body for creating multiple memories in a single batch operation")
@OpenApiName("BatchMemoryCreationRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.BatchCreateMemoryRequest.class)
public record BatchCreateMemoryRequest(
        @OpenApiDescription("Array of memory creation requests")
        @OpenApiExample(objects = {
                @OpenApiExampleProperty(objects = {
                        @OpenApiExampleProperty(name = "spaceId", value = "550e8400-e29b-41d4-a716-446655440000"),
                        @OpenApiExampleProperty(name = "originalContent", value = "First memory"),
                        @OpenApiExampleProperty(name = "contentType", value = "text/plain")
                }),
                @OpenApiExampleProperty(objects = {
                        @OpenApiExampleProperty(name = "spaceId", value = "550e8400-e29b-41d4-a716-446655440000"),
                        @OpenApiExampleProperty(name = "originalContent", value = "Second memory"),
                        @OpenApiExampleProperty(name = "contentType", value = "text/plain")
                })
        })
        @OpenApiRequired
        @Nullable List<CreateMemoryRequest> requests
) {
}
