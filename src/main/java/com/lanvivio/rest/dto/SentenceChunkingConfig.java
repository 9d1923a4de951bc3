/*
 * Record of settings for sentence-based chunking: the size bounds, whether language is detected,
 * and how size is measured.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Common;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * Every field is a nullable boxed type, so a setting left out of the JSON stays null instead of
 * becoming 0 or false. The unit of both size bounds depends on lengthMeasurement.
 */
@OpenApiDescription("Sentence-based chunking strategy with language detection")
@OpenApiName("SentenceChunkingConfiguration")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Common.ChunkingConfig.SentenceChunking.class)
public record SentenceChunkingConfig(
        @OpenApiDescription("Maximum size of a chunk") @OpenApiNullable @Nullable Integer maxChunkSize,
        @OpenApiDescription("Minimum size of a chunk") @OpenApiNullable @Nullable Integer minChunkSize,
        @OpenApiDescription("Whether the language of the text is detected") @OpenApiNullable @Nullable Boolean enableLanguageDetection,
        @OpenApiDescription("How chunk size is measured") @OpenApiNullable @Nullable LengthMeasurement lengthMeasurement
) {
}
