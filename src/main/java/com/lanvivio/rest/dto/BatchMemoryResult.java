/*
 * Outcome of one item in a batch create, get or delete call, reporting a success flag together
 * with either the memory, its ID or an error.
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
 * success is always serialized, but memoryId, memory and error each drop out of the JSON when
 * null. For example, a failed batchGet item with an ID and an error serializes as success false,
 * memoryId and error, with no memory key. Per the field descriptions, memoryId appears for
 * batchGet errors and for batchDelete results. success is a boxed Boolean, so the required flag
 * depends on the caller never passing null.
 */
@OpenApiDescription("Individual item result for a batch memories operation")
@OpenApiName("BatchMemoryResult")
@OpenApiByFields(Visibility.PUBLIC)
public record BatchMemoryResult(
        @OpenApiDescription("Whether this individual operation succeeded")
        @OpenApiExample("true")
        @OpenApiRequired
        Boolean success,
        @OpenApiDescription("Memory ID associated with this result (present for batchGet errors and batchDelete results)")
        @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
        @OpenApiNullable
        @OpenApiStringValidation(format = "uuid")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Nullable String memoryId,
        @OpenApiDescription("Created or retrieved memory (present when the operation returns a memory on success)")
        @OpenApiNullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Nullable MemoryResponse memory,
        @OpenApiDescription("Error details when success is false")
        @OpenApiNullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Nullable ErrorDetail error
) {
}
