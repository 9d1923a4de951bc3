/*
 * Holds the JSON body that the create-space handler reads through bodyAsClass and hands to
 * SpaceRequestBuilder.fromCreateDto before any gRPC call.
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

@OpenApiDescription("Request body for creating a space")
@OpenApiName("SpaceCreationRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(SpaceOuterClass.CreateSpaceRequest.class)
public record CreateSpaceRequest(
        @OpenApiDescription("Optional client-chosen space ID (UUID)") @OpenApiNullable @Nullable String spaceId,
        @OpenApiDescription("Name of the space") @OpenApiRequired @Nullable String name,
        @OpenApiDescription("Embedders that vectorize the memories of the space") @OpenApiRequired @Nullable List<SpaceEmbedderConfig> spaceEmbedders,
        @OpenApiDescription("Owner of the space (UUID); the caller when omitted") @OpenApiNullable @Nullable String ownerId,
        @OpenApiDescription("Whether every user may read the space") @OpenApiNullable @Nullable Boolean publicRead,
        @OpenApiDescription("User-defined labels") @OpenApiNullable @Nullable Map<String, String> labels,
        @OpenApiDescription("Chunking configuration used for memories that set none") @OpenApiNullable @Nullable ChunkingConfig defaultChunkingConfig
) {
}
