/*
 * Enum of the kinds of resource a ping targets, with converters to and from the protobuf
 * TargetType.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Ping;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;

import org.jspecify.annotations.Nullable;

/** Kind of resource a ping targets. */
@OpenApiDescription("Kind of resource a ping targets")
@OpenApiName("TargetType")
@ProtobufEquivalent(Ping.TargetType.class)
public enum TargetType {
    EMBEDDER,
    RERANKER,
    LLM;

    /** Convert to protobuf TargetType. */
    public Ping.TargetType toProtoTargetType() {
        // The switch covers all three constants, so no default is needed, and a new constant
        // without a case fails to compile.
        return switch (this) {
            case EMBEDDER -> Ping.TargetType.TARGET_TYPE_EMBEDDER;
            case RERANKER -> Ping.TargetType.TARGET_TYPE_RERANKER;
            case LLM -> Ping.TargetType.TARGET_TYPE_LLM;
        };
    }

    /** The unspecified value, any unlisted protobuf value and null give null. */
    public static @Nullable TargetType fromProtoTargetType(Ping.@Nullable TargetType value) {
        if (value == null) {
            return null;
        }
        // The two methods undo each other for the three kinds: LLM becomes TARGET_TYPE_LLM and
        // comes back as LLM.
        return switch (value) {
            case TARGET_TYPE_EMBEDDER -> EMBEDDER;
            case TARGET_TYPE_RERANKER -> RERANKER;
            case TARGET_TYPE_LLM -> LLM;
            default -> null;
        };
    }
}
