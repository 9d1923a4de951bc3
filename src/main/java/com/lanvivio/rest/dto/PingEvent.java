/*
 * Holds one message streamed from a ping session, the REST counterpart of Ping.PingServerMessage,
 * in three nullable slots: a probe result, the completion summary or a non-fatal notice. NON_NULL
 * inclusion drops the empty slots, so the serialized JSON shows only the filled ones.
 */
package com.lanvivio.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lanvivio.v1.Ping;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiOneOfProperties;
import io.javalin.openapi.OpenApiRequiredProperties;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/** Streaming event from a ping session. */
@OpenApiDescription("Streaming event from a ping session")
@OpenApiName("PingEvent")
@OpenApiByFields(Visibility.PUBLIC)
@OpenApiOneOfProperties({
    // The schema marks exactly one of result, summary or notice as required per event. The
    // record's constructor itself does not check this.
    @OpenApiRequiredProperties({"result"}),
    @OpenApiRequiredProperties({"summary"}),
    @OpenApiRequiredProperties({"notice"})
})
@ProtobufEquivalent(Ping.PingServerMessage.class)
public record PingEvent(
    @OpenApiDescription("Probe result event")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @OpenApiNullable
        @Nullable
        PingResult result,
    @OpenApiDescription("Summary emitted at session completion")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @OpenApiNullable
        @Nullable
        PingSummary summary,
    @OpenApiDescription("Non-fatal notice emitted during session")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @OpenApiNullable
        @Nullable
        PingNotice notice) {}
