/*
 * Record naming one space to search in a retrieval request, optionally with per-embedder weights
 * and a metadata filter expression.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * spaceId is required in the schema but nullable in Java. A null embedderWeights list is different
 * from an empty one, and filter is a plain string whose syntax is not checked here.
 */
@OpenApiDescription("A space to search, with optional per-embedder weights and a metadata filter")
@OpenApiName("SpaceKey")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.RetrieveMemoryRequest.SpaceKey.class)
public record SpaceKey(
        @OpenApiDescription("ID of the space (UUID)") @OpenApiRequired @Nullable String spaceId,
        @OpenApiDescription("Per-embedder weight overrides") @OpenApiNullable @Nullable List<EmbedderWeight> embedderWeights,
        @OpenApiDescription("Metadata filter expression") @OpenApiNullable @Nullable String filter
) {
}
