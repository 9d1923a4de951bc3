package com.lanvivio.rest.dto;

import io.javalin.openapi.OpenApiArrayValidation;
import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.util.List;

/**
 * Batch JSON ingestion request containing multiple memory creation requests.
 */
@OpenApiDescription("Request body for creating multiple memories via application/json.")
@OpenApiName("JsonBatchMemoryCreationRequest")
@OpenApiByFields(Visibility.PUBLIC)
public record JsonBatchCreateMemoryRequest(
    @OpenApiRequired
    @OpenApiArrayValidation(minItems = "1")
    @OpenApiDescription("Array of memory creation requests.")
    List<JsonMemoryCreationRequest> requests
) {
}
