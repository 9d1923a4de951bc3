/*
 * Holds optional generation settings for the REST layer, each null when not set, and builds them
 * from the protobuf message. The conversion relies on protobuf presence checks so that an unset
 * field stays null rather than becoming the protobuf default of zero, which would otherwise look
 * like an explicit setting. The stop sequences have no presence check, so an empty list is treated
 * as unset.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Llm;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.Visibility;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Sampling and generation parameters for controlling LLM text output.
 *
 * @see lanvivio.v1.Llm.LLMSamplingParams for the protobuf message
 */
@OpenApiDescription("Sampling and generation parameters for controlling LLM text output")
@OpenApiName("LLMSamplingParams")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Llm.LLMSamplingParams.class)
public record LLMSamplingParams(
    
    @OpenApiDescription("Maximum tokens to generate (>0 if set; provider-dependent limits apply)")
    @OpenApiExample("2048")
    @OpenApiNullable
    @Nullable Integer maxTokens,
    
    @OpenApiDescription("Sampling temperature 0.0-2.0 (0.0=deterministic, 2.0=highly random)")
    @OpenApiExample("0.7")
    @OpenApiNullable
    @Nullable Float temperature,
    
    @OpenApiDescription("Nucleus sampling threshold 0.0-1.0 (smaller values focus on higher probability tokens)")
    @OpenApiExample("0.9")
    @OpenApiNullable
    @Nullable Float topP,
    
    @OpenApiDescription("Top-k sampling limit (>0 if set; primarily for local/open-source models)")
    @OpenApiExample("50")
    @OpenApiNullable
    @Nullable Integer topK,
    
    @OpenApiDescription("Frequency penalty -2.0 to 2.0 (positive values reduce repetition based on frequency)")
    @OpenApiExample("0.0")
    @OpenApiNullable
    @Nullable Float frequencyPenalty,
    
    @OpenApiDescription("Presence penalty -2.0 to 2.0 (positive values encourage topic diversity)")
    @OpenApiExample("0.0")
    @OpenApiNullable
    @Nullable Float presencePenalty,
    
    @OpenApiDescription("Generation stop sequences (\u226410 sequences; each \u2264100 chars; generation halts on exact match)")
    @OpenApiExample("[\"\\n\\n\", \"END\"]")
    @OpenApiNullable
    @Nullable List<String> stopSequences
) {

    /**
     * Creates an LLMSamplingParams instance from a protobuf LLMSamplingParams.
     *
     * @param params the protobuf sampling params to convert
     * @return a new LLMSamplingParams instance
     */
    public static @Nullable LLMSamplingParams fromProto(final Llm.@Nullable LLMSamplingParams params) {
        // Null input gives null output instead of throwing, so callers can pass an absent message
        // straight through.
        if (params == null) {
            return null;
        }

        // Each has check separates unset from zero: an unset temperature becomes null, while an
        // explicit 0.0 stays 0.0 and means deterministic sampling. The primitive getter is boxed
        // in each conditional, and the null branch is a literal, so nothing is unboxed and no
        // NullPointerException can occur. An empty stop-sequence list maps to null, so the REST
        // output never carries an empty array for this field.
        return new LLMSamplingParams(
            params.hasMaxTokens() ? params.getMaxTokens() : null,
            params.hasTemperature() ? params.getTemperature() : null,
            params.hasTopP() ? params.getTopP() : null,
            params.hasTopK() ? params.getTopK() : null,
            params.hasFrequencyPenalty() ? params.getFrequencyPenalty() : null,
            params.hasPresencePenalty() ? params.getPresencePenalty() : null,
            params.getStopSequencesList().isEmpty() ? null : params.getStopSequencesList()
        );
    }
}
