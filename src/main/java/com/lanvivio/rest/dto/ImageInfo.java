package com.lanvivio.rest.dto;

import lanvivio.v1.Ocr;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;

/**
 * Rendered image metadata for an OCR page.
 */
@OpenApiDescription("Rendered image metadata for an OCR page.")
@OpenApiName("ImageInfo")
@ProtobufEquivalent(Ocr.ImageInfo.class)
public record ImageInfo(
        @OpenApiRequired
        @OpenApiExample("2150")
        @OpenApiDescription("Rendered image width in pixels")
        int widthPx,

        @OpenApiRequired
        @OpenApiExample("2575")
        @OpenApiDescription("Rendered image height in pixels")
        int heightPx,

        @OpenApiRequired
        @OpenApiExample("200")
        @OpenApiDescription("Rendering DPI")
        int dpi
) {}
