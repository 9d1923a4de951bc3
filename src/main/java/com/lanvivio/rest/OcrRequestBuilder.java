/*
 * Validates an OCR REST DTO and copies it into an Ocr.OcrDocumentRequest, gathering field errors
 * in a ValidationErrors and raising them together at the end.
 */
package com.lanvivio.rest;

import com.lanvivio.rest.dto.OcrDocumentRequest;
import com.lanvivio.rest.dto.OcrInputFormat;
import com.lanvivio.rest.validation.ValidationErrors;
import com.lanvivio.rest.validation.ValidationException;
import com.google.protobuf.ByteString;

import lanvivio.v1.Ocr;

import java.util.Base64;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Builds OCR gRPC requests from REST DTOs.
 */
public final class OcrRequestBuilder {

    private OcrRequestBuilder() {
        // Utility class
    }

    public static Ocr.OcrDocumentRequest fromDto(@Nullable OcrDocumentRequest dto)
            throws ValidationException {
        ValidationErrors errors = new ValidationErrors();
        Ocr.OcrDocumentRequest.Builder builder = Ocr.OcrDocumentRequest.newBuilder();

        // A missing body is reported on its own, before any field is read.
        if (dto == null) {
            errors.add("request", "Request body is required");
            errors.throwIfPresent();
        }

        // Objects.requireNonNull throws NullPointerException on null, so every line below can read
        // nonNullDto without further checks.
        OcrDocumentRequest nonNullDto = Objects.requireNonNull(dto, "dto");

        String content = nonNullDto.content();
        if (content == null || content.isBlank()) {
            errors.add("content", "Content is required");
        } else {
            String trimmed = content.trim();
            if (trimmed.isEmpty()) {
                errors.add("content", "Content is required");
            } else {
                try {
                    // Content must be standard base64. The decoded bytes, not the text, go into
                    // the proto, and a decode failure becomes a content error.
                    byte[] decoded = Base64.getDecoder().decode(trimmed);
                    builder.setContent(ByteString.copyFrom(decoded));
                } catch (IllegalArgumentException e) {
                    errors.add("content", "Content must be base64 encoded");
                }
            }
        }

        OcrInputFormat format = nonNullDto.format();
        if (format != null) {
            builder.setFormat(format.toProtoInputFormat());
        }

        // Null flags leave the proto defaults untouched.
        Boolean includeRawJson = nonNullDto.includeRawJson();
        if (includeRawJson != null) {
            builder.setIncludeRawJson(includeRawJson);
        }

        Boolean includeMarkdown = nonNullDto.includeMarkdown();
        if (includeMarkdown != null) {
            builder.setIncludeMarkdown(includeMarkdown);
        }

        Integer startPage = nonNullDto.startPage();
        Integer endPage = nonNullDto.endPage();

        // Page numbers are checked as given, and zero is allowed. Start 0 with end 4 passes, while
        // start 3 with end 1 adds an endPage error.
        if (startPage != null && startPage < 0) {
            errors.add("startPage", "Start page must be non-negative");
        }

        if (endPage != null && endPage < 0) {
            errors.add("endPage", "End page must be non-negative");
        }

        if (startPage != null && endPage != null && endPage < startPage) {
            errors.add("endPage", "End page must be greater than or equal to start page");
        }

        // Pages are copied into the builder even when invalid; the builder is built only after
        // throwIfPresent at the end.
        if (startPage != null) {
            builder.setStartPage(startPage);
        }

        if (endPage != null) {
            builder.setEndPage(endPage);
        }

        errors.throwIfPresent();
        return builder.build();
    }
}
