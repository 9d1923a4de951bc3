/*
 * Holds the JSON request body for creating an API key, marked as the counterpart of the protobuf
 * CreateApiKeyRequest. Every field may be omitted.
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
 * expiresAt is a boxed Long, so an absent expiry stays null instead of being confused with 0, the
 * epoch itself.
 */
@OpenApiDescription("Request body for creating an API key")
@OpenApiName("ApiKeyCreationRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Apikey.CreateApiKeyRequest.class)
public record CreateApiKeyRequest(
        @OpenApiDescription("Optional client-chosen API key ID (UUID)") @OpenApiNullable @Nullable String apiKeyId,
        @OpenApiDescription("User-defined labels") @OpenApiNullable @Nullable Map<String, String> labels,
        @OpenApiDescription("Expiry time in milliseconds since epoch") @OpenApiNullable @Nullable Long expiresAt
) {
}
