/*
 * Holds the end-of-session aggregate for a ping run as an immutable record mapped to
 * Ping.PingSummary. It combines probe counts, round-trip latency statistics in milliseconds and
 * throughput rates. Every component except appliedLimits is a primitive, so those fields cannot be
 * null and always carry a value when serialized. The record does no arithmetic itself; the values
 * arrive already computed through the canonical constructor.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Ping;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiObjectValidation;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The example values are consistent with each other. There are 4 requests and 4 responses, split
 * into 3 ok, 1 timeout and 0 errors. The latencies run in order: min 98.2, p50 105.3, avg 110.5,
 * p90 130.7, p99 145.9, max 150.2. appliedLimits maps limit names to string values, such as
 * max_count to "20", and is capped at 20 entries only in the schema.
 */
@OpenApiDescription("Summary emitted at the end of a ping session")
@OpenApiName("PingSummary")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Ping.PingSummary.class)
public record PingSummary(
        @OpenApiRequired @OpenApiDescription("Endpoint metadata copied from the final probe") EndpointInfo endpoint,
        @OpenApiRequired @OpenApiDescription("Total number of probes scheduled") @OpenApiExample("4") int requests,
        @OpenApiRequired @OpenApiDescription("Number of responses received (including timeouts/errors)") @OpenApiExample("4") int responses,
        @OpenApiRequired @OpenApiDescription("Count of probes that succeeded") @OpenApiExample("3") int ok,
        @OpenApiRequired @OpenApiDescription("Count of probes that exceeded the timeout") @OpenApiExample("1") int timeouts,
        @OpenApiRequired @OpenApiDescription("Count of probes that failed for other reasons") @OpenApiExample("0") int errors,
        @OpenApiRequired @OpenApiDescription("Minimum observed round-trip latency (ms)") @OpenApiExample("98.2") double rttMinMs,
        @OpenApiRequired @OpenApiDescription("Average observed round-trip latency (ms)") @OpenApiExample("110.5") double rttAvgMs,
        @OpenApiRequired @OpenApiDescription("Median (p50) round-trip latency (ms)") @OpenApiExample("105.3") double rttP50Ms,
        @OpenApiRequired @OpenApiDescription("90th percentile round-trip latency (ms)") @OpenApiExample("130.7") double rttP90Ms,
        @OpenApiRequired @OpenApiDescription("99th percentile round-trip latency (ms)") @OpenApiExample("145.9") double rttP99Ms,
        @OpenApiRequired @OpenApiDescription("Maximum observed round-trip latency (ms)") @OpenApiExample("150.2") double rttMaxMs,
        @OpenApiRequired @OpenApiDescription("Effective request throughput across the session") @OpenApiExample("3.9") double requestsPerSecond,
        @OpenApiRequired @OpenApiDescription("Aggregate bytes per second (send + receive)") @OpenApiExample("512.0") double bytesPerSecond,
        @OpenApiNullable @OpenApiObjectValidation(maxProperties = "20") @OpenApiDescription("Resource limits applied by the server") @OpenApiExample("{\"max_count\":\"20\"}") @Nullable Map<String, String> appliedLimits
) {
}
