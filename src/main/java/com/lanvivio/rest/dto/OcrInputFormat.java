/*
 * Enum of OCR input formats with converters in both directions to the protobuf InputFormat, where
 * AUTO is the unspecified protobuf value.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Ocr;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;

import org.jspecify.annotations.Nullable;

/** Input format of an OCR document; AUTO lets the server detect it. */
@OpenApiDescription("Input format of an OCR document; AUTO lets the server detect it")
@OpenApiName("OcrInputFormat")
@ProtobufEquivalent(Ocr.InputFormat.class)
public enum OcrInputFormat {
    AUTO,
    PDF,
    TIFF,
    PNG,
    JPEG,
    BMP;

    /** AUTO is the unspecified protobuf value. */
    public Ocr.InputFormat toProtoInputFormat() {
        // Every constant has a case, so this switch expression is exhaustive and needs no default.
        // Adding a constant without a case stops the code from compiling.
        return switch (this) {
            case AUTO -> Ocr.InputFormat.INPUT_FORMAT_UNSPECIFIED;
            case PDF -> Ocr.InputFormat.INPUT_FORMAT_PDF;
            case TIFF -> Ocr.InputFormat.INPUT_FORMAT_TIFF;
            case PNG -> Ocr.InputFormat.INPUT_FORMAT_PNG;
            case JPEG -> Ocr.InputFormat.INPUT_FORMAT_JPEG;
            case BMP -> Ocr.InputFormat.INPUT_FORMAT_BMP;
        };
    }

    /** Any unlisted protobuf value and null give null. */
    public static @Nullable OcrInputFormat fromProtoInputFormat(Ocr.@Nullable InputFormat value) {
        if (value == null) {
            return null;
        }
        // The two converters round-trip: PNG becomes INPUT_FORMAT_PNG and comes back as PNG, and
        // AUTO becomes INPUT_FORMAT_UNSPECIFIED and comes back as AUTO.
        return switch (value) {
            case INPUT_FORMAT_UNSPECIFIED -> AUTO;
            case INPUT_FORMAT_PDF -> PDF;
            case INPUT_FORMAT_TIFF -> TIFF;
            case INPUT_FORMAT_PNG -> PNG;
            case INPUT_FORMAT_JPEG -> JPEG;
            case INPUT_FORMAT_BMP -> BMP;
            default -> null;
        };
    }
}
