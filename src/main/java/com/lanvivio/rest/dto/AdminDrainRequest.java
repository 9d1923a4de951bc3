package com.lanvivio.rest.dto;

import io.javalin.openapi.OpenApiDescription;

import org.jspecify.annotations.Nullable;

/** Admin operation: drain. */
public record AdminDrainRequest(
    @OpenApiDescription(
            "Maximum seconds to wait for the server to quiesce before returning.")
        @Nullable Integer timeoutSec,
    @OpenApiDescription("Human-readable reason for initiating drain mode.")
        @Nullable String reason,
    @OpenApiDescription(
        "If true, wait for in-flight requests to complete and the server to reach QUIESCED before responding.")
    @Nullable Boolean waitForQuiesce) {}
