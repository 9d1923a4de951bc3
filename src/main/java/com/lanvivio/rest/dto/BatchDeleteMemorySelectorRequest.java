/*
 * A single delete target, either one memory ID or a filtered selection within a space, mirroring
 * MemoryOuterClass.DeleteMemorySelector.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * The description asks for exactly one of the two fields, but the record enforces neither field,
 * so after deserialization both may be null or both may be set. memoryId is a String that only the
 * schema declares as UUID-formatted.
 */
@OpenApiDescription("A single delete selector: either memoryId or filterSelector")
@OpenApiName("BatchDeleteMemorySelectorRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.DeleteMemorySelector.class)
public record BatchDeleteMemorySelectorRequest(
        @OpenApiDescription("Deletes one specific memory by UUID")
        @OpenApiNullable
        @OpenApiStringValidation(format = "uuid")
        @Nullable String memoryId,
        @OpenApiDescription("Deletes a filtered set of memories within a specific space")
        @OpenApiNullable
        @Nullable FilteredDeleteMemorySelectorRequest filterSelector
) {
}
