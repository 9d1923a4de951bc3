/*
 * Request body for fetching several memories by ID, with two optional switches that widen each
 * returned item to include original content and background job history. It names
 * MemoryOuterClass.BatchGetMemoryRequest as its protobuf counterpart.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiExampleProperty;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * memoryIds is required in the schema yet nullable at both the list and the element level, so a
 * missing list and null IDs can both reach the code. The two switches are boxed Booleans that the
 * schema marks nullable, so an omitted flag arrives as null rather than false, and its meaning is
 * left to whatever code reads the request.
 */
@OpenApiDescription("Request body for retrieving multiple memories by their IDs")
@OpenApiName("BatchMemoryRetrievalRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.BatchGetMemoryRequest.class)
public record BatchGetMemoryRequest(
        @OpenApiDescription("Array of memory IDs to retrieve")
        @OpenApiExample(objects = {
                @OpenApiExampleProperty("550e8400-e29b-41d4-a716-446655440000"),
                @OpenApiExampleProperty("550e8400-e29b-41d4-a716-446655440001")
        })
        @OpenApiRequired
        @Nullable List<@Nullable String> memoryIds,
        @OpenApiDescription("Whether to include the original content in the response")
        @OpenApiExample("false")
        @OpenApiNullable
        @Nullable Boolean includeContent,
        @OpenApiDescription("Whether to include background job processing history for each memory")
        @OpenApiExample("false")
        @OpenApiNullable
        @Nullable Boolean includeProcessingHistory
) {
}
