package com.lanvivio.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lanvivio.v1.Ocr;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;

import org.jspecify.annotations.Nullable;

/** OCR output for a single page. */
@OpenApiDescription("OCR output for a single page.")
@OpenApiName("OcrPage")
@ProtobufEquivalent(Ocr.OcrPage.class)
public record OcrPage(
    @OpenApiDescription("Raw OCR JSON payload when requested")
        @OpenApiExample("[{\"text\":\"Example\"}]")
        @OpenApiNullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Nullable
        String rawJson,
    @OpenApiDescription("Markdown rendering when requested")
        @OpenApiExample("# Heading")
        @OpenApiNullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Nullable
        String markdown,
    @OpenApiDescription("Parsed layout output") @OpenApiRequired OcrLayout layout,
    @OpenApiDescription("Timing breakdown for the page") @OpenApiRequired PageTimings timings,
    @OpenApiDescription("Rendered image metadata") @OpenApiRequired ImageInfo image) {}
