/*
 * Record for one item of a memory retrieval event, holding either a whole memory or a chunk
 * reference.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * Both parts are nullable, so a reader tells what kind of item it has by checking which part is
 * non-null.
 */
@OpenApiDescription("A retrieved memory or chunk; exactly one part is set")
@OpenApiName("RetrievedItem")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.RetrieveMemoryEvent.RetrievedItem.class)
public record RetrievedItem(
        @OpenApiDescription("The retrieved memory") @OpenApiNullable @Nullable MemoryResponse memory,
        @OpenApiDescription("The retrieved chunk") @OpenApiNullable @Nullable ChunkReference chunk
) {
}
