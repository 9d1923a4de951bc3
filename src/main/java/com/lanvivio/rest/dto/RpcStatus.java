/*
 * Record carrying the code and message of a google.rpc Status for a page that failed.
 */
package com.lanvivio.rest.dto;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * code holds the numeric gRPC status code, e.g. 0 for OK. message may be null.
 */
@OpenApiDescription("Error status of a failed page")
@OpenApiName("RpcStatus")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(com.google.rpc.Status.class)
public record RpcStatus(
        @OpenApiDescription("gRPC status code") @OpenApiRequired int code,
        @OpenApiDescription("Error message") @OpenApiNullable @Nullable String message
) {
}
