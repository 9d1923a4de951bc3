/*
 * Record for the JSON body that updates a space's name, public read access and labels.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.SpaceOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.Visibility;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * publicRead is a boxed Boolean, so an omitted value stays null and is not the same as false. A
 * null label map means none was sent, while an empty map is a value in its own right.
 */
@OpenApiDescription("Request body for updating a space. replaceLabels and mergeLabels are mutually exclusive.")
@OpenApiName("SpaceUpdateRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(SpaceOuterClass.UpdateSpaceRequest.class)
public record UpdateSpaceRequest(
        @OpenApiDescription("New name of the space") @OpenApiNullable @Nullable String name,
        @OpenApiDescription("Whether every user may read the space") @OpenApiNullable @Nullable Boolean publicRead,
        @OpenApiDescription("Labels that replace all existing labels") @OpenApiNullable @Nullable Map<String, String> replaceLabels,
        @OpenApiDescription("Labels merged into the existing labels") @OpenApiNullable @Nullable Map<String, String> mergeLabels
) {
}
