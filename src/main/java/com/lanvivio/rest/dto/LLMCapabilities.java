package com.lanvivio.rest.dto;

import lanvivio.v1.Llm;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * Capabilities and features supported by an LLM service.
 * 
 * Defines what high-level features are available from a particular LLM,
 * covering the major interaction patterns and capabilities.
 *
 * @see lanvivio.v1.Llm.LLMCapabilities for the protobuf message
 */
@OpenApiDescription("Capabilities and features supported by an LLM service")
@OpenApiName("LLMCapabilities")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Llm.LLMCapabilities.class)
public record LLMCapabilities(
    
    @OpenApiDescription("Supports conversational/chat completion format with message roles")
    @OpenApiExample("true")
    @OpenApiNullable
    @Nullable Boolean supportsChat,
    
    @OpenApiDescription("Supports raw text completion with prompt continuation")
    @OpenApiExample("true")
    @OpenApiNullable
    @Nullable Boolean supportsCompletion,
    
    @OpenApiDescription("Supports function/tool calling with structured responses")
    @OpenApiExample("true")
    @OpenApiNullable
    @Nullable Boolean supportsFunctionCalling,
    
    @OpenApiDescription("Supports system prompts to define model behavior and context")
    @OpenApiExample("true")
    @OpenApiNullable
    @Nullable Boolean supportsSystemMessages,
    
    @OpenApiDescription("Supports real-time token streaming during generation")
    @OpenApiExample("true")
    @OpenApiNullable
    @Nullable Boolean supportsStreaming,
    
    @OpenApiDescription("Supports sampling parameters like temperature, top_p, and top_k for generation control")
    @OpenApiExample("true")
    @OpenApiNullable
    @Nullable Boolean supportsSamplingParameters
) {

    /**
     * Creates an LLMCapabilities instance from a protobuf LLMCapabilities.
     *
     * @param capabilities the protobuf capabilities to convert
     * @return a new LLMCapabilities instance
     */
    public static LLMCapabilities fromProto(Llm.LLMCapabilities capabilities) {
        // Protobuf getters return false for an unset flag, so every field here is non-null and an
        // absent capability reads as false, never null. Passing a null message throws.
        return new LLMCapabilities(
            capabilities.getSupportsChat(),
            capabilities.getSupportsCompletion(),
            capabilities.getSupportsFunctionCalling(),
            capabilities.getSupportsSystemMessages(),
            capabilities.getSupportsStreaming(),
            capabilities.getSupportsSamplingParameters()
        );
    }
}
