/*
 * Record naming an embedder to attach when a space is created, with an optional default weight.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.SpaceOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * embedderId is required in the schema but nullable in Java, so a missing ID deserialises to null.
 * defaultRetrievalWeight is a boxed Double, so an omitted weight stays null.
 */
@OpenApiDescription("Embedder attached to a space when the space is created")
@OpenApiName("SpaceEmbedderConfig")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(SpaceOuterClass.SpaceEmbedderConfig.class)
public record SpaceEmbedderConfig(
        @OpenApiDescription("ID of the embedder (UUID)") @OpenApiRequired @Nullable String embedderId,
        @OpenApiDescription("Default retrieval weight of the embedder (1.0 when omitted)") @OpenApiNullable @Nullable Double defaultRetrievalWeight
) {
}
