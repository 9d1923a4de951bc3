/*
 * Enum of embedder and reranker provider types, with a one-way converter from the protobuf enum.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Common;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;

import org.jspecify.annotations.Nullable;

/**
 * Paired with the protobuf ProviderType; the constants are its names without the PROVIDER_TYPE_
 * prefix.
 */
@OpenApiDescription("Provider types of embedders and rerankers")
@OpenApiName("ProviderType")
@ProtobufEquivalent(Common.ProviderType.class)
public enum ProviderType {
    OPENAI,
    VLLM,
    TEI,
    LLAMA_CPP,
    VOYAGE,
    COHERE,
    JINA;

    /**
     * The unspecified value, any unlisted protobuf value and null give null.
     */
    public static @Nullable ProviderType fromProtoProviderType(final Common.@Nullable ProviderType value) {
        // This guard comes first because a switch on a null enum throws NullPointerException.
        if (value == null) {
            return null;
        }
        // Each case drops the PROVIDER_TYPE_ prefix, e.g. PROVIDER_TYPE_LLAMA_CPP gives LLAMA_CPP.
        // This enum has no converter in the other direction.
        return switch (value) {
            case PROVIDER_TYPE_OPENAI -> OPENAI;
            case PROVIDER_TYPE_VLLM -> VLLM;
            case PROVIDER_TYPE_TEI -> TEI;
            case PROVIDER_TYPE_LLAMA_CPP -> LLAMA_CPP;
            case PROVIDER_TYPE_VOYAGE -> VOYAGE;
            case PROVIDER_TYPE_COHERE -> COHERE;
            case PROVIDER_TYPE_JINA -> JINA;
            // So a null result does not mean the input was null.
            default -> null;
        };
    }
}
