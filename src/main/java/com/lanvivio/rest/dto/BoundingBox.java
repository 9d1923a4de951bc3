/*
 * Axis-aligned rectangle in OCR page coordinates, given by its two corners and mirroring
 * Ocr.BoundingBox.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Ocr;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;

/**
 * (x1, y1) is the left-top corner and (x2, y2) the right-bottom corner, so width is x2 - x1 and
 * height is y2 - y1; the example gives 210.2 - 12.5 = 197.7 by 98.3 - 34.7 = 63.6. Unlike the
 * other records, this one carries no OpenApiByFields annotation, and the record does not check
 * that x1 ≤ x2 or y1 ≤ y2.
 */
@OpenApiDescription("Bounding box coordinates in page space.")
@OpenApiName("BoundingBox")
@ProtobufEquivalent(Ocr.BoundingBox.class)
public record BoundingBox(
        @OpenApiDescription("Left coordinate")
        @OpenApiExample("12.5")
        @OpenApiRequired
        double x1,
        @OpenApiDescription("Top coordinate")
        @OpenApiExample("34.7")
        @OpenApiRequired
        double y1,
        @OpenApiDescription("Right coordinate")
        @OpenApiExample("210.2")
        @OpenApiRequired
        double x2,
        @OpenApiDescription("Bottom coordinate")
        @OpenApiExample("98.3")
        @OpenApiRequired
        double y2
) {
}
