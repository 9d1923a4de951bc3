/*
 * Record for the result of a document OCR call: the format found, the page count, per-page results
 * and aggregate timings.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Ocr;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.util.List;

/**
 * pageCount is a primitive int, so it is always present in the JSON and can never be null. The
 * schema also marks the other three object fields as required.
 */
@OpenApiDescription("OCR result of a document")
@OpenApiName("OcrDocumentResponse")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Ocr.OcrDocumentResponse.class)
public record OcrDocumentResponse(
        @OpenApiDescription("Detected input format") @OpenApiRequired OcrInputFormat detectedFormat,
        @OpenApiDescription("Number of pages in the document") @OpenApiRequired int pageCount,
        @OpenApiDescription("Per-page results") @OpenApiRequired List<OcrPageResult> pages,
        @OpenApiDescription("Aggregate timings") @OpenApiRequired DocumentTimings timings
) {
}
