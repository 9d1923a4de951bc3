/*
 * Reports the outcome of reloading the license at runtime: a status word, a message and, when a
 * license is active, metadata about its file. Both records check their reference components in
 * compact constructors, so a missing value fails at construction.
 */
package com.lanvivio.rest.dto;

import io.javalin.openapi.OpenApiDescription;

import java.time.Instant;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Result of a runtime license reload request.
 */
public record AdminReloadLicenseResponse(
    @OpenApiDescription("Outcome of the reload attempt, such as LOADED, UNCHANGED, FAILED, or NOT_FOUND.")
    String status,
    @OpenApiDescription("Human-readable message describing the reload result.")
    String message,
    @OpenApiDescription("Metadata for the currently active license after reload, or null if no license is active.")
    @Nullable ActiveLicenseMetadata activeLicense
) {
    /**
     * Status and message must be present, but activeLicense may be null when no license is active.
     */
    public AdminReloadLicenseResponse {
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(message, "message");
    }

    /**
     * Metadata describing the active license file.
     */
    public record ActiveLicenseMetadata(
        @OpenApiDescription("Filename of the active license on disk.")
        String filename,
        @OpenApiDescription("Hex-encoded SHA-256 hash of the active license file.")
        String sha256,
        @OpenApiDescription("Size of the active license file in bytes.")
        long sizeBytes,
        @OpenApiDescription("Last modification timestamp of the active license file.")
        Instant modifiedAt
    ) {
        /**
         * The primitive sizeBytes needs no check; a null filename, sha256 or modifiedAt throws
         * NullPointerException naming that component.
         */
        public ActiveLicenseMetadata {
            Objects.requireNonNull(filename, "filename");
            Objects.requireNonNull(sha256, "sha256");
            Objects.requireNonNull(modifiedAt, "modifiedAt");
        }
    }
}
