/*
 * Represents the upstream provider kind for an LLM in the REST layer and converts it to and from
 * the protobuf provider enum and from free-form strings. Conversion to protobuf always yields a
 * value, while both inbound conversions return null for null or unrecognized input instead of
 * throwing, so callers must handle a missing provider.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Llm;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

@OpenApiDescription("LLM provider types")
@OpenApiName("LLMProviderType")
@ProtobufEquivalent(Llm.LLMProviderType.class)
public enum LLMProviderType {
    OPENAI,
    LITELLM_PROXY,
    OPEN_ROUTER,
    VLLM,
    OLLAMA,
    LLAMA_CPP,
    CUSTOM_OPENAI_COMPATIBLE;

    /**
     * The switch has no default, so it must cover every constant; adding a constant here fails
     * compilation until it is mapped to a protobuf value.
     */
    public Llm.LLMProviderType toProtoLLMProviderType() {
        return switch (this) {
            case OPENAI -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_OPENAI;
            case LITELLM_PROXY -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_LITELLM_PROXY;
            case OPEN_ROUTER -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_OPEN_ROUTER;
            case VLLM -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_VLLM;
            case OLLAMA -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_OLLAMA;
            case LLAMA_CPP -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_LLAMA_CPP;
            case CUSTOM_OPENAI_COMPATIBLE -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_CUSTOM_OPENAI_COMPATIBLE;
        };
    }

    /**
     * Matching ignores case but not formatting: "ollama" gives OLLAMA, while " OLLAMA" or
     * "open-router" give null because nothing is trimmed or normalized beyond upper-casing.
     */
    public static @Nullable LLMProviderType fromString(final @Nullable String value) {
        if (value == null) {
            return null;
        }
        return switch (value.toUpperCase(Locale.ROOT)) {
            case "OPENAI" -> OPENAI;
            case "LITELLM_PROXY" -> LITELLM_PROXY;
            case "OPEN_ROUTER" -> OPEN_ROUTER;
            case "VLLM" -> VLLM;
            case "OLLAMA" -> OLLAMA;
            case "LLAMA_CPP" -> LLAMA_CPP;
            case "CUSTOM_OPENAI_COMPATIBLE" -> CUSTOM_OPENAI_COMPATIBLE;
            default -> null;
        };
    }

    /**
     * Null input gives null, and any protobuf constant not listed below falls to the default
     * branch and also gives null.
     */
    public static @Nullable LLMProviderType fromProtoLLMProviderType(final Llm.@Nullable LLMProviderType value) {
        if (value == null) {
            return null;
        }
        return switch (value) {
            case LLM_PROVIDER_TYPE_OPENAI -> OPENAI;
            case LLM_PROVIDER_TYPE_LITELLM_PROXY -> LITELLM_PROXY;
            case LLM_PROVIDER_TYPE_OPEN_ROUTER -> OPEN_ROUTER;
            case LLM_PROVIDER_TYPE_VLLM -> VLLM;
            case LLM_PROVIDER_TYPE_OLLAMA -> OLLAMA;
            case LLM_PROVIDER_TYPE_LLAMA_CPP -> LLAMA_CPP;
            case LLM_PROVIDER_TYPE_CUSTOM_OPENAI_COMPATIBLE -> CUSTOM_OPENAI_COMPATIBLE;
            default -> null;
        };
    }
}
