package com.lanvivio.rest.dto;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * Filtered selector for delete operations using space and filter criteria.
 */
@OpenApiDescription("Filtered selector scoped to a specific space")
@OpenApiName("FilteredDeleteMemorySelectorRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.FilteredDeleteMemorySelector.class)
public record FilteredDeleteMemorySelectorRequest(
    @OpenApiRequired
    @OpenApiDescription("Space ID scope for the filtered delete")
    @OpenApiStringValidation(format = "uuid")
    String spaceId,
    
    @OpenApiNullable
    @OpenApiDescription("Optional processing status filter (PENDING, PROCESSING, COMPLETED, FAILED)")
    @Nullable String statusFilter,
    
    @OpenApiNullable
    @OpenApiDescription("Optional metadata filter expression")
    @Nullable String filter
) {}
