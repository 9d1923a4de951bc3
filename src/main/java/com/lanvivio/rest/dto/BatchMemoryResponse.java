/*
 * Outer envelope for the result of a batch memory operation, holding one BatchMemoryResult entry
 * per item.
 */
package com.lanvivio.rest.dto;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.util.List;

@OpenApiDescription("Response containing per-item results for a batch memories operation")
@OpenApiName("BatchMemoryResponse")
@OpenApiByFields(Visibility.PUBLIC)
public record BatchMemoryResponse(
        @OpenApiDescription("Array of per-item results")
        @OpenApiRequired
        List<BatchMemoryResult> results
) {
}
