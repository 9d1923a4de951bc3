/*
 * Carries the result of a drain request back to the client: the reported lifecycle state, a
 * quiesced flag and a status message.
 */
package com.lanvivio.rest.dto;

import io.javalin.openapi.OpenApiAllowedValues;
import io.javalin.openapi.OpenApiDescription;

/**
 * No constructor check ties quiesced to state, so whoever builds this record sets both.
 */
public record AdminDrainResponse(
    @OpenApiAllowedValues({"STARTING", "READY", "DRAINING", "QUIESCED"})
        @OpenApiDescription("Lifecycle state reported after the drain request was processed.")
        String state,
    @OpenApiDescription("Whether the server has reached the QUIESCED lifecycle state.")
        boolean quiesced,
    @OpenApiDescription("Human-readable status message describing the drain outcome.")
        String message) {}
