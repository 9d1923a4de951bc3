/*
 * Record for one embedder attached to a space, with its default retrieval weight and its audit
 * fields.
 */
package com.lanvivio.rest.dto;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

/**
 * Every field is required and none is nullable. defaultRetrievalWeight is a primitive double, so
 * it is always written, while the timestamps are boxed Long values in milliseconds since the
 * epoch. spaceId repeats the ID of the owning space, so each entry stands on its own.
 */
@OpenApiDescription("An embedder attached to a space")
@OpenApiName("SpaceEmbedder")
@OpenApiByFields(Visibility.PUBLIC)
public record SpaceEmbedder(
        @OpenApiDescription("ID of the space") @OpenApiRequired String spaceId,
        @OpenApiDescription("ID of the embedder") @OpenApiRequired String embedderId,
        @OpenApiDescription("Default retrieval weight of the embedder") @OpenApiRequired double defaultRetrievalWeight,
        @OpenApiDescription("Creation timestamp (milliseconds since epoch)") @OpenApiRequired Long createdAt,
        @OpenApiDescription("Last update timestamp (milliseconds since epoch)") @OpenApiRequired Long updatedAt,
        @OpenApiDescription("ID of the user who attached the embedder") @OpenApiRequired String createdById,
        @OpenApiDescription("ID of the user who last updated the attachment") @OpenApiRequired String updatedById
) {
}
