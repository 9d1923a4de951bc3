/*
 * Enum of OCR cell layout categories, with a static converter from the protobuf enum that is used
 * when REST responses are built from protobuf results.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Ocr;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;

import org.jspecify.annotations.Nullable;

/** Layout category of an OCR cell; the constants are the protobuf names without OCR_CATEGORY_. */
@OpenApiDescription("Layout category of an OCR cell")
@OpenApiName("OcrCategory")
@ProtobufEquivalent(Ocr.OcrCategory.class)
public enum OcrCategory {
    UNSPECIFIED,
    UNKNOWN,
    CAPTION,
    FOOTNOTE,
    FORMULA,
    LIST_ITEM,
    PAGE_FOOTER,
    PAGE_HEADER,
    PICTURE,
    SECTION_HEADER,
    TABLE,
    TEXT,
    TITLE,
    OTHER;

    /** Any unlisted protobuf value and null give null. */
    public static @Nullable OcrCategory fromProtoCategory(Ocr.@Nullable OcrCategory value) {
        // Null is checked first because a switch on a null enum throws NullPointerException.
        if (value == null) {
            return null;
        }
        // Each listed protobuf constant maps to the constant of the same name without its prefix,
        // e.g. OCR_CATEGORY_LIST_ITEM gives LIST_ITEM. UNSPECIFIED and UNKNOWN stay separate
        // values and are not merged.
        return switch (value) {
            case OCR_CATEGORY_UNSPECIFIED -> UNSPECIFIED;
            case OCR_CATEGORY_UNKNOWN -> UNKNOWN;
            case OCR_CATEGORY_CAPTION -> CAPTION;
            case OCR_CATEGORY_FOOTNOTE -> FOOTNOTE;
            case OCR_CATEGORY_FORMULA -> FORMULA;
            case OCR_CATEGORY_LIST_ITEM -> LIST_ITEM;
            case OCR_CATEGORY_PAGE_FOOTER -> PAGE_FOOTER;
            case OCR_CATEGORY_PAGE_HEADER -> PAGE_HEADER;
            case OCR_CATEGORY_PICTURE -> PICTURE;
            case OCR_CATEGORY_SECTION_HEADER -> SECTION_HEADER;
            case OCR_CATEGORY_TABLE -> TABLE;
            case OCR_CATEGORY_TEXT -> TEXT;
            case OCR_CATEGORY_TITLE -> TITLE;
            case OCR_CATEGORY_OTHER -> OTHER;
            // Because of this branch, callers must handle a null result even when the input is not
            // null.
            default -> null;
        };
    }
}
