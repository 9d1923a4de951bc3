/*
 * Record for the JSON body that changes an API key's labels or status, with a check that only one
 * label strategy is given.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Apikey;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.Visibility;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Every field may be null. A null status or a null label map means that part was left out of the
 * body.
 */
@OpenApiDescription("Request body for updating an API key. replaceLabels and mergeLabels are mutually exclusive.")
@OpenApiName("ApiKeyUpdateRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Apikey.UpdateApiKeyRequest.class)
public record UpdateApiKeyRequest(
        @OpenApiDescription("Labels that replace all existing labels") @OpenApiNullable @Nullable Map<String, String> replaceLabels,
        @OpenApiDescription("Labels merged into the existing labels") @OpenApiNullable @Nullable Map<String, String> mergeLabels,
        @OpenApiDescription("New status: ACTIVE or INACTIVE") @OpenApiNullable @Nullable String status
) {

    /**
     * replaceLabels and mergeLabels are alternatives.
     *
     * @throws IllegalArgumentException if both are given
     */
    public void validateLabelStrategy() {
        // It throws only when both maps are present; if both are null it passes. An empty map
        // still counts as given, so replaceLabels {} together with mergeLabels {} is rejected.
        if (replaceLabels != null && mergeLabels != null) {
            throw new IllegalArgumentException("Cannot specify both replaceLabels and mergeLabels");
        }
    }
}
