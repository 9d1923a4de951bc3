package com.lanvivio.rest.dto;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

/**
 * Structured error detail returned for individual batch operations.
 */
@OpenApiDescription("Structured error details for an individual batch operation result")
@OpenApiName("ErrorDetail")
@OpenApiByFields(Visibility.PUBLIC)
public record ErrorDetail(
    @OpenApiRequired
    @OpenApiExample("403")
    @OpenApiDescription("Numeric error code (typically an HTTP or gRPC-derived status code)")
    Integer code,
    
    @OpenApiRequired
    @OpenApiExample("Forbidden - insufficient permissions")
    @OpenApiDescription("Human-readable error message")
    String message
) {}
