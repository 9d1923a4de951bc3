/*
 * Holds one per-embedder weight override inside a retrieval request. The record mirrors the
 * EmbedderWeight message nested in the protobuf RetrieveMemoryRequest and pairs an embedder's UUID
 * with the factor applied to that embedder's results.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * weight is a boxed Double, so an omitted value is null rather than 0.0, even though the schema
 * marks it as required. Zero and negative values are both accepted by the schema description, so
 * 0.0 and -1.0 are valid overrides.
 */
@ProtobufEquivalent(MemoryOuterClass.RetrieveMemoryRequest.EmbedderWeight.class)
@OpenApiDescription("Per-embedder weight override for retrieval operations.")
@OpenApiName("EmbedderWeight")
@OpenApiByFields(Visibility.PUBLIC)
public record EmbedderWeight(

    @OpenApiDescription("The unique identifier for the embedder.")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiRequired
    @OpenApiStringValidation(format = "uuid")
    @Nullable String embedderId,

    @OpenApiDescription("The weight to apply to this embedder's results. Can be positive, negative, or zero.")
    @OpenApiExample("1.5")
    @OpenApiRequired
    @Nullable Double weight

) {}
