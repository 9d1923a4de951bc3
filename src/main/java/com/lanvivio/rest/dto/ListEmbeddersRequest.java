/*
 * Holds the optional filters for listing embedders, marked as the counterpart of the protobuf
 * ListEmbeddersRequest.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.EmbedderOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.Visibility;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A null component means that filter is not applied. By its description, labelSelectors keeps only
 * embedders carrying all the given labels, so an empty map restricts nothing.
 */
@OpenApiDescription("Parameters for listing embedders")
@OpenApiName("ListEmbeddersRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(EmbedderOuterClass.ListEmbeddersRequest.class)
public record ListEmbeddersRequest(
        @OpenApiDescription("Only embedders of this owner (UUID)") @OpenApiNullable @Nullable String ownerId,
        @OpenApiDescription("Only embedders of this provider type") @OpenApiNullable @Nullable ProviderType providerType,
        @OpenApiDescription("Only embedders carrying all these labels") @OpenApiNullable @Nullable Map<String, String> labelSelectors
) {
}
