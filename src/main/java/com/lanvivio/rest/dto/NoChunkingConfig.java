package com.lanvivio.rest.dto;

import lanvivio.v1.Common;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.Visibility;

/** Selects no chunking; it has no settings. */
@OpenApiDescription("No chunking strategy - preserve original content as single unit")
@OpenApiName("NoChunkingConfiguration")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Common.ChunkingConfig.NoChunking.class)
public record NoChunkingConfig() {
}
