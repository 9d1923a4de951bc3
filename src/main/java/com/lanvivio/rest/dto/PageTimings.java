package com.lanvivio.rest.dto;

import lanvivio.v1.Ocr;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;

/** Per-page timing breakdown for OCR processing. */
@OpenApiDescription("Per-page timing breakdown for OCR processing.")
@OpenApiName("PageTimings")
@ProtobufEquivalent(Ocr.PageTimings.class)
public record PageTimings(
    @OpenApiDescription("Time spent waiting in the render queue (ms)")
        @OpenApiExample("15")
        @OpenApiRequired
        long queueWaitMs,
    @OpenApiDescription("Time spent rendering the page image (ms)")
        @OpenApiExample("42")
        @OpenApiRequired
        long renderMs,
    @OpenApiDescription("Time spent running OCR (ms)")
        @OpenApiExample("118")
        @OpenApiRequired
        long ocrMs,
    @OpenApiDescription("Total page processing time (ms)")
        @OpenApiExample("175")
        @OpenApiRequired
        long totalMs) {}
