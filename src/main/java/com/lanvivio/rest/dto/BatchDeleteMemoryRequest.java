/*
 * Request body for batch deletion, holding a list of selectors that each pick memories either by
 * ID or by filter. It names MemoryOuterClass.BatchDeleteMemoryRequest as its protobuf counterpart.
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

@OpenApiDescription("Request body for deleting memories using ID and/or filtered selectors")
@OpenApiName("BatchMemoryDeletionRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.BatchDeleteMemoryRequest.class)
public record BatchDeleteMemoryRequest(
        @OpenApiDescription("Array of delete selectors")
        @OpenApiExample(objects = {
                @OpenApiExampleProperty("{\"memoryId\":\"550e8400-e29b-41d4-a716-446655440000\"}"),
                @OpenApiExampleProperty("{\"filterSelector\":{\"spaceId\":\"550e8400-e29b-41d4-a716-446655440001\",\"statusFilter\":\"FAILED\",\"filter\":\"val('$.source') = 'email'\"}}")
        })
        @OpenApiRequired
        @Nullable List<@Nullable BatchDeleteMemorySelectorRequest> requests
) {
}
