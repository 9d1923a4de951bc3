/*
 * Record for the JSON body of a document OCR request: base64 content, plus an optional format,
 * output toggles and a page range.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Ocr;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * content is required in the schema but nullable in Java, so a body without it still deserialises,
 * with null content. The other fields are boxed, so an omitted value stays null instead of
 * becoming false or 0.
 */
@OpenApiDescription("Request body for OCR of a document")
@OpenApiName("OcrDocumentRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Ocr.OcrDocumentRequest.class)
public record OcrDocumentRequest(
        @OpenApiDescription("Document bytes, base64 encoded") @OpenApiRequired @Nullable String content,
        @OpenApiDescription("Input format; detected when AUTO or omitted") @OpenApiNullable @Nullable OcrInputFormat format,
        @OpenApiDescription("Whether each page carries the raw OCR JSON") @OpenApiNullable @Nullable Boolean includeRawJson,
        @OpenApiDescription("Whether each page carries Markdown") @OpenApiNullable @Nullable Boolean includeMarkdown,
        @OpenApiDescription("First page to process (0-based)") @OpenApiNullable @Nullable Integer startPage,
        @OpenApiDescription("Last page to process (0-based)") @OpenApiNullable @Nullable Integer endPage
) {
}
