package com.lanvivio.rest.dto;

import lanvivio.v1.UserOuterClass;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;

import org.jspecify.annotations.Nullable;

/**
 * Request to get user information.
 */
@OpenApiDescription("Request for retrieving user information.")
@OpenApiName("GetUserRequest")
@ProtobufEquivalent(UserOuterClass.GetUserRequest.class)
public record GetUserRequest(
        @OpenApiNullable
        @OpenApiDescription("Alternative lookup by email address. If provided, looks up user by email instead of path parameter ID.")
        @OpenApiExample("user@example.com")
        @Nullable String email
) {
}
