/*
 * Reports total timings for one OCR request in milliseconds. The record is linked to the protobuf
 * DocumentTimings message. All five components are primitive longs, so each is always present in
 * the record and defaults to zero rather than null.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Ocr;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;

/**
 * The sum fields add up per-page values, so they are not a breakdown of wallTimeMs and can far
 * exceed it. The examples show this: a queue-wait sum of 3959255 ms against a wall time of 14324
 * ms.
 */
@ProtobufEquivalent(Ocr.DocumentTimings.class)
@OpenApiDescription("Aggregate timing statistics for an OCR request.")
@OpenApiName("DocumentTimings")
public record DocumentTimings(
        @OpenApiDescription("End-to-end request time (ms)")
        @OpenApiExample("14324")
        @OpenApiRequired
        long wallTimeMs,

        @OpenApiDescription("Sum of per-page queue wait times (ms)")
        @OpenApiExample("3959255")
        @OpenApiRequired
        long sumQueueWaitMs,

        @OpenApiDescription("Sum of per-page render times (ms)")
        @OpenApiExample("14005")
        @OpenApiRequired
        long sumRenderMs,

        @OpenApiDescription("Sum of per-page OCR times (ms)")
        @OpenApiExample("50987")
        @OpenApiRequired
        long sumOcrMs,

        @OpenApiDescription("Sum of per-page total times (ms)")
        @OpenApiExample("4024248")
        @OpenApiRequired
        long sumPageTotalMs
) {
}
