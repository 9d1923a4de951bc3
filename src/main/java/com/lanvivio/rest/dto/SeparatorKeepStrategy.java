/*
 * Enum of where separators stay after text is split. It is converted to and from protobuf by
 * constant name.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Common;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;

/**
 * Paired by name with the protobuf SeparatorKeepStrategy (ProtoMapper converts with valueOf on the
 * name), so the constants must keep the protobuf names.
 */
@OpenApiDescription("Where separators stay after splitting. KEEP_NONE is deprecated and behaves as KEEP_END.")
@OpenApiName("SeparatorKeepStrategy")
@ProtobufEquivalent(Common.ChunkingConfig.SeparatorKeepStrategy.class)
public enum SeparatorKeepStrategy {
    /**
     * valueOf throws IllegalArgumentException for a name with no matching constant, and a renamed
     * constant would cause exactly that.
     */
    KEEP_START,
    KEEP_END,
    KEEP_NONE
}
