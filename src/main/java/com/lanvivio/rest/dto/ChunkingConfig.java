/*
 * Holds the chunking choice as three nullable slots, one per strategy. The OpenAPI annotations
 * describe it as a oneOf in which exactly one slot is required. The record itself has no
 * constructor checks, so it accepts any combination, including all three null or more than one
 * set.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Common;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiOneOfProperties;
import io.javalin.openapi.OpenApiRequiredProperties;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * The published schema name is ChunkingConfiguration, not the Java record name, so API clients see
 * a different name than the code uses.
 */
@OpenApiDescription("Configuration for text chunking strategy used when processing content. Exactly one of none, recursive, or sentence must be provided.")
@OpenApiName("ChunkingConfiguration")
@OpenApiByFields(Visibility.PUBLIC)
@OpenApiOneOfProperties({
        // Each entry becomes one oneOf branch in the schema. A new strategy field also needs its
        // own entry here, or the schema will not list it as a choice.
        @OpenApiRequiredProperties("none"),
        @OpenApiRequiredProperties("recursive"),
        @OpenApiRequiredProperties("sentence")
})
@ProtobufEquivalent(Common.ChunkingConfig.class)
public record ChunkingConfig(
        @OpenApiDescription("No chunking strategy - preserve original content as single unit")
        @OpenApiNullable
        @Nullable NoChunkingConfig none,

        @OpenApiDescription("Recursive hierarchical chunking strategy with configurable separators")
        @OpenApiNullable
        @Nullable RecursiveChunkingConfig recursive,

        @OpenApiDescription("Sentence-based chunking strategy with language detection")
        @OpenApiNullable
        @Nullable SentenceChunkingConfig sentence) {
}
