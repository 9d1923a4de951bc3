/*
 * Names one retrieval post-processor and its settings as a record mapped to
 * RetrieveMemoryRequest.PostProcessor. The name component gives the fully qualified factory class
 * of an installed extension, and config holds processor-specific keys. Config values are typed
 * Object, so numbers, booleans and strings pass through as parsed, and their meaning is left to
 * the selected processor. The single-argument constructor covers a processor with no settings.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiExampleProperty;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Post-processor configuration for transforming retrieval results.
 */
@OpenApiDescription("Post-processor configuration for transforming retrieval results. Custom processors are discovered from installed extensions and must be referenced by their fully qualified factory class name. See https://docs.vendor.example/docs/reference/post-processors/chat-post-processor/ for the built-in ChatPostProcessor configuration.")
@OpenApiName("PostProcessor")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.RetrieveMemoryRequest.PostProcessor.class)
public record PostProcessor(
        @OpenApiRequired
        @OpenApiStringValidation(minLength = "1", maxLength = "128")
        @OpenApiExample("com.lanvivio.retrieval.postprocess.ChatPostProcessorFactory")
        @OpenApiDescription("Fully qualified factory class name of the post-processor to apply.")
        @Nullable String name,

        @OpenApiNullable
        @OpenApiExample(objects = {
                @OpenApiExampleProperty(name = "llm_id", value = "72eaec11-c698-4262-970b-83aa957f9e02"),
                @OpenApiExampleProperty(name = "reranker_id", value = "a1b2c3d4-e5f6-7890-1234-567890abcdef"),
                @OpenApiExampleProperty(name = "relevance_threshold", value = "0.7"),
                @OpenApiExampleProperty(name = "llm_temp", value = "0.2"),
                @OpenApiExampleProperty(name = "max_results", value = "5"),
                @OpenApiExampleProperty(name = "chronological_resort", value = "false")
        })
        @OpenApiDescription("Configuration parameters for the post-processor. Fields depend on the selected processor; see the linked documentation for the built-in ChatPostProcessor schema.")
        @Nullable Map<String, Object> config
) {
    // Delegates to the canonical constructor with a null config. For example, new
    // PostProcessor("com.lanvivio.retrieval.postprocess.ChatPostProcessorFactory") yields a record
    // whose config() returns null rather than an empty map.
    public PostProcessor(String name) {
        // The name is passed through unchecked; its 1 to 128 character bound is stated only in the
        // OpenAPI annotations.
        this(name, null);
    }
}
