/*
 * One retrieved chunk in a memory retrieval event. It ties the chunk's data to the result set that
 * produced it, to a position in the client's memories array and to a relevance score, and mirrors
 * RetrieveMemoryEvent.RetrievedItem.ChunkReference.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

@OpenApiDescription("Reference to a memory chunk with pointer to its parent memory")
@OpenApiName("ChunkReference")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.RetrieveMemoryEvent.RetrievedItem.ChunkReference.class)
public record ChunkReference(
        @OpenApiDescription("Result set ID that produced this chunk")
        @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
        @OpenApiRequired
        @Nullable String resultSetId,
        @OpenApiDescription("The memory chunk data")
        @OpenApiRequired
        MemoryChunkResponse chunk,
        @OpenApiDescription("Index of the chunk's memory in the client's memories array")
        @OpenApiExample("2")
        @OpenApiRequired
        Integer memoryIndex,
        @OpenApiDescription("Relevance score for this chunk (0.0 to 1.0)")
        @OpenApiExample("0.92")
        @OpenApiRequired
        Double relevanceScore
) {
}
