/*
 * Record for one recognised layout cell on an OCR page: its box, the label the model gave, the
 * mapped category and the cell's text.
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
 * Only bbox is nullable, both in the schema and in the Java type. categoryLabel keeps the label
 * text exactly as the model reported it, next to the enum category.
 */
@OpenApiDescription("One layout cell recognised on a page")
@OpenApiName("OcrCell")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Ocr.OcrCell.class)
public record OcrCell(
        @OpenApiDescription("Bounding box of the cell") @OpenApiNullable @Nullable BoundingBox bbox,
        @OpenApiDescription("Category label as reported by the OCR model") @OpenApiRequired String categoryLabel,
        @OpenApiDescription("Layout category") @OpenApiRequired OcrCategory category,
        @OpenApiDescription("Recognised text") @OpenApiRequired String text
) {
}
