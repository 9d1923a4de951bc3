/*
 * Record for server build metadata: the version string with its numeric parts, the dirty flag,
 * optional git and build-time details, and capability flags.
 */
package com.lanvivio.rest.dto;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.time.Instant;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * major, minor, patch and dirty are primitives and always present; the numeric parts are separate
 * ints, so 1.4.2 would be sent as major 1, minor 4 and patch 2 alongside the string. The git
 * fields, buildTime and capabilities may be null, and buildTime is a java.time.Instant.
 */
@OpenApiDescription("Server build metadata")
@OpenApiName("SystemInfoResponse")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(lanvivio.v1.System.GetServerInfoResponse.class)
public record SystemInfoResponse(
        @OpenApiDescription("Semantic version of the server") @OpenApiRequired String version,
        @OpenApiDescription("Major version") @OpenApiRequired int major,
        @OpenApiDescription("Minor version") @OpenApiRequired int minor,
        @OpenApiDescription("Patch version") @OpenApiRequired int patch,
        @OpenApiDescription("Whether the build had uncommitted changes") @OpenApiRequired boolean dirty,
        @OpenApiDescription("Git commit of the build") @OpenApiNullable @Nullable String gitCommit,
        @OpenApiDescription("git describe output of the build") @OpenApiNullable @Nullable String gitDescribe,
        @OpenApiDescription("Build time") @OpenApiNullable @Nullable Instant buildTime,
        @OpenApiDescription("Optional capability flags") @OpenApiNullable @Nullable Map<String, String> capabilities
) {
}
