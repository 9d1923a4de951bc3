package com.lanvivio.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lanvivio.v1.Ocr;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;

import org.jspecify.annotations.Nullable;

/** Per-page OCR result containing output or error status. */
@OpenApiDescription("Per-page OCR result containing output or error status.")
@OpenApiName("OcrPageResult")
@ProtobufEquivalent(Ocr.OcrPageResult.class)
public record OcrPageResult(
    @OpenApiDescription("0-based page index") @OpenApiExample("0") @OpenApiRequired int pageIndex,
    @OpenApiDescription("OCR output for the page")
        @OpenApiNullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Nullable
        OcrPage page,
    @OpenApiDescription("Error status for the page")
        @OpenApiNullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Nullable
        RpcStatus status) {}
