/*
 * Record for a space as the REST API returns it: identity, labels, attached embedders, audit
 * fields, read access and an optional default chunking setup.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.SpaceOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Timestamps are boxed Long milliseconds since the epoch, so 1500 means 1.5 seconds after it.
 * publicRead is a primitive boolean and so is always present. The three ID fields record the
 * owner, the creator and the last updater separately, and defaultChunkingConfig is the only field
 * the schema allows to be null.
 */
@OpenApiDescription("A space holding memories")
@OpenApiName("Space")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(SpaceOuterClass.Space.class)
public record Space(
        @OpenApiDescription("ID of the space") @OpenApiRequired String spaceId,
        @OpenApiDescription("Name of the space") @OpenApiRequired String name,
        @OpenApiDescription("User-defined labels") @OpenApiRequired Map<String, String> labels,
        @OpenApiDescription("Embedders attached to the space") @OpenApiRequired List<SpaceEmbedder> spaceEmbedders,
        @OpenApiDescription("Creation timestamp (milliseconds since epoch)") @OpenApiRequired Long createdAt,
        @OpenApiDescription("Last update timestamp (milliseconds since epoch)") @OpenApiRequired Long updatedAt,
        @OpenApiDescription("Owner of the space") @OpenApiRequired String ownerId,
        @OpenApiDescription("ID of the user who created the space") @OpenApiRequired String createdById,
        @OpenApiDescription("ID of the user who last updated the space") @OpenApiRequired String updatedById,
        @OpenApiDescription("Whether every user may read the space") @OpenApiRequired boolean publicRead,
        @OpenApiDescription("Chunking configuration used for memories that set none") @OpenApiNullable @Nullable ChunkingConfig defaultChunkingConfig
) {
}
