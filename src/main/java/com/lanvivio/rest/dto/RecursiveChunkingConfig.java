package com.lanvivio.rest.dto;

import lanvivio.v1.Common;

import io.javalin.openapi.OpenApiArrayValidation;
import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * DTO for recursive chunking configuration.
 */
@OpenApiDescription("Recursive hierarchical chunking strategy with configurable separators and overlap")
@OpenApiName("RecursiveChunkingConfiguration")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Common.ChunkingConfig.RecursiveChunking.class)
public record RecursiveChunkingConfig(
        @OpenApiDescription("Maximum size of a chunk (should be ≤ context window)") @OpenApiExample("1000") @OpenApiRequired @Nullable Integer chunkSize, // max chunk length
        @OpenApiDescription("Sliding overlap between chunks") @OpenApiExample("200") @OpenApiRequired @Nullable Integer chunkOverlap, // overlap between consecutive chunks
        @OpenApiDescription("Hierarchical separator list (order = preference)") @OpenApiExample("[\"\\n\\n\", \"\\n\", \".\", \" \"]") @OpenApiArrayValidation(maxItems = "20") @OpenApiNullable @Nullable List<String> separators, // separator hierarchy to try in order
        @OpenApiDescription("How to handle separators after splitting. KEEP_NONE is deprecated and behaves as KEEP_END.") @OpenApiExample("KEEP_END") @OpenApiRequired @Nullable SeparatorKeepStrategy keepStrategy, // ENUM: how to treat separators
        @OpenApiDescription("Whether separators are regex patterns") @OpenApiExample("false") @OpenApiNullable @Nullable Boolean separatorIsRegex, // if true, separators are treated as regex patterns
        @OpenApiDescription("How to measure chunk length") @OpenApiExample("CHARACTER_COUNT") @OpenApiRequired @Nullable LengthMeasurement lengthMeasurement // ENUM: how to measure chunk length
) {

}
