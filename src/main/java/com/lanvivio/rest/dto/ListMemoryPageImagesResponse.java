/*
 * Carries one page of memory page-image metadata rows back to REST clients, together with an
 * optional cursor for the next page; the OpenAPI annotations publish the record's public fields as
 * its schema.
 */
package com.lanvivio.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The pageImages list is declared required, while nextToken is nullable and, through NON_NULL,
 * left out of the JSON entirely rather than sent as null, so clients see a missing key when no
 * token is set.
 */
@OpenApiDescription("Page of memory page-image metadata")
@OpenApiName("ListMemoryPageImagesResponse")
@OpenApiByFields(value = Visibility.PUBLIC)
public record ListMemoryPageImagesResponse(
        @OpenApiDescription("Page-image metadata rows")
        @OpenApiRequired
        List<MemoryPageImageResponse> pageImages,

        @OpenApiDescription("Opaque token for retrieving the next page")
        @OpenApiNullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Nullable String nextToken) {
}
