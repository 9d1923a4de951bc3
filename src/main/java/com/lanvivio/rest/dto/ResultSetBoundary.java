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
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * Boundary marker for logical result sets in streaming memory retrieval.
 * Emitted at the start and end of each pipeline stage to provide progress tracking.
 */
@OpenApiDescription("Boundary marker for logical result sets in streaming memory retrieval")
@OpenApiName("ResultSetBoundary")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.RetrieveMemoryEvent.ResultSetBoundary.class)
public record ResultSetBoundary(
        @OpenApiDescription("Unique identifier for this result set (UUID)") @OpenApiExample("550e8400-e29b-41d4-a716-446655440000") @OpenApiRequired @Nullable String resultSetId,
        @OpenApiDescription("Type of boundary marker") @OpenApiExample("BEGIN") @OpenApiAllowedValues({"BEGIN","END"}) @OpenApiRequired String kind,
        @OpenApiDescription("Free-form label describing the pipeline stage") @OpenApiExample("vector_search") @OpenApiRequired String stageName,
        @JsonInclude(JsonInclude.Include.NON_NULL) @OpenApiDescription("Hint for progress tracking - expected number of items in this result set") @OpenApiExample("10") @OpenApiNullable @Nullable Integer expectedItems
) {
}
