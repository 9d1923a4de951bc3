/*
 * Carries a client's settings for a streaming ping session as an immutable record. Javalin's
 * OpenAPI plugin documents the record field by field, and ProtobufEquivalent ties it to
 * Ping.PingConfig. Every component is a nullable reference type, including the boxed Integer and
 * Boolean, so an absent JSON field stays null rather than becoming 0 or false. The record body is
 * empty and adds no constructor checks. Limits such as at most 20 labels, the uuid format of
 * targetId and the exclusivity of payload and payloadSizeBytes therefore appear only in the
 * generated schema.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Ping;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDefault;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiObjectValidation;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The numeric settings describe 0 as the server default, and null is also accepted. A request
 * carrying only targetId reaches the record with count, intervalMs, timeoutMs and maxInFlight all
 * null, not 0 or 1.
 */
@OpenApiDescription("Request payload for a streaming ping session")
@OpenApiName("PingStreamRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Ping.PingConfig.class)
public record PingStreamRequest(
        @OpenApiDescription("Target resource ID (UUID)") @OpenApiExample("550e8400-e29b-41d4-a716-446655440000") @OpenApiRequired @OpenApiStringValidation(format = "uuid") @Nullable String targetId,
        @OpenApiNullable @OpenApiDescription("Optional hint for the target resource type") @OpenApiExample("EMBEDDER") @Nullable TargetType targetTypeHint,
        @OpenApiNullable @OpenApiDescription("Number of probes to run (0 uses server default)") @OpenApiExample("4") @Nullable Integer count,
        @OpenApiNullable @OpenApiDescription("Delay between probes in milliseconds (0 uses server default)") @OpenApiExample("1000") @Nullable Integer intervalMs,
        @OpenApiNullable @OpenApiDescription("Per-probe timeout in milliseconds (0 uses server default)") @OpenApiExample("5000") @Nullable Integer timeoutMs,
        @OpenApiNullable @OpenApiDescription("Desired payload type (defaults to provider-specific value)") @OpenApiExample("TEXT") @Nullable PayloadType payloadType,
        @OpenApiNullable @OpenApiDescription("Explicit UTF-8 payload to send with each probe (mutually exclusive with payloadSizeBytes)") @OpenApiExample("ping") @Nullable String payload,
        @OpenApiNullable @OpenApiDescription("Synthetic payload size in bytes (mutually exclusive with payload)") @OpenApiExample("64") @Nullable Integer payloadSizeBytes,
        @OpenApiNullable @OpenApiDescription("Maximum concurrent probes (defaults to 1)") @OpenApiExample("1") @OpenApiDefault("1") @Nullable Integer maxInFlight,
        @OpenApiNullable @OpenApiDescription("Add jitter to probe scheduling") @OpenApiExample("false") @Nullable Boolean jitter,
        @OpenApiNullable @OpenApiObjectValidation(maxProperties = "20") @OpenApiDescription("Optional labels to attach to the ping session") @OpenApiExample("{\"origin\":\"console\"}") @Nullable Map<String, String> labels
) {
}
